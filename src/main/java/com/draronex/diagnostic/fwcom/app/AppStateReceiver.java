/*
 * Forwards each received broadcast intent unchanged to a callback supplied at construction.
 * AppManager registers it for package broadcasts and turns the intents into AppState objects. With
 * a null callback, onReceive does nothing.
 */
package com.draronex.diagnostic.fwcom.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AppStateReceiver extends BroadcastReceiver {

    public static interface IAppStateReceiverCallback {
        void onAppStateChanged(Intent intent);
    }

    private IAppStateReceiverCallback appStateReceiverCallback;

    public AppStateReceiver(IAppStateReceiverCallback appStateReceiverCallback) {
        this.appStateReceiverCallback = appStateReceiverCallback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (this.appStateReceiverCallback != null) {
            this.appStateReceiverCallback.onAppStateChanged(intent);
        }
    }
}
