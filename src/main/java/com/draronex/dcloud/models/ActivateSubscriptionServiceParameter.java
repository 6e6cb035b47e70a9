package com.draronex.dcloud.models;

/**
 * 激活码传输参数模型
 */
public class ActivateSubscriptionServiceParameter  extends PadCloudWebServiceParameter {
    /** 设备类型 */
    public String DeviceType = "X1";
    /**激活码*/
    public String CardPassword;
}
