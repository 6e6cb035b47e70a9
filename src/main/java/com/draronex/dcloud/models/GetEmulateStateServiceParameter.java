/*
 * Request with AlgNo and ReqId plus the inherited SessionID and CultureInfo.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class GetEmulateStateServiceParameter extends PadCloudWebServiceParameter implements Serializable {
    public String AlgNo;
    public String ReqId;
}
