/*
 * Request carrying VinCode, AlgNo, SerialNo, raw seed bytes in vSeed, check and random codes, plus
 * inherited session fields.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class GetVPINServiceParameter extends PadCloudWebServiceParameter implements Serializable {
    public String VinCode;
    public String AlgNo;
    public String SerialNo;
    public byte[] vSeed;
    public String CheckCode;
    public String RandomCode;
}
