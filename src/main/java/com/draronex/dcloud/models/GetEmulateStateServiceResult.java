/*
 * Result with integer Code and Data and a raw byte array Msg.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class GetEmulateStateServiceResult extends PadCloudWebServiceResult implements Serializable {
    public int Code;
    public int Data;
    public byte[] Msg;
}
