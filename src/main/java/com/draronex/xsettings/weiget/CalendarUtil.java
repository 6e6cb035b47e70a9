package com.draronex.xsettings.weiget;

import java.util.Calendar;

/**
 * Date arithmetic for CalendarView. Months are counted from 1 throughout.
 */
public class CalendarUtil {

    /**
     * Today as {year, month, day}.
     */
    public static int[] getCurrentDate() {
        Calendar calendar = Calendar.getInstance();
        return new int[]{calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH)};
    }

    /**
     * Splits a dotted date into its numbers: "2024.3" gives {2024, 3}, "2024.3.9" gives
     * {2024, 3, 9}.
     */
    public static int[] strToArray(String str) {
        String[] parts = str.trim().split("\\.");
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = Integer.parseInt(parts[i].trim());
        }
        return result;
    }

    public static int getMonthDays(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * Column of the month's first day in a week starting on Sunday: 0 for Sunday to 6 for
     * Saturday.
     */
    public static int getFirstWeekOfMonth(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1);
        return calendar.get(Calendar.DAY_OF_WEEK) - 1;
    }

    /**
     * Orders two dates given as {year, month[, day]}; a missing day counts as 0.
     */
    public static int compare(int[] a, int[] b) {
        return Integer.compare(toKey(a), toKey(b));
    }

    private static int toKey(int[] date) {
        return date[0] * 10000 + date[1] * 100 + (date.length > 2 ? date[2] : 0);
    }
}
