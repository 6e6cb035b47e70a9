/*
 * Keeps the static state of the data-stream screen (title, menu path, channel type and shown,
 * state and started flags) and forwards messages into the DataStreamUtils singleton queue. A
 * worker thread in DataStreamUtils drains that queue to the registered listener. startActivity
 * launches DataStreamActivity once, and launches again only after finishDataStream clears the
 * started flag or when forced. isForeground and isNeedForceRestart inspect the top running task
 * through ActivityManager.getRunningTasks(1).
 */
package com.draronex.appcore.recyclerview.activity;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;

import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.appcore.diagnosis.message.MessageMessage;
import com.draronex.appcore.recyclerview.csv.CSVDataTraceActivity;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.ContextHolder;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DataStreamActivityRpc {

    /**
     * Doubles as the lock in startActivity and is reset by finishDataStream, so a launch is
     * skipped while a previous one is still considered running.
     */
    private static final AtomicBoolean isActivityStarted = new AtomicBoolean(false);

    private static boolean showDataStreamActivity = false;

    private static String title;

    public static boolean lastActionCanBeDispose;

    private static boolean isActivityState = false;

    private static String menuPath;

    private static int mChannelType = 0;

    public static boolean getShowDataStreamActivity() {
        return showDataStreamActivity;
    }

    public static void setShowDataStreamActivity(boolean result) {
        showDataStreamActivity = result;
    }

    public static boolean getActivityState() {
        return isActivityState;
    }

    public static void setActivityState(boolean _isActivityState) {
        isActivityState = _isActivityState;
    }

    public static void addMenu(String strMenu) {

    }

    public static void removeLastPath() {

    }

    public static void clearPath() {

    }

    /**
     * Replaces the stored path rather than appending to it, so only the most recent path is
     * returned by getMenuPath.
     */
    public static void addMenuPath(String path) {
        menuPath = path;
    }

    public static String getMenuPath() {
        return menuPath;
    }

    /**
     * True when the top task belongs to this app and one of three things holds: its short class
     * name matches DataStreamActivity's or CSVDataTraceActivity's full name, or a CSV preview path
     * is set.
     */
    public static boolean isForeground(){
        ActivityManager am = (ActivityManager) ContextHolder.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Only the topmost task is requested; a null or empty list yields false.
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
        if (list != null && list.size() > 0) {
            ComponentName cpn = list.get(0).topActivity;
            String packagename = AppUtils.getPackageName(ContextHolder.getContext());
            if (TextUtils.equals(cpn.getPackageName(), packagename)
                    && (TextUtils.equals(cpn.getShortClassName(),
                    DataStreamActivity.class.getName())
                    || TextUtils.equals(cpn.getShortClassName(),
                    CSVDataTraceActivity.class.getName())
                    || !TextUtils.isEmpty(DataStreamActivity.CSV_PREVIEW_FILE_PATH))) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when this app's top activity is exactly com.peldatix.MainActivity. This check
     * compares the full class name, not the short one.
     */
    public static boolean isNeedForceRestart(){
        ActivityManager am = (ActivityManager) ContextHolder.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
        if (list != null && list.size() > 0) {
            ComponentName cpn = list.get(0).topActivity;
            String packagename = AppUtils.getPackageName(ContextHolder.getContext());
            if (TextUtils.equals(cpn.getPackageName(), packagename)
                    && (TextUtils.equals(cpn.getClassName(),
                    "com.peldatix.MainActivity"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The check and the set both happen inside the lock, so concurrent callers launch at most one
     * activity. For example, a second call with force false returns early until finishDataStream
     * runs, while force true always launches and leaves the flag set.
     */
    public static void startActivity(boolean force) {
        synchronized (isActivityStarted) {
            if (!force && isActivityStarted != null && isActivityStarted.get()) {
                return;
            }
            DataStreamActivity.start();
            isActivityStarted.set(true);
        }
    }

    public static boolean isDefaultFragment() {
        return DataStreamUtils.getInstance().isDefaultFragment();
    }

    /**
     * Asks the current listener to finish its activity, then clears both flags so the next
     * startActivity call launches again.
     */
    public static void finishDataStream() {
        DataStreamUtils.getInstance().finishDataStream();
        setActivityState(false);
        if (isActivityStarted != null) {
            isActivityStarted.set(false);
        }
    }

    public static String getTitle() {
        return title;
    }

    /**
     * The title is stored before queuing so getTitle already reflects this message; the return
     * value is the queue's add result.
     */
    public static boolean send(CDSMessage cdsMessage) {
        title = cdsMessage.title;
        return DataStreamUtils.getInstance().add(cdsMessage);
    }

    public static boolean send(MessageMessage lastMsgMessage) {
        return DataStreamUtils.getInstance().add(lastMsgMessage);
    }

    /**
     * The channel type is always stored, but a ChannelModel is queued only when DataStreamActivity
     * is the top activity. Otherwise the screen has to read getChannelType itself.
     */
    public static void sendConnectionStatus(int channelType) {
        mChannelType =  channelType;
        com.draronex.diagnostic.fwcom.ActivityManager activityManager = com.draronex.diagnostic.fwcom.ActivityManager.getInstance();
        Object activity = activityManager.getTopActivity();
        if (activity instanceof DataStreamActivity) {
            ChannelModel channelModel = new ChannelModel();
            channelModel.channelType = channelType;
            DataStreamUtils.getInstance().add(channelModel);
        }
    }

    public static int getChannelType() {
        return mChannelType;
    }

}
