/*
 * Plain holder for one trouble code with its text and status.
 */
package com.draronex.appcore.diagnosis.message;

public class VehicleTroubleCode {
    public String Code;
    public String Text;
    public String Stat;

    public VehicleTroubleCode() {
    }
}
