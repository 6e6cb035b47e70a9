/*
 * Generic result with an error code, a message and a typed payload. fastjson can read it from
 * either capitalized or lowercase keys, and it prints itself as JSON.
 */
package com.draronex.dcloud.models;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class OperatingResult<T> implements Serializable {
	@JSONField(alternateNames = "code")
    public int ErrorCode;
	@JSONField(alternateNames = "msg")
    public String Message;
	@JSONField(alternateNames = "data")
    public T Result;

    /**
     * ErrorCode stays 0, so a freshly built instance already reports isSuccess as true.
     */
    public OperatingResult() {
    }

    public OperatingResult(int errorCode) {
        ErrorCode = errorCode;
    }

    public boolean isSuccess() {
        return ErrorCode == 0;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
