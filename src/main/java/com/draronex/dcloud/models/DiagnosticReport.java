/*
 * Diagnostic report tree. The top-level class carries client, vehicle, mileage, time, package,
 * attachment and position data, plus an array of VehicleModule entries. Each entry holds its data
 * stream, trouble codes and ECU information. Every nested type implements Serializable, so the
 * whole tree can go through Java serialization.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;
import java.util.Date;

public class DiagnosticReport implements Serializable {

    /**
     * Extends NameValuePair, so a data stream item is a name and value with a unit added.
     */
    public static class DataStreamItem extends NameValuePair implements Serializable{
        /**数值单位*/
        public String Unit;
    }

    public static class NameValuePair implements Serializable{
        /**项目名称*/
        public String Name;
        /**项目值*/
        public String Value;
    }

    public static class VehicleTroubleCode implements Serializable{

        /**故障码*/
        public String Code;
        /**故障码描述*/
        public String Text;
        /**故障码状态*/
        public String Stat;
        /**级别*/
        public String Level;
    }

    /**
     * One entry per vehicle system in the report's Module array; each of its three arrays stays
     * null unless filled.
     */
    public static class VehicleModule implements Serializable{

        /**模块名称*/
        public String ModuleName;
        /**数据流*/
        public DataStreamItem[] Datastream;
        /**故障码*/
        public VehicleTroubleCode[] TroubleCode;
        /**ECU信息*/
        public NameValuePair[] EcuInfo;
    }

    /**
     * The coordinates are primitive doubles, so an unset position reads as 0.0, 0.0 rather than
     * null.
     */
    public static class Location implements Serializable{
        /** 纬度情报 */
        public double lat;
        /** 经度情报 */
        public double lon;
        /** 国家，省，市，区情报 */
        public String addr;
        /** AOI标记情报 */
        public String aoi;
        /** POI标记情报 */
        public String poi;
    }

    public static class ClientInfo implements Serializable{

        /**诊断工具软件序列号 */
        public String SerialNo;
        /**诊断工具软件ID */
        public String UserName;
        /**所属组织ID */
        public String OrgId;
        /**诊断工具软件工作站 */
        public String Workstation;
    }

    /**客户信息*/
    public ClientInfo Client;
    /**车辆型号*/
    public String VehicleName;
    /**VIN码*/
    public String VIN;
    /**里程*/
    public Integer Mileage;
    /**报告ID*/
    public String ReportID;
    /**报告时间*/
    public Date Time;
    /**备注*/
    public String Remarks;
    /**诊断包名称*/
    public String PackageId;
    /**诊断包版本号*/
    public String PackageVer;
    /**车辆系统*/
    public VehicleModule[] Module;
    /**附件文件1*/
    public String Attach1;
    /**附件文件2*/
    public String Attach2;
    /**附件文件3*/
    public String Attach3;
    /**测绘文件*/
    public String TraceFile;
    /**诊断路径*/
    public String DiagPath;
    /**位置数据基本*/
    public Location Position;
}
