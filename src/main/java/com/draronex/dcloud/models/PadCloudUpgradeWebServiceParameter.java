/*
 * Base for upgrade-service requests, carrying Ticket, Server and CultureInfo, with JSON toString
 * and helpers that swap "+" with "[ADD]" in text.
 */
package com.draronex.dcloud.models;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

public class PadCloudUpgradeWebServiceParameter implements Serializable {
    public String Ticket;
    public String Server; // Default: null
    public String CultureInfo;


    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }

    /**
     * Replaces every "+" with "[ADD]", so "a+b" becomes "a[ADD]b"; a null value throws
     * NullPointerException.
     */
    public static String ChangeSpecialCharacters(String value) {
        return value.replace("+", "[ADD]");
    }

    /**
     * Reverses the swap, so text that already contained "[ADD]" also comes back as "+".
     */
    public static String RestoreSpecialCharacters(String value) {
        return value.replace("[ADD]", "+");
    }
}
