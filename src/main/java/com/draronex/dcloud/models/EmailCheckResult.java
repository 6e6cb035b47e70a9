package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * 邮箱验证结果
 */
public class EmailCheckResult extends PadCloudWebServiceResult implements Serializable {
    /**验证位数字符串*/
    public String CheckCode;
    /**有效时间*/
    public long RenewTime;
    /**获取验证码服务器时间戳，用于显示重发验证码超时的时间*/
    public long Timestamp;

}
