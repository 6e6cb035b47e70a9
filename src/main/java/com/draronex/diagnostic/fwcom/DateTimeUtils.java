/*
 * Shares one lazily created instance that holds a single SimpleDateFormat with an English locale.
 * Callers pick a pattern with setDefFormat first and then format or parse. Until a pattern is set,
 * the formatter is null and those calls throw NullPointerException. The formatter is shared, so
 * the methods that use it are synchronized. A pattern set by one caller stays in force for every
 * later caller.
 */
package com.draronex.diagnostic.fwcom;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtils {
    public final static String DATE_PATTERN_Y_M_D_H_M_S = "yyyy-MM-dd HH:mm:ss";
    private SimpleDateFormat simpleDateFormat;

    private static DateTimeUtils timeUtils;

    public static DateTimeUtils getInstance() {
        if (timeUtils == null) {
            synchronized (DateTimeUtils.class) {
                if (timeUtils == null) {
                    timeUtils = new DateTimeUtils();
                }
            }
        }
        return timeUtils;
    }

    public synchronized DateTimeUtils setDefFormat() {
        // The formatter is rebuilt only when the pattern changes, so repeated calls with the same
        // pattern reuse the existing object.
        if (simpleDateFormat == null || !DATE_PATTERN_Y_M_D_H_M_S.equals(simpleDateFormat.toPattern())) {
            simpleDateFormat = new SimpleDateFormat(DATE_PATTERN_Y_M_D_H_M_S, Locale.ENGLISH);
        }
        return this;
    }

    public synchronized DateTimeUtils setDefFormat(String pattern) {
        if (simpleDateFormat == null || !simpleDateFormat.toPattern().equals(pattern)) {
            simpleDateFormat = new SimpleDateFormat(pattern, Locale.ENGLISH);
        }
        return this;
    }

    public synchronized String dateToString(Date date) {
        if (date == null) {
            date = new Date();
        }
        return simpleDateFormat.format(date);
    }

    public static SimpleDateFormat getSimpleDateFormat(String pattern) {
        return new SimpleDateFormat(pattern, Locale.ENGLISH);
    }

    public Date getCurrentDate() {
        return new Date(System.currentTimeMillis());
    }

    public synchronized String getCurrentTime() {
        return simpleDateFormat.format(getCurrentDate());
    }

    /**
     * Uses the current time when the string is empty or does not parse under the current pattern;
     * for example, "abc" gives the current time.
     */
    public Date getDateNotNull(String time) {
        Date date = getDate(time);
        return date == null ? getCurrentDate() : date;
    }

    public synchronized Date getDate(String time) {
        if (TextUtils.isEmpty(time)) return null;
        try {
            return simpleDateFormat.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }
}
