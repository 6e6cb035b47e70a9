/*
 * Converts a RemoteProfile to JSON text with fastjson and parses one back from JSON. The class
 * declares no fields of its own here.
 */
package com.draronex.settings;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

/**
 * 远程相关配置信息
 */
public class RemoteProfile implements Serializable {

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }

    /**
     * Returns null for null or empty text and when parsing throws, so callers must check for null.
     */
    public static RemoteProfile fromJSON(String json) {
        try {
            if (TextUtils.isEmpty(json)) {
                return null;
            }
            RemoteProfile profile = JSON.parseObject(json, RemoteProfile.class);
            return profile;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
