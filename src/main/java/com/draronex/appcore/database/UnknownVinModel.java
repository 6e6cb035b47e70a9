/*
 * Holds one unknown_vin row and inherits ReportModel's category and state constants.
 */
package com.draronex.appcore.database;

/**
 * 车架号类
 */

public class UnknownVinModel extends ReportModel {
    public int reg_id;
    public String ver;
    public long time;
    public String vin;
}
