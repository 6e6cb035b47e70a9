/*
 * On the language-change action, recreates the Activity that received the broadcast so its views
 * are rebuilt, except when that Activity is LanguageActivity. The receiving Context is cast to
 * Activity, so the receiver must be registered with an Activity context.
 */
package com.draronex.xsettings.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.draronex.xsettings.ui.LanguageActivity;

public class LanguageBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("com.draronex.xsettings.action.language_change")) {
            Activity activity = (Activity)context;
            if (activity.getClass() != LanguageActivity.class){
                Log.d("--lang--",String.valueOf(activity.getClass()) +"执行recreate");
                activity.recreate();
            }
        }
    }
}
