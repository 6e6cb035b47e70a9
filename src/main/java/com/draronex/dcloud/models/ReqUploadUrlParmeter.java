/*
 * Builds a query string carrying one URL. The url field is encoded as UTF-8, and source is always
 * sent as the literal APP.
 */
package com.draronex.dcloud.models;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ReqUploadUrlParmeter {

    public String url;

    public String source;

    /**
     * A null url becomes the text null through String.valueOf before it is encoded. For example,
     * url "a b" gives url=a+b&source=APP.
     */
    public String toHttpGetParameter() {

        StringBuilder paramBuilder = new StringBuilder();
        paramBuilder.append("url=");
        try {
            paramBuilder.append(URLEncoder.encode(String.valueOf(url), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // The JVM always supports UTF-8, so this branch should not run; if it does, the
            // checked exception is rethrown as unchecked.
            throw new IllegalStateException(e);
        }

        paramBuilder.append("&");

        paramBuilder.append("source=APP");

        return paramBuilder.toString();
    }
}
