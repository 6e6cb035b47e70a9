/*
 * Request fields for the decoupling service; toString returns the fastjson JSON of sno,
 * productModelCode and lang, not a debug text.
 */
package com.draronex.dcloud.models;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

/**
 * 解耦接口参数
 */
public class DiagnosticDecouplingParameter implements Serializable {
    public String sno;
    public String productModelCode;
    public String lang;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
