package com.draronex.xsettings.common;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Remembers the settings screens as they are created so that all of them can be closed at once.
 * Screens are held weakly, so a destroyed screen is not kept alive here.
 */
public class ActivityCollector {
    private static final List<WeakReference<Activity>> activities = new ArrayList<>();

    public static void addActivity(Activity activity) {
        activities.add(new WeakReference<>(activity));
    }

    public static void finishAll() {
        for (WeakReference<Activity> ref : activities) {
            Activity activity = ref.get();
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }
}
