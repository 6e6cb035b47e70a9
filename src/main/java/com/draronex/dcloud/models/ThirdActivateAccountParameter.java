/*
 * Adds five public strings (SerialNo, AType, ThirdCode, Station and StationName) to
 * PadCloudWebServiceParameter for an activation request.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class ThirdActivateAccountParameter extends PadCloudWebServiceParameter implements Serializable {
    public String SerialNo;
    public String AType;
    public String ThirdCode;
    public String Station;
    public String StationName;
}
