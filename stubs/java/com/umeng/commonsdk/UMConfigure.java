// Stand-in for UMeng's analytics SDK set-up class (com.umeng.commonsdk.UMConfigure), which is not
// served by Maven Central. It sends nothing anywhere: it only records the set-up in the log.
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {
    private static final String TAG = "UMConfigure";

    public static final int DEVICE_TYPE_PHONE = 1;

    private static boolean logEnabled = false;

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void preInit(Context context, String appKey, String channel) {
        if (logEnabled) Log.d(TAG, "preInit key=" + appKey + " channel=" + channel);
    }

    public static void init(Context context, int deviceType, String channel) {
        if (logEnabled) Log.d(TAG, "init deviceType=" + deviceType + " channel=" + channel);
    }
}
