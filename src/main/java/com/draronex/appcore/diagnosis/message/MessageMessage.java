package com.draronex.appcore.diagnosis.message;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.Locale;

public class MessageMessage implements Serializable {
    public String title;
    public String text;
    public int flag;
    public int index;

    public String toJsonString() {
        // A null title or text is formatted as the quoted text "null". Both are written as JSON
        // strings, so quotes, backslashes and line breaks in them are escaped.
        return String.format(Locale.ENGLISH, "{\"title\":%s,\"text\":%s,\"flag\":%d,\"index\":%d}", JSON.toJSONString(String.valueOf(this.title)), JSON.toJSONString(String.valueOf(this.text)), this.flag, this.index);
    }
}
