/*
 * Keeps one shared instance that tracks the app's activities on a stack, plus a weakly held
 * current activity. Callers push with addActivity and take entries off with removeActivity or
 * removeActivitiesOfSameClass; getTopActivity reads the newest entry. Exit finishes every tracked
 * activity and then ends the VM. Only the current-activity reference is guarded by
 * activityUpdateLock; the stack relies on its own collection methods.
 */
package com.draronex.diagnostic.fwcom;

import android.app.Activity;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Stack;

public class ActivityManager {

    private Object activityUpdateLock = new Object();
    private Stack<Activity> activities = new Stack<Activity>();

    private ActivityManager() { }
    public void showActivities() {
        if (activities != null && activities.size() > 0) {
            for (Activity item : activities) {
                Log.v("Lifecycle", "----on activity show: " + item.getClass().getSimpleName() + ", " + item);
            }
        }
    }
    public void addActivity(Activity activity) {
        activities.add(activity);
    }
    public Activity getTopActivity() {
        if (activities.empty()) {
            return null;
        }
        else {
            // The top of the stack is the last element; the empty check above keeps this index
            // from reaching -1.
            return activities.get(activities.size() - 1);
        }
    }
    public void removeActivity(Activity activity) {
        if (activities != null && activities.size() > 0) {
            // search returns -1 when the activity is absent, and remove then drops only the first
            // equal entry, so an activity added twice leaves one copy behind.
            if (activities.search(activity) != -1) {
                activities.remove(activity);
            }
        }
    }
    public void Exit() {
        if (activities != null && activities.size() > 0) {
            // Popping from the top finishes the most recently added activity first; null entries
            // are skipped.
            while (!activities.empty()) {
                Activity activity = activities.pop();
                if (activity != null) {
                    activity.finish();
                }
            }
        }
        // The VM exits with status 0 after the loop, even when the stack was empty.
        System.exit(0);
    }

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static ActivityManager sInstance = new ActivityManager();
    /**
     * 获取Activity管理器实例
     */
    public static ActivityManager getInstance() {
        return sInstance;
    }


    /**
     * Being weak, the reference does not keep the activity alive; once the activity is collected,
     * getCurrentActivity returns null.
     */
    private WeakReference<Activity> sCurrentActivityWeakRef;

    /**
     * 获取当前Activity（状态夯，不一定是显示中哦）
     */
    public Activity getCurrentActivity() {
        synchronized (activityUpdateLock) {
            Activity currentActivity = null;
            if (sCurrentActivityWeakRef != null) {
                currentActivity = sCurrentActivityWeakRef.get();
            }
            return currentActivity;
        }
    }

    /**
     * 设置当前Activity（状态夯，不一定是显示中哦）
     */
    public void setCurrentActivity(Activity activity) {
        synchronized (activityUpdateLock) {
            sCurrentActivityWeakRef = new WeakReference<Activity>(activity);
        }
    }

    /**
     * 移除与指定Activity同类名的所有实例
     */
    public void removeActivitiesOfSameClass(Activity activity) {
        if (activities != null && activities.size() > 0) {
            if (activities.search(activity) != -1) {
                // Matching uses only the simple class name, so the passed activity and same-named
                // classes from other packages are all removed. Nothing happens unless the passed
                // activity is itself on the stack.
                for (Iterator<Activity> it = activities.iterator(); it.hasNext();) {
                    Activity temp = it.next();
                    if (temp.getClass().getSimpleName().equals(activity.getClass().getSimpleName())) {
                        it.remove();
                    }
                }
            }
        }
    }

}
