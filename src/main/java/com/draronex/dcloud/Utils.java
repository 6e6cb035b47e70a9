/*
 * replacePlus and restorePlus are inverse passes: replacePlus turns each "+" into "[ADD]" and
 * restorePlus turns each "[ADD]" back into "+". Null or empty input is returned as it is.
 */
package com.draronex.dcloud;

import android.text.TextUtils;

/**
 * 参数中加号的替换与还原
 */
public class Utils {
    public static String replacePlus(String params) {
        if (TextUtils.isEmpty(params)) {
            return params;
        }

        if (params.indexOf("+") < 0) {
            return params;
        }

        return params.replace("+", "[ADD]");
    }

    public static String restorePlus(String params) {
        if (TextUtils.isEmpty(params)) {
            return params;
        }

        if (params.indexOf("[ADD]") < 0) {
            return params;
        }

        return params.replace("[ADD]", "+");
    }
}
