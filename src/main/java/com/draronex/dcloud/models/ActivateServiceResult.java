package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 *服务返回接口
 */
public class ActivateServiceResult extends BooleanServiceResult implements Serializable {
    /**客户单位编号*/
    public String ClientID;
}
