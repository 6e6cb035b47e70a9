/*
 * Request for one diagnosis record: vehicle identity, a nullable Integer Mileage, the diagnosis
 * path and time as text, and module, position and client data typed from DiagnosticReport.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class ReportDiagnoseRecordServiceParameter extends PadCloudWebServiceParameter implements Serializable {
    public String VehicleName; // 车型名称
    public String VIN; // VIN码
    public String PlateNumber; // 车牌号
    public String Unit; // 车所属单位
    public String VehicleYear; // 车出厂年份
    public Integer Mileage; // 里程
    public String DiagPath; // 诊断路径
    // 诊断系统模块
    public DiagnosticReport.VehicleModule[] Module;
    public DiagnosticReport.Location Position; // 经纬度
    public DiagnosticReport.ClientInfo Client; // 客户端信息

    public String Time; // 诊断时间。
}
