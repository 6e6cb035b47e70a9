package com.draronex.dcloud.models;

public class ReqUploadUrlParmeter {

    public String url;

    public String source;

    /**
     * Yields url=<url>&source=APP; the source value here is always APP.
     */
    public String toHttpGetParameter() {

        StringBuilder paramBuilder = new StringBuilder();
        paramBuilder.append("url=");
        paramBuilder.append(url);

        paramBuilder.append("&");

        paramBuilder.append("source=APP");

        return paramBuilder.toString();
    }
}
