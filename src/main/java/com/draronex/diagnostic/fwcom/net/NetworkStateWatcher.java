/*
 * Turns the system's connectivity broadcasts into available and unavailable callbacks, with
 * repeated reports filtered out. MachineBase drives the lifecycle through onStart and onStop.
 * onStart registers one receiver and checks at once, each broadcast repeats the check while
 * running, and checkNetworkState compares the result with lastAvailable so the callback fires only
 * on a change.
 */
package com.draronex.diagnostic.fwcom.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.draronex.diagnostic.fwcom.MachineBase;

/**
 * Watches the system's connectivity broadcasts and tells its callback when the network becomes
 * available or unavailable. start reports the current state once, later calls come only when the
 * state changes.
 */
public class NetworkStateWatcher extends MachineBase {

    private Context context;
    private INetworkStateWatcherCallback callback;
    private BroadcastReceiver receiver;
    // Null until the first report, so the first state is always delivered.
    private Boolean lastAvailable;

    public NetworkStateWatcher(Context context) {
        this.context = context;
    }

    public void setCallback(INetworkStateWatcherCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onStart() throws Exception {
        // lastAvailable is reset only when a new receiver is made, so a start after stop reports
        // the current state again, while a repeated start keeps the old receiver and reports only
        // a change.
        if (this.receiver == null) {
            this.lastAvailable = null;
            this.receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Broadcasts that arrive once the watcher is no longer running are dropped.
                    if (isRunning()) {
                        checkNetworkState();
                    }
                }
            };
            this.context.registerReceiver(this.receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        // This direct check gives the first report without waiting for a broadcast.
        checkNetworkState();
    }

    @Override
    protected void onStop() {
        if (this.receiver != null) {
            this.context.unregisterReceiver(this.receiver);
            // Cleared so a later onStart registers a fresh receiver instead of skipping
            // registration.
            this.receiver = null;
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private synchronized void checkNetworkState() {
        boolean available = isNetworkAvailable();
        // Example: true followed by true returns here, while true followed by false goes on to
        // report.
        if (this.lastAvailable != null && this.lastAvailable == available) {
            return;
        }
        this.lastAvailable = available;
        // Read once into a local so a concurrent setCallback cannot change it between the null
        // check and the call.
        INetworkStateWatcherCallback cb = this.callback;
        if (cb == null) {
            return;
        }
        // lastAvailable is already updated, so a callback that throws is only logged and the same
        // change is not reported twice.
        try {
            if (available) {
                cb.onNetworkAvailable();
            } else {
                cb.onNetworkUnavailable();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
