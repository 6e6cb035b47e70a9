/*
 * One row of the _IBM table; field names double as column names.
 */
package com.draronex.appcore.database;

/**
 * IBM映射数据
 */
public class IDMMappingModel extends BaseDatabaseModel {
    public String idm;
    public String packid;
    public String time;
}
