package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * 邮箱验证
 */
public class EmailCheckParmeter extends PadCloudWebServiceParameter implements Serializable {
    /** 邮箱*/
    public String Email;
}
