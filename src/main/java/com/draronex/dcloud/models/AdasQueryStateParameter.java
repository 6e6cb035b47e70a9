/*
 * Request for ADAS activation state, keyed by the pad serial number.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

/**ADAS查询激活状态参数模型*/
public class AdasQueryStateParameter extends PadCloudWebServiceParameter implements Serializable {
    public String PadSerialNo;
}
