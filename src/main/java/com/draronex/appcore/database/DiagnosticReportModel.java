/*
 * Holds one diagnostic report as public fields, with a field-by-field copy and a readable string
 * form. copy() is shallow: the time Date and the content byte array are shared between original
 * and copy, so changing either object's contents shows in both. toString() prints most fields but
 * leaves out time, TPMSRunParameter and content, so binary data and the date never reach log text.
 */
package com.draronex.appcore.database;

import java.util.Date;

/**
 * DataBase model of DiagnosticReport
 * 
 */
public class DiagnosticReportModel extends ReportModel {

    public int reportId;
    public String category;
    public String rep_guid;
    /**
     * Boxed Long, so unlike the primitive fields it can be null, and toString then prints "null".
     */
    public Long vehSysId;
    public String vehicle;
    public String packagename;
    public String state;
    /**
     * Shared by reference in copy(), not cloned.
     */
    public Date time;
    public String trace_file;
    public String att_file1;
    public String att_file2;
    public String att_file3;
    public String app_ver;
    public String ui_ver;
    public String model;
    public String remarks;
    public String pack_id;
    public String pack_ver;
    /**
     * These three flags default to false on a new instance.
     */
    public boolean sawn;
    public boolean synced;
    public boolean thirdsynced;
    public int duration;
    public String bill_order;
    public String cust_name;
    public String cust_email;
    public String cust_tel;
    public String cust_addr;
    public String diag_path;
    public String TPMSRunParameter;
    /**
     * Raw bytes; copy() shares this array, and toString() omits it.
     */
    public byte[] content;

    /**
     * Assigns each field declared in this class, references included; state kept by ReportModel is
     * not assigned, so the copy holds that superclass's defaults there.
     */
    public DiagnosticReportModel copy() {
        DiagnosticReportModel dr = new DiagnosticReportModel();
        dr.category = this.category;
        dr.rep_guid = this.rep_guid;
        dr.trace_file = this.trace_file;
        dr.app_ver = this.app_ver;
        dr.ui_ver = this.ui_ver;
        dr.model = this.model;
        dr.state = this.state;
        dr.time = this.time;
        dr.duration = this.duration;
        dr.reportId = this.reportId;
        dr.vehicle = this.vehicle;
        dr.packagename = this.packagename;
        dr.sawn = this.sawn;
        dr.synced = this.synced;
        dr.thirdsynced = this.thirdsynced;
        dr.content = this.content;
        dr.att_file1 = this.att_file1;
        dr.att_file2 = this.att_file2;
        dr.att_file3 = this.att_file3;
        dr.remarks = this.remarks;
        dr.pack_id = this.pack_id;
        dr.pack_ver = this.pack_ver;
        dr.bill_order = this.bill_order;
        dr.cust_name = this.cust_name;
        dr.cust_email = this.cust_email;
        dr.cust_tel = this.cust_tel;
        dr.cust_addr = this.cust_addr;
        dr.vehSysId = this.vehSysId;
        dr.diag_path = this.diag_path;
        dr.TPMSRunParameter = this.TPMSRunParameter;
        return dr;
    }

    /**
     * String fields are wrapped in single quotes and numbers or booleans are not, e.g.
     * "{reportId=3, rep_guid='null', ...}"; a null field prints as null.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("{");
        sb.append("reportId=");
        sb.append(reportId);
        sb.append(", ");
        sb.append("rep_guid='");
        sb.append(rep_guid);
        sb.append("'");
        sb.append(", ");
        sb.append("category='");
        sb.append(category);
        sb.append("'");
        sb.append(", ");
        sb.append("vehicle='");
        sb.append(vehicle);
        sb.append("', ");

        sb.append("packagename='");
        sb.append(packagename);
        sb.append("', ");

        sb.append("duration=");
        sb.append(duration);
        sb.append(", ");
        sb.append("sawn=");
        sb.append(sawn);
        sb.append(", ");
        sb.append("synced=");
        sb.append(synced);
        sb.append(", ");
        sb.append("thirdsynced=");
        sb.append(thirdsynced);
        sb.append(", ");
        sb.append("state='");
        sb.append(state);
        sb.append("', ");
        sb.append("trace_file='");
        sb.append(trace_file);
        sb.append("', ");
        sb.append("att_file1='");
        sb.append(att_file1);
        sb.append("', ");
        sb.append("att_file2='");
        sb.append(att_file2);
        sb.append("', ");
        sb.append("att_file3='");
        sb.append(att_file3);
        sb.append("', ");
        sb.append("remarks='");
        sb.append(remarks);
        sb.append("', ");
        sb.append("pack_id='");
        sb.append(pack_id);
        sb.append("', ");
        sb.append("pack_ver='");
        sb.append(pack_ver);
        sb.append("', ");
        sb.append("app_ver='");
        sb.append(app_ver);
        sb.append("', ");
        sb.append("ui_ver='");
        sb.append(ui_ver);
        sb.append("', ");
        sb.append("model='");
        sb.append(model);
        sb.append("', ");
        sb.append("bill_order='");
        sb.append(bill_order);
        sb.append("', ");
        sb.append("cust_name='");
        sb.append(cust_name);
        sb.append("', ");
        sb.append("cust_email='");
        sb.append(cust_email);
        sb.append("', ");
        sb.append("cust_tel='");
        sb.append(cust_tel);
        sb.append("', ");
        sb.append("cust_addr='");
        sb.append(cust_addr);
        sb.append("', ");
        sb.append("vehSysId=");
        sb.append(vehSysId);
        sb.append(", ");
        sb.append("diag_path='");
        sb.append(diag_path);
        sb.append("'");
        sb.append("}");
        return sb.toString();
    }
}
