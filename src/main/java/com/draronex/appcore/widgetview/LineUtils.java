/*
 * Helpers for scaling a chart axis: the value range, measured from zero when the minimum is
 * positive, is split into 3, 5 or 7 equal steps, and bounds are trimmed to two decimals.
 */
package com.draronex.appcore.widgetview;

import com.draronex.diagnostic.fwcom.FormatUtils;

public final class LineUtils {
    /**
     * 获得平均每份真实值
     */
    public static int getAverageReal(float maxValue, float minValue) {
        // The span is cast to int before dividing, so this is integer division; for example, max
        // 30 and min -5 give span 35, split into 7 steps of 5.
        return (int) (maxValue - (minValue > 0 ? 0.0f : minValue))
                / calculateNumberReal(maxValue, minValue);
    }

    /**
     * Returns the largest of 3, 5 and 7 that divides the value range. When none does, the range
     * is widened by one until one does, so span 1 gives 3.
     */
    public static int calculateNumberReal(float maxValue, float minValue) {
        // A positive minimum counts as zero, so the span starts at zero or below.
        int sub = (int) (maxValue - (minValue > 0 ? 0.0f : minValue));
        int[] num = new int[]{3, 5, 7};
        int temp = 0;
        for (int i = 0; i < num.length; i++) {
            if (sub % num[i] == 0) {
                temp = num[i];
            }
        }
        if (temp == 0) {
            return calculateNumberReal(sub + 1, 0.0f);
        } else {
            return temp;
        }
    }

    /**
     * Builds "1" followed by len-1 zeros, so len 3 gives 100 and len 1 or less gives 1; len above
     * 10 exceeds int range and parseInt throws.
     */
    public static int getInt(int len) {
        StringBuilder tmp = new StringBuilder();
        tmp.append("1");
        for (int i = 0; i < len - 1; i++) {
            tmp.append("0");
        }
        return Integer.parseInt(tmp.toString());
    }

    public static float getMaxValue(float maxValue) {
        // Formatting and parsing back trims the value to two decimal places.
        String maxV = FormatUtils.getDecimalFormat("##0.00").format(maxValue);
        return Float.valueOf(maxV);
    }

    public static float getMinValue(float minValue) {
        String minV = FormatUtils.getDecimalFormat("##0.00").format(minValue);
        return Float.valueOf(minV);
    }
}
