package com.draronex.appcore.diagnosis.message;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

/**
 * Base of the page messages whose JSON is the body sent to the front end.
 */
public class CommonMessage implements Serializable {
    public String title;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
