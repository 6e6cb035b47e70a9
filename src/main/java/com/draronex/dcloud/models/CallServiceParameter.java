/*
 * Generic request envelope for the inherited CallService path: service name, invoke path, content
 * type and body, with CheckSession defaulting to true.
 */
package com.draronex.dcloud.models;

public class CallServiceParameter extends PadCloudWebServiceParameter {
    public boolean CheckSession = true;
	/**服务名称：未知vin代码库：draronex.net.autovin*/
    public String ServiceName;
	/**接口名称： /autovin_log/add*/
    public String Invoke;
	/**Content-Type： "application/x-www-form-urlencoded; charset=UTF-8"*/
    public String ContentType;
	/**Content: sno=[sno]&vin=[vin]&ver=[ver]*/
    public String Content;
}
