package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * 云诊断通用算法接口
 */
public class EmulateServiceResult extends PadCloudWebServiceResult implements Serializable {
    /** 结果编码: 0表示成功, 其他表示错误码*/
    public int Code;
    /** 如果是EnableQueue = false,返回结果数据; 如果是EnableQueue = true,返回待查询的订单编号*/
    public String Data;
    /** 错误信息 */
    public String Msg;

}
