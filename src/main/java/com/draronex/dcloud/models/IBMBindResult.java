package com.draronex.dcloud.models;

/**
 * Plain holder; it does not extend PadCloudWebServiceResult.
 */
public class IBMBindResult {
    /**
     * Software registration code
     */
    public String packid;
    /**
     * Registration code
     */
    public String idm;
}
