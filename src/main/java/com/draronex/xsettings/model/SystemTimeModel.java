/*
 * Formats the current date as yyyy-MM-dd and the time as HH:mm:ss and returns them as two entries
 * tagged id_date and id_time, in that order.
 */
package com.draronex.xsettings.model;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SystemTimeModel {
    public final static int id_date = 0; //日期
    public final static int id_time = 1; //时间
    public int id;
    public String Text;
    public static List<SystemTimeModel> getList(Context content) {
        // Locale.ENGLISH keeps digits and separators the same whatever the device locale is.
        String sysDateStr =  new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
                .format(new Date());
        String sysTime = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH)
                 .format(new Date());
        List<SystemTimeModel> list = new ArrayList<>();
        SystemTimeModel t1 = new SystemTimeModel();
        t1.id = id_date;
        t1.Text = sysDateStr;
        list.add(t1);
        SystemTimeModel t2 = new SystemTimeModel();
        t2.id = id_time;
        t2.Text = sysTime;
        list.add(t2);
        return list;
    }
}
