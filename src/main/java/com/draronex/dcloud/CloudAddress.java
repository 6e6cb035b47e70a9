package com.draronex.dcloud;

import android.text.TextUtils;

/**
 * The one switch that points the app's cloud addresses at a stand-in server. It is off unless the
 * system property draronex.cloud.standin holds the stand-in's base address, for example
 * -Ddraronex.cloud.standin=http://127.0.0.1:8090 ; then rewrite() keeps a URL's path and query
 * and replaces its scheme, host and port with that base. When it is off, URLs pass unchanged.
 */
public final class CloudAddress {
    public static final String STAND_IN_PROPERTY = "draronex.cloud.standin";

    private CloudAddress() {
    }

    public static boolean isStandIn() {
        return !TextUtils.isEmpty(System.getProperty(STAND_IN_PROPERTY));
    }

    /**
     * "https://api-intl.example/ps90svc/AuthService.asmx/" gives
     * "http://127.0.0.1:8090/ps90svc/AuthService.asmx/" with the setting on. Empty values and
     * values that are not absolute URLs are returned as they are.
     */
    public static String rewrite(String url) {
        String standIn = System.getProperty(STAND_IN_PROPERTY);
        if (TextUtils.isEmpty(standIn) || TextUtils.isEmpty(url)) {
            return url;
        }
        int authority = url.indexOf("://");
        if (authority < 0) {
            return url;
        }
        int end = authority + 3;
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) {
            end++;
        }
        String rest = url.substring(end);
        if (standIn.endsWith("/")) {
            standIn = standIn.substring(0, standIn.length() - 1);
        }
        return standIn + (rest.startsWith("/") ? rest : "/" + rest);
    }
}
