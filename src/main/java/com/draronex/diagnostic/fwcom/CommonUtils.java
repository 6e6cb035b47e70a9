package com.draronex.diagnostic.fwcom;

import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import java.math.BigDecimal;

/**
 * View-side helpers: number strings and the full-screen window layout.
 */
public class CommonUtils {
    /**
     * Of two number strings, the larger one, returned as given. When only one is a number, that
     * one; when neither is, "".
     */
    public static String getMaxStr(String value1, String value2) {
        boolean number1 = isNumber(value1);
        boolean number2 = isNumber(value2);
        if (number1 && number2) {
            return new BigDecimal(value1.trim()).compareTo(new BigDecimal(value2.trim())) >= 0 ? value1 : value2;
        }
        if (number1) {
            return value1;
        }
        return number2 ? value2 : "";
    }

    /**
     * Optional minus, digits, then an optional point and fraction, e.g. "-12.5".
     */
    public static boolean isNumber(String value) {
        return BigDecimalUtils.isNumber(value);
    }

    public static boolean isMessyCode(String text) {
        return MiscUtils.isMessyCode(text);
    }

    /**
     * Lets the window lay out into the display cutout on its short edges (Android 9 and later),
     * so a full-screen page has no black band beside the notch.
     */
    public static void setFullScreenWindowLayoutInDisplayCutoutII(Window window) {
        if (window == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(attributes);
    }
}
