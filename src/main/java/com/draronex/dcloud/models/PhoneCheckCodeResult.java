/*
 * Holds a CheckCode; its own Timestamp and RenewTime hide the inherited fields of the same names.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class PhoneCheckCodeResult extends PadCloudWebServiceResult implements Serializable {
    public String CheckCode;
    public long Timestamp;
    public long RenewTime;
}
