/*
 * Pairs a module name with its trouble codes inside AutoScanReport.
 */
package com.draronex.appcore.diagnosis.message;

public class AutoScanModule {
    public String ModuleName;
    public VehicleTroubleCode[] TroubleCode;
}
