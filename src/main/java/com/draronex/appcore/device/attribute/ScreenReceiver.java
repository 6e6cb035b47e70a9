/*
 * Turns system screen-on and screen-off broadcasts into OPEN and CLOSE calls on a single listener;
 * any other action is ignored.
 */
package com.draronex.appcore.device.attribute;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenReceiver extends BroadcastReceiver {

    private static final String SCREEN_ON = "android.intent.action.SCREEN_ON";
    private static final String SCREEN_OFF = "android.intent.action.SCREEN_OFF";
    private ScreenShineListion screenShineListion;

    public void setOnScreenListion(ScreenShineListion screenShineListion) {
        this.screenShineListion = screenShineListion;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive before setOnScreenListion has been called are dropped, not queued
        // for later.
        if (screenShineListion != null) {
            if (SCREEN_ON.equals(intent.getAction())) {
                screenShineListion.onScreenState(ScreenState.OPEN);
            } else if (SCREEN_OFF.equals(intent.getAction())) {
                screenShineListion.onScreenState(ScreenState.CLOSE);
            }
        }
    }
}
