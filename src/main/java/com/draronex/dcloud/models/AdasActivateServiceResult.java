/*
 * ADAS activation response: serial numbers and date strings, kept as plain text and added to
 * PadCloudWebServiceResult.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

/**ADAS激活结果模型*/
public class AdasActivateServiceResult extends PadCloudWebServiceResult implements Serializable {
    public String PadSerialNo;
    public String PartSerialNo;
    public String BindDateTime;
    public String EndDateTime;
    public String ServerNow;
}
