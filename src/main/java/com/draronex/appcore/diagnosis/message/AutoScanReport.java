/*
 * Holds vehicle details for one scan report, together with its scanned modules.
 */
package com.draronex.appcore.diagnosis.message;

public class AutoScanReport {
    public String VehicleName;
    public String model;
    public String diagPath;
    public long mileage;
    public String vin;
    public AutoScanModule[] modules;
}
