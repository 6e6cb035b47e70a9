/*
 * Shows modal pickers for a date or a time of day and, when OK is pressed, sets the device clock
 * through AlarmManager and then reports the choice to a callback. Each show method inflates its
 * own layout, makes this object the click listener for OK and Cancel, and records which kind of
 * picker is open. onClick then reads isShowCalendar, and whether the custom calendar view exists,
 * to decide how to read the selection. Each show call overwrites the dialog and callback fields,
 * so an instance tracks only its latest dialog.
 */
package com.draronex.xsettings.common;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.draronex.xsettings.R;
import com.draronex.xsettings.weiget.CalendarUtil;
import com.draronex.xsettings.weiget.CalendarView;
import com.draronex.xsettings.weiget.DateBean;
import com.draronex.xsettings.weiget.OnPagerChangeListener;
import com.draronex.xsettings.weiget.OnSingleChooseListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CustomDialog implements View.OnClickListener {
    Context context = null;
    AlertDialog dialog = null;
    /**
     * Chooses the date branch in onClick; it is set true by both calendar methods and false by the
     * time picker.
     */
    boolean isShowCalendar = false;
    /**
     * Set only by showCalendar2; onClick takes null to mean the platform calendar is showing.
     */
    CalendarView calendarview = null;
    android.widget.CalendarView datePicker = null;

    IDateCallback callback = null;
    ITimeCallback timeCallback = null;

    public CustomDialog(Context context) {
        this.context = context;
    }

    public void showCalendar(IDateCallback callback) {
        isShowCalendar = true;
        this.callback = callback;
        View view = LayoutInflater.from(context).inflate(R.layout.layout_date_dialog, null);

        // Only the platform CalendarView is kept; onClick reads its selected day back through
        // getDate.
        datePicker = (android.widget.CalendarView) view.findViewById(R.id.calendarview);
        view.findViewById(R.id.btn_ok).setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        Calendar calendar = Calendar.getInstance();
        builder.setView(view);
        dialog = builder.create();
        dialog.show();
    }
    /**
     * cDate  0-year,1-month,2-day
     */
    private int[] cDate = CalendarUtil.getCurrentDate();
    public void showCalendar2(IDateCallback callback) {
        isShowCalendar = true;
        this.callback = callback;
        View view = LayoutInflater.from(context).inflate(R.layout.layout_date_dialog2, null);

        calendarview = (CalendarView) view.findViewById(R.id.calendar);
        // The header starts in yyyy-MM form; the English locale keeps the digits Latin whatever
        // the device language is.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM" , Locale.ENGLISH);
        view.findViewById(R.id.btn_ok).setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);

        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(sdf.format(new Date()));
        //上一月
        view.findViewById(R.id.lastMonth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendarview.lastMonth();
            }
        });
        //下一月
        view.findViewById(R.id.nextMonth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendarview.nextMonth();
            }
        });

        sp_y = context.getResources().getString(R.string.text_format_y);
        sp_m = context.getResources().getString(R.string.text_y);
        //设置日历滑动月份的监听
        calendarview.setOnPagerChangeListener(new OnPagerChangeListener() {
            @Override
            public void onPagerChanged(int[] date) {
                // Later updates join the raw numbers, so month 3 shows as year-3 rather than the
                // padded year-03 of the first header.
                title.setText(date[0] + "-" + date[1]);
            }
        });
        //设置日历点选的监听
        calendarview.setOnSingleChooseListener(new OnSingleChooseListener() {
            @Override
            public void onSingleChoose(View view, DateBean date) {
                title.setText(date.getSolar()[0] + "-" + date.getSolar()[1]);
            }
        });
        //设置可以滑动的月份范围
        calendarview.setStartEndDate("1990.10.10", "2999.10.10")
                .setDisableStartEndDate("1990.10.10", "2999.10.10")
                .setInitDate(cDate[0] + "." + cDate[1])
                .setSingleDate(cDate[0]+"."+cDate[1]+"."+cDate[2])
                .init();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        dialog = builder.create();
        dialog.show();
    }
    String sp_y = "";
    String sp_m = "";

    public void showTime(ITimeCallback timeCallback) {
        isShowCalendar = false;
        this.timeCallback = timeCallback;
        ArrayList<String> hlist = new ArrayList<>();
        // Items are unpadded numbers whose index equals their value, so setSeletion(hour) lands on
        // that hour, and a choice of "9" and "5" shows as 9:5.
        for (int i = 0; i < 24; i++) {
            hlist.add("" + i);
        }

        ArrayList<String> mlist = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            mlist.add("" + i);
        }

        View view = LayoutInflater.from(context).inflate(R.layout.layout_select_time_dialog,
                null);
        view.findViewById(R.id.btn_ok).setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        final TextView la_curr_time = view.findViewById(R.id.la_curr_time);
        WheelView lv_hour = view.findViewById(R.id.lv_hour);
        WheelView lv_minute = view.findViewById(R.id.lv_minute);
        lv_hour.setOffset(2);
        lv_hour.setItems(hlist);
        Calendar calendar = Calendar.getInstance();
        // The wheels, strhourTime and strminute start on the current time; after that the strings
        // change only through the listeners below.
        strhourTime = "" + calendar.get(Calendar.HOUR_OF_DAY);
        strminute = "" + calendar.get(Calendar.MINUTE);
        lv_hour.setSeletion(calendar.get(Calendar.HOUR_OF_DAY));
        lv_hour.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                super.onSelected(selectedIndex, item);
                strhourTime =(item);
                la_curr_time.setText(strhourTime + ":" + strminute);
            }
        });
        lv_minute.setOffset(2);
        lv_minute.setItems(mlist);
        lv_minute.setSeletion(calendar.get(Calendar.MINUTE));
        lv_minute.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                super.onSelected(selectedIndex, item);
                strminute = item;
                la_curr_time.setText(strhourTime + ":" + strminute);
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // The dialog closes for either button; only OK goes on to change the clock and call back.
        dialog.dismiss();
        if (v.getId() == R.id.btn_ok) {
            // Platform calendar: Calendar.MONTH is zero-based, so the +1 here and the -1 in
            // setSysDate cancel out; e.g. a day in March gives MONTH 2, is passed as 3, and is set
            // back to 2.
            if(isShowCalendar && calendarview == null){
                // showCalendar shows the platform calendar; its chosen day is applied the same way.
                Calendar picked = Calendar.getInstance();
                picked.setTimeInMillis(datePicker.getDate());
                setSysDate(picked.get(Calendar.YEAR), picked.get(Calendar.MONTH) + 1, picked.get(Calendar.DAY_OF_MONTH));
                callback.callback(picked.getTime());
            }else if(isShowCalendar){
                DateBean date = calendarview.getSingleDate();
                setSysDate(date.getSolar()[0], date.getSolar()[1], date.getSolar()[2]);
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                try {
                    callback.callback(dateFormat.parse(date.getSolarToString()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }else{
                // The strings come from wheel items or the current time, so they hold plain
                // integers in 0–23 and 0–59.
                int h = Integer.parseInt(strhourTime);
                int m = Integer.parseInt(strminute);
                setSysTime(h, m);
                timeCallback.callback(h, m);
            }


        }
    }

    /**
     * Start as "00", but showTime replaces both with the current time before its dialog appears.
     */
    String strhourTime = "00";
    String strminute = "00";

    /**
     * 设置系统日期
     *
     * @param year
     * @param month
     * @param day
     */
    public void setSysDate(int year, int month, int day) {
        // Starts from now so the time of day is kept and only the date changes; Calendar is
        // lenient by default, so day 31 in a 30-day month rolls into the next month.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        long when = calendar.getTimeInMillis();
        // Skips any moment whose seconds since the epoch reach Integer.MAX_VALUE (2147483647), the
        // largest signed 32-bit count.
        if (when / 1000 < Integer.MAX_VALUE) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // setTime needs the system-level SET_TIME permission.
            am.setTime(when);
        }
    }

    /**
     * 设置系统时间
     *
     * @param hourOfDay
     * @param minute
     */
    public void setSysTime(int hourOfDay, int minute) {
        // Keeps today's date and replaces the time, zeroing seconds and milliseconds: (14, 5)
        // gives today at 14:05:00.000.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long when = calendar.getTimeInMillis();
        // Same 32-bit seconds limit as setSysDate.
        if (when / 1000 < Integer.MAX_VALUE) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.setTime(when);
        }
    }
}
