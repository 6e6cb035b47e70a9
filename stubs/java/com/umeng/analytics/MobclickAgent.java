// Stand-in for UMeng's analytics event API (com.umeng.analytics.MobclickAgent), which is not
// served by Maven Central. No event leaves the device: each one is written to the log instead.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public static void onEvent(Context context, String eventId) {
        Log.d(TAG, "event " + eventId);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> params) {
        Log.d(TAG, "event " + eventId + " " + params);
    }

    public static void onKillProcess(Context context) {
        Log.d(TAG, "process ends");
    }
}
