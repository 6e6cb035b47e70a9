/*
 * Base result fields inherited by service result classes: SessionID, Timestamp and RenewTime.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class PadCloudWebServiceResult implements Serializable {
    public String SessionID;
    public long Timestamp;
    public long RenewTime;
}
