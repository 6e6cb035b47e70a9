/*
 * Holds the fields of a diagnostic report with an error code and text; fastjson maps reportName to
 * the key cust_name.
 */
package com.draronex.appcore.diagnosis.message;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class ReportMessage implements Serializable {
    public int errorCode;
    @JSONField(name = "cust_name")
    public String reportName;
    public String vehicleName;
    public String vin;
    public String unit;
    public String vehicleNumber;
    public String vehicleYear;
    public String mileage;
    public String errorText;
}
