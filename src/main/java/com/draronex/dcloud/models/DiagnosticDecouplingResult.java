package com.draronex.dcloud.models;

/**
 * 解耦结果
 */
public class DiagnosticDecouplingResult {
    /** 语言*/
    public String lang;
    /** 合并包包名*/
    public String[] functionCodes;
}
