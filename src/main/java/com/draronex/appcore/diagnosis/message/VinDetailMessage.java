package com.draronex.appcore.diagnosis.message;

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
     * out as the quoted text null, and flag is a bare number. Title and text are escaped, so quotes,
     * backslashes and line breaks in them stay inside their JSON strings.
     */
    public StringBuilder toJsonStringBuilder() {
        StringBuilder sb = new StringBuilder();
        sb.append("{")
                .append("\"title\":").append("\"")
                .append(CDSMessage.escapeJson(String.valueOf(title))).append("\",")
                .append("\"text\":").append("\"")
                .append(CDSMessage.escapeJson(String.valueOf(text))).append("\",")
                .append("\"flag\":").append(flag).append(",")
                .append("\"vin\":").append("\"").append(vin).append("\",")
                .append("\"scanPath\":").append("\"").append(scanPath).append("\"}");

        return sb;
    }
}
