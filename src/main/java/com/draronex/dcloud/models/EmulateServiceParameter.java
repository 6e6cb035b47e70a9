package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * 云诊断通用算法接口
 */
public class EmulateServiceParameter extends PadCloudWebServiceParameter implements Serializable {
    /** 算法编号*/
    public String AlgNo;
    /** 算法需要的参数*/
    public byte[] AlgParam;
    /** 是否排队*/
    public boolean EnableQueue;
}
