/*
 * Result that returns Pin as raw bytes alongside the common result fields.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class GetVPINServiceResult extends PadCloudWebServiceResult implements Serializable {
    public byte[] Pin;
}
