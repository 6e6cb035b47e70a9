package com.draronex.dcloud.models;

import java.io.Serializable;

/**ADAS激活参数模型*/
public class AdasActivateParameter extends PadCloudWebServiceParameter implements Serializable {
    /**Pad序列号*/
    public String PadSerialNo;
    /**部件序列号*/
    public String PartSerialNo;
    /**激活码*/
    public String ActivateCode;
}
