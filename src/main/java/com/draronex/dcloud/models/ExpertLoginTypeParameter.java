/*
 * Holds four string values and builds a flat JSON object from them by hand, with escape run on
 * each field so that a null becomes an empty string and quotes cannot end a value.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class ExpertLoginTypeParameter implements Serializable {
    public String pno;
    public String loginno;
    public String pwd;
    public String diag_sno;

    public String toJsonString() {
        return "{" +
                "\"pno\":\"" + escape(pno) + "\"," +
                "\"loginno\":\"" + escape(loginno) + "\"," +
                "\"pwd\":\"" + escape(pwd) + "\"," +
                "\"diag_sno\":\"" + escape(diag_sno) + "\"" +
                "}";
    }

    // Escapes backslashes and quotes so values stay inside their JSON strings
    private static String escape(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again: a"b becomes a\"b.
        return value == null ? "" : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
