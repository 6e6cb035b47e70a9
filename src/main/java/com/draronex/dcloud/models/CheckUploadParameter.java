/*
 * Lists object names for a serial number and serializes itself with fastjson into JSON text for a
 * GET parameter.
 */
package com.draronex.dcloud.models;

import com.alibaba.fastjson.JSON;

import java.util.List;

/**
 * 检查文件是否已上传
 */
public class CheckUploadParameter {
    /** 序列号 */
    public String sno;
    /** 检测列表 */
    public List<String> objectNames;

    public String toJsonHttpGetParameter() {
        return JSON.toJSONString(this);
    }
}
