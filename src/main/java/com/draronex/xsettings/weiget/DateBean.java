package com.draronex.xsettings.weiget;

import java.util.Locale;

/**
 * One day of the calendar.
 */
public class DateBean {
    private final int[] solar;

    public DateBean(int year, int month, int day) {
        solar = new int[]{year, month, day};
    }

    /**
     * {year, month, day}, the month counted from 1.
     */
    public int[] getSolar() {
        return solar;
    }

    /**
     * The day as yyyy-MM-dd, e.g. "2024-03-09".
     */
    public String getSolarToString() {
        return String.format(Locale.ENGLISH, "%04d-%02d-%02d", solar[0], solar[1], solar[2]);
    }
}
