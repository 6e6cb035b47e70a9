package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

/**
 * One message to the front end: the package it comes from, its code (the page type or an event
 * code such as 14 for the end of diagnosis) and its JSON body.
 */
public class DiagnosticMessage implements Serializable {
    private String appId;
    private int code;
    private String body;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
