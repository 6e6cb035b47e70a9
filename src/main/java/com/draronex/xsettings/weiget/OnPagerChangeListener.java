package com.draronex.xsettings.weiget;

/**
 * Told when the calendar turns to another month.
 */
public interface OnPagerChangeListener {
    /**
     * @param date {year, month} of the month now shown, the month counted from 1
     */
    void onPagerChanged(int[] date);
}
