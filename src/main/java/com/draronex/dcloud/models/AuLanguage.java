package com.draronex.dcloud.models;

import java.io.Serializable;

/** 支持语言 */
public class AuLanguage implements Serializable {
    /** 语种序号 */
    public Integer Id;
    /** 语种代码 */
    public String Code;
    /** 描述 */
    public String Name;
}
