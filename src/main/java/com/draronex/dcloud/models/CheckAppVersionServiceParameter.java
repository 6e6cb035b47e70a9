package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * 检查更新参数模型
 */
public class CheckAppVersionServiceParameter extends PadCloudWebServiceParameter implements Serializable {
    /**特征值*/
    public String Characters;
    /**产品编号，为空则取所有相关产品版本信息 */
    public String ProductID;
    /**当前版本号*/
    public Integer CurrentVersion;
    /**终端系统“ID” */
    public String ClientID;
    /**本地PID*/
    public String PID;
    /**OS版本号，产品名存放于ProductID */
    public String OSVersion;
}
