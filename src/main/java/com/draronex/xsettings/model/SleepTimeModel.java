/*
 * Builds a fixed list of eight sleep-timeout choices, from 10 seconds up to 30 minutes, followed
 * by a never entry. Each pairs a millisecond value in id with a label made of a number and a
 * localized seconds or minutes unit.
 */
package com.draronex.xsettings.model;

import android.content.Context;

import com.draronex.xsettings.R;

import java.util.ArrayList;

public class SleepTimeModel {
    public int id;
    public String showText;


    public static ArrayList<SleepTimeModel> getList(Context content) {
        ArrayList<SleepTimeModel> list = new ArrayList<>();
        SleepTimeModel t1 = new SleepTimeModel();
        t1.id = 10000;
        // Number and unit are joined with no space, so any spacing must come from the resource
        // string.
        t1.showText = "10" + content.getResources().getString(R.string.lab_second_text);
        list.add(t1);
        SleepTimeModel t2 = new SleepTimeModel();
        t2.id = 30000;
        t2.showText = "30" + content.getResources().getString(R.string.lab_second_text);
        list.add(t2);
        SleepTimeModel t3 = new SleepTimeModel();
        t3.id = 60000;
        t3.showText = "1" + content.getResources().getString(R.string.lab_min_text);
        list.add(t3);
        SleepTimeModel t4 = new SleepTimeModel();
        // 2 * 60 * 1000 = 120000 ms; the largest product, 30 * 60 * 1000 = 1800000, fits easily in
        // an int.
        t4.id = 2  * 60 * 1000;
        t4.showText = "2"+content.getResources().getString(R.string.lab_min_text);
        list.add(t4);
        SleepTimeModel t5 = new SleepTimeModel();
        t5.id = 5  * 60 * 1000;
        t5.showText = "5"+content.getResources().getString(R.string.lab_min_text);
        list.add(t5);
        SleepTimeModel t6= new SleepTimeModel();
        t6.id =15 * 60 * 1000;
        t6.showText =  "15"+content.getResources().getString(R.string.lab_min_text);
        list.add(t6);
        SleepTimeModel t7 = new SleepTimeModel();
        t7.id = 30  * 60 * 1000;
        t7.showText ="30"+ content.getResources().getString(R.string.lab_min_text);
        list.add(t7);
        SleepTimeModel t8 = new SleepTimeModel();
        // Never is encoded as Integer.MAX_VALUE milliseconds, roughly 24.8 days, rather than as a
        // separate flag.
        t8.id = Integer.MAX_VALUE;
        t8.showText = content.getResources().getString(R.string.lab_never_text);
        list.add(t8);
        return list;
    }
}
