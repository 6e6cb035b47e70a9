package com.draronex.dcloud.models;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

public class PadCloudWebServiceParameter implements Serializable {
    public String SessionID; // Auth: Unique user identification
    public String CultureInfo;
    // Special characters (plus signs) on the URL.
    // + to [ADD]
    // [ADD] to +


    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }

    /**
     * Same mapping as in PadCloudUpgradeWebServiceParameter, e.g. a+b gives a[ADD]b; a null value
     * throws NullPointerException.
     */
    public static String ChangeSpecialCharacters(String value) {
        return value.replace("+", "[ADD]");
    }

    /**
     * Any literal [ADD] in the text also turns into '+', so the round trip is not exact for such
     * input.
     */
    public static String RestoreSpecialCharacters(String value) {
        return value.replace("[ADD]", "+");
    }
}
