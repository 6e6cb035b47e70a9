package com.draronex.xsettings.weiget;

import android.view.View;

/**
 * Told when the user picks a day.
 */
public interface OnSingleChooseListener {
    /**
     * @param view the day's cell
     * @param date the picked day
     */
    void onSingleChoose(View view, DateBean date);
}
