/*
 * Diagnosis log record with report ids, vehicle, package and app versions, attached files,
 * customer contact and VIN fields. Two private flags, isDel and isUpload, are read and written
 * only through their accessors. toString renders most fields as text for logging.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * 诊断日志记录服务
 */
public class DiagnosisLog implements Serializable {

    /** 序列号*/
    public String sno;
    /** 报告id*/
    public Integer reportId;
    /** 报表唯一标识 以逗号隔开*/
    public String rep_guid;
    /** 类别*/
    public String category;
    /** 车辆详情*/
    public String vehicle;
    /** 包名称*/
    public String packagename;
    /** 时间*/
    public String time;
    /** 持续时间*/
    public Integer duration;
    /** 状态*/
    public String state;
    /** 内容*/
    public String content;
    /** 追踪文件*/
    public String trace_file;
    /** 附件文件*/
    public String att_file1;
    /** 附件文件*/
    public String att_file2;
    /** 附件文件*/
    public String att_file3;
    /** 备注*/
    public String remarks;
    /** 包ID*/
    public String pack_id;
    /** 包版本*/
    public String pack_ver;
    /** app版本*/
    public String app_ver;
    /** 诊断包版本*/
    public String ui_ver;
    /** 诊断包装置详情*/
    public String model;
    /** 巡回列表*/
    public String bill_order;
    /** 客户名称*/
    public String cust_name;
    /** 邮件地址*/
    public String cust_email;
    /** 电话号码*/
    public String cust_tel;
    /** 客户地址*/
    public String cust_addr;
    /** 诊断路径*/
    public String diag_path;
    /** VIN*/
    public String vin;
    /** 车载系统id*/
    public Long vehSysId;

    /**
     * Both flags start false and change only through setDel and setUpload.
     */
    private boolean isDel;
    private boolean isUpload;
    public boolean isDel() {
        return isDel;
    }

    public void setDel(boolean del) {
        isDel = del;
    }

    public boolean isUpload() {
        return isUpload;
    }

    public void setUpload(boolean upload) {
        isUpload = upload;
    }

    @Override
    public String toString() {
        // toString leaves out diag_path, vin and the two flags, so these do not appear in the
        // output; unset Integer and Long fields print as null.
        return "DiagnosisLog{" +
                "sno='" + sno + '\'' +
                ", reportId=" + reportId +
                ", rep_guid='" + rep_guid + '\'' +
                ", category='" + category + '\'' +
                ", vehicle='" + vehicle + '\'' +
                ", packagename='" + packagename + '\'' +
                ", time='" + time + '\'' +
                ", duration=" + duration +
                ", state='" + state + '\'' +
                ", content='" + content + '\'' +
                ", trace_file='" + trace_file + '\'' +
                ", att_file1='" + att_file1 + '\'' +
                ", att_file2='" + att_file2 + '\'' +
                ", att_file3='" + att_file3 + '\'' +
                ", remarks='" + remarks + '\'' +
                ", pack_id='" + pack_id + '\'' +
                ", pack_ver='" + pack_ver + '\'' +
                ", app_ver='" + app_ver + '\'' +
                ", ui_ver='" + ui_ver + '\'' +
                ", model='" + model + '\'' +
                ", bill_order='" + bill_order + '\'' +
                ", cust_name='" + cust_name + '\'' +
                ", cust_email='" + cust_email + '\'' +
                ", cust_tel='" + cust_tel + '\'' +
                ", cust_addr='" + cust_addr + '\'' +
                ", vehSysId=" + vehSysId +
                '}';
    }
}
