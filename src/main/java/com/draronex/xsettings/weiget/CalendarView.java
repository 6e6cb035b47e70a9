/*
 * Shows one month as a seven-column grid of day cells under a weekday header and lets the user
 * pick one day. init builds the header and the cell rows once and then calls showMonth, which
 * refills those same cells on every redraw. lastMonth, nextMonth and a cell click only change
 * year, month or singleDate and then redraw through showMonth. Dates are int arrays {year, month[,
 * day]} from CalendarUtil.strToArray, ordered with CalendarUtil.compare. The set methods only
 * store values, so they show up at the next init or redraw.
 */
package com.draronex.xsettings.weiget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draronex.xsettings.R;

import java.text.DateFormatSymbols;

/**
 * Month calendar for picking one day. Configure it with the set methods, then call init. The
 * month shown can be turned with lastMonth and nextMonth within the start and end months; days
 * outside the enabled range can't be picked.
 */
public class CalendarView extends LinearLayout {
    /**
     * Six rows hold any month: up to 6 blank leading cells plus 31 days is 37 cells, more than
     * five rows of seven.
     */
    private static final int ROWS = 6;

    /**
     * Only the year and month of these bounds are read, by turnTo.
     */
    private int[] startDate = {1900, 1};
    private int[] endDate = {2100, 12};
    /**
     * Null leaves that side unlimited. A bound without a day counts its day as 0: "2024.3" as
     * enableStart makes every day of March 2024 pickable.
     */
    private int[] enableStart = null;
    private int[] enableEnd = null;
    private int[] initDate = null;
    /**
     * getSingleDate reads index 2, so a date set here needs all three parts; a click always stores
     * three.
     */
    private int[] singleDate = null;
    private int year;
    private int month;
    /**
     * The cell at row r and column c sits at index r * 7 + c.
     */
    private final TextView[] cells = new TextView[ROWS * 7];
    private OnPagerChangeListener onPagerChangeListener;
    private OnSingleChooseListener onSingleChooseListener;

    public CalendarView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * First and last month that can be shown, as "yyyy.M" or "yyyy.M.d" (the day is ignored).
     */
    public CalendarView setStartEndDate(String start, String end) {
        startDate = CalendarUtil.strToArray(start);
        endDate = CalendarUtil.strToArray(end);
        return this;
    }

    /**
     * First and last day that can be picked, as "yyyy.M.d"; days outside are shown disabled.
     */
    public CalendarView setDisableStartEndDate(String start, String end) {
        enableStart = CalendarUtil.strToArray(start);
        enableEnd = CalendarUtil.strToArray(end);
        return this;
    }

    /**
     * Month shown first, as "yyyy.M".
     */
    public CalendarView setInitDate(String date) {
        initDate = CalendarUtil.strToArray(date);
        return this;
    }

    /**
     * Day picked at the start, as "yyyy.M.d".
     */
    public CalendarView setSingleDate(String date) {
        singleDate = CalendarUtil.strToArray(date);
        return this;
    }

    public void setOnPagerChangeListener(OnPagerChangeListener listener) {
        onPagerChangeListener = listener;
    }

    public void setOnSingleChooseListener(OnSingleChooseListener listener) {
        onSingleChooseListener = listener;
    }

