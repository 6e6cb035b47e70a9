package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 *激活
 */
public class ActivateParameter extends PadCloudWebServiceParameter implements Serializable {
    /**激活码*/
    public String ActivateCode;
    /**PAD ID*/
    public String SerialNo;
    /**用户名*/
    public String AccountName;
    /**密码*/
    public String Password;
    /**昵称*/
    public String NickName;
    /**手机号*/
    public String Phone;
    /**APP所属站台*/
    public String Station;
    /**APP站台Name*/
    public String StationName;
    /**产品编号*/
    public String ProductID;
    /**第三方代号*/
    public String ThirdCode;
}
