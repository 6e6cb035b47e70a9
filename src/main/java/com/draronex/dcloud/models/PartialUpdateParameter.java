package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * 局部升级参数
 */
public class PartialUpdateParameter implements Serializable {
    /**
     * 包编号
     */
    public String packageCode;
    /**
     * 语言编码
     */
    public String languageCode;
    /**
     * 起始版本号
     */
    public String originVersion;
    /**
     * 目标版本号
     */
    public String destVersion;
}