    /**
     * Builds the grid and shows the initial month: the init date, else the picked day's month,
     * else the current month.
     */
    public void init() {
        int[] page = initDate != null ? initDate : singleDate != null ? singleDate : CalendarUtil.getCurrentDate();
        year = page[0];
        month = page[1];
        removeAllViews();
        // The short weekday names start at index 1 for Sunday, so i + 1 lines the header up with
        // column 0 of getFirstWeekOfMonth.
        String[] weekdays = DateFormatSymbols.getInstance().getShortWeekdays();
        LinearLayout header = newRow();
        for (int i = 0; i < 7; i++) {
            TextView tv = newCell();
            tv.setText(weekdays[i + 1]);
            tv.setTextColor(getResources().getColor(R.color.xsettings_text_secondary));
            header.addView(tv);
        }
        for (int r = 0; r < ROWS; r++) {
            LinearLayout row = newRow();
            for (int c = 0; c < 7; c++) {
                final TextView cell = newCell();
                cell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Blank cells are disabled and carry a null tag, so this check keeps the
                        // Integer cast below from unboxing null.
                        if (!v.isEnabled()) {
                            return;
                        }
                        // year and month are read when the click happens, so the day belongs to
                        // the month shown at that moment.
                        int day = (Integer) v.getTag();
                        singleDate = new int[]{year, month, day};
                        // Redrawing first moves the highlight to the new day before the listener
                        // hears of it.
                        showMonth();
                        if (onSingleChooseListener != null) {
                            onSingleChooseListener.onSingleChoose(v, new DateBean(year, month, day));
                        }
                    }
                });
                cells[r * 7 + c] = cell;
                row.addView(cell);
            }
        }
        showMonth();
    }

    public void lastMonth() {
        // January wraps to December of the previous year.
        int y = month == 1 ? year - 1 : year;
        int m = month == 1 ? 12 : month - 1;
        turnTo(y, m);
    }

    public void nextMonth() {
        int y = month == 12 ? year + 1 : year;
        int m = month == 12 ? 1 : month + 1;
        turnTo(y, m);
    }

    /**
     * The picked day, or null while none is picked.
     */
    public DateBean getSingleDate() {
        if (singleDate == null) {
            return null;
        }
        return new DateBean(singleDate[0], singleDate[1], singleDate[2]);
    }

    private void turnTo(int y, int m) {
        int[] target = {y, m};
        // Only year and month are compared. From December 2100 with the default end, nextMonth
        // asks for {2101, 1}, which is later, so nothing changes and the listener is not told.
        if (CalendarUtil.compare(target, new int[]{startDate[0], startDate[1]}) < 0
                || CalendarUtil.compare(target, new int[]{endDate[0], endDate[1]}) > 0) {
            return;
        }
        year = y;
        month = m;
        showMonth();
        if (onPagerChangeListener != null) {
            onPagerChangeListener.onPagerChanged(new int[]{year, month});
        }
    }

    private void showMonth() {
        int first = CalendarUtil.getFirstWeekOfMonth(year, month);
        int days = CalendarUtil.getMonthDays(year, month);
        for (int i = 0; i < cells.length; i++) {
            TextView cell = cells[i];
            // With a month starting on Wednesday, first is 3: cells 0 to 2 stay blank and cell 3
            // shows day 1.
            int day = i - first + 1;
            if (day < 1 || day > days) {
                cell.setText("");
                cell.setTag(null);
                cell.setEnabled(false);
                // Cells are reused, so a highlight left from the previous month must be cleared.
                cell.setBackgroundResource(0);
                continue;
            }
            int[] date = {year, month, day};
            // Both enable bounds are inclusive.
            boolean enabled = (enableStart == null || CalendarUtil.compare(date, enableStart) >= 0)
                    && (enableEnd == null || CalendarUtil.compare(date, enableEnd) <= 0);
            boolean picked = singleDate != null && CalendarUtil.compare(date, singleDate) == 0;
            cell.setText(String.valueOf(day));
            cell.setTag(day);
            cell.setEnabled(enabled);
            cell.setBackgroundResource(picked ? R.drawable.xsettings_bg_day_selected : 0);
            int color = picked ? R.color.xsettings_text_on_accent
                    : enabled ? R.color.xsettings_text_primary : R.color.xsettings_text_disabled;
            cell.setTextColor(getResources().getColor(color));
        }
    }

    private LinearLayout newRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        // Each row adds itself to the calendar, so the rows stack in creation order, with the
        // header at the top.
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    private TextView newCell() {
        TextView tv = new TextView(getContext());
        // Zero width with weight 1 shares the row equally among the seven cells.
        tv.setLayoutParams(new LayoutParams(0,
                getResources().getDimensionPixelSize(R.dimen.xsettings_calendar_cell_height), 1));
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(16);
        return tv;
    }
}
