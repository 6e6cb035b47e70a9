package com.draronex.appcore.diagnosis.message;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

public class VinDetailMessage implements Serializable {
    public String title;
    public String text;
    public int flag;
    public String vin;
    public String scanPath;

    public String toJsonString() {
        return toJsonStringBuilder().toString();
    }

    /**
     * Returns the builder so callers can append to it before converting. Null string fields come
     * out as the quoted text null, and flag is a bare number. Title and text are written as JSON
     * strings, so quotes, backslashes and line breaks in them are escaped.
     */
    public StringBuilder toJsonStringBuilder() {
        StringBuilder sb = new StringBuilder();
        sb.append("{")
                .append("\"title\":")
                .append(JSON.toJSONString(String.valueOf(title))).append(",")
                .append("\"text\":")
                .append(JSON.toJSONString(String.valueOf(text))).append(",")
                .append("\"flag\":").append(flag).append(",")
                .append("\"vin\":").append("\"").append(vin).append("\",")
                .append("\"scanPath\":").append("\"").append(scanPath).append("\"}");

        return sb;
    }
}
