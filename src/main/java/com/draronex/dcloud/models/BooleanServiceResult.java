package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 *服务返回接口
 */
public class BooleanServiceResult extends PadCloudWebServiceResult implements Serializable {

    /**处理结果*/
    public boolean IsOK;
}
