/*
 * Watches package add, remove, replace, change and restart broadcasts while the machine runs, and
 * passes each one to registered listeners as an AppState. onStart registers an AppStateReceiver
 * with this object as its callback, and onStop unregisters it. The receiver calls
 * onAppStateChanged, which maps the intent action to a state name and delivers it to a snapshot of
 * the listeners. installApp separately opens an APK file with the system handler for that MIME
 * type.
 */
package com.draronex.diagnostic.fwcom.app;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.MachineBase;

import java.util.ArrayList;
import java.util.List;

public class AppManager extends MachineBase implements AppStateReceiver.IAppStateReceiverCallback {

    private Context context;
    private AppStateReceiver appStateReceiver;
    /**
     * Guarded by synchronizing on the list itself in the add, remove and dispatch methods.
     */
    private List<IAppManagerListener> callbacks;

    public AppManager(Context context) {
        super();
        this.context = context;
        this.callbacks = new ArrayList<IAppManagerListener>();
        this.appStateReceiver = null;
    }

    @Override
    protected void onStart() throws Exception {
        // The null check keeps a repeated onStart from registering a second receiver.
        if (this.appStateReceiver == null) {
            this.appStateReceiver = new AppStateReceiver(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.PACKAGE_ADDED"); // install
            filter.addAction("android.intent.action.PACKAGE_REMOVED"); // uninstall
            filter.addAction("android.intent.action.PACKAGE_REPLACED"); // replaced
            filter.addAction("android.intent.action.PACKAGE_CHANGED");
            filter.addAction("android.intent.action.PACKAGE_RESTARTED");
            // Package broadcasts carry a "package:" URI as data, and a filter with no data scheme
            // would not match them.
            filter.addDataScheme("package");
            this.context.registerReceiver(this.appStateReceiver, filter);
        }
    }

    @Override
    protected void onStop() {
        if (this.appStateReceiver != null) {
            // Cleared so a later onStart can register a fresh receiver.
            this.context.unregisterReceiver(this.appStateReceiver);
            this.appStateReceiver = null;
        }
    }

    public boolean installApp(String fileName) {
        // A null or empty file name returns false without calling openUri.
        if (TextUtils.isEmpty(fileName)) {
            return false;
        }

        return AppUtils.openUri(fileName, "application/vnd.android.package-archive", this.context);
    }

    /**
     * Returns the live list, not a copy; it is the same object the add and remove methods lock on.
     */
    public List<IAppManagerListener> getCallbacks() {
        return this.callbacks;
    }

    public void addAppUpdaterListener(IAppManagerListener callback) {
        synchronized (this.callbacks) {
            if (callback == null) {
                return;
            }

            // A listener already present is not added twice, so it receives each event once.
            if (this.callbacks.contains(callback)) {
                return; // exists
            }

            this.callbacks.add(callback);
        }
    }

    public void removeAppUpdaterListener(IAppManagerListener callback) {
        synchronized (this.callbacks) {
            if (callback == null) {
                return;
            }

            if (!this.callbacks.contains(callback)) {
                return; // Not found
            }

            this.callbacks.remove(callback);
        }
    }

    private void postAppStateChanged(AppState appState) {
        List<IAppManagerListener> snapshot;
        synchronized (this.callbacks) {
            // Listeners are called from a copy made under the lock. This lets them add or remove
            // listeners during dispatch and keeps the lock released while callbacks run.
            snapshot = new ArrayList<IAppManagerListener>(this.callbacks);
        }
        for (IAppManagerListener callback : snapshot) {
            try {
                // An exception from one listener is swallowed so the remaining listeners still get
                // the event.
                callback.onAppStateChanged(appState);
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public void onAppStateChanged(Intent intent) {
        // For data "package:com.example.app", the scheme-specific part is "com.example.app".
        String packageName = intent.getData().getSchemeSpecificPart();
        String action = intent.getAction();
        AppState appState = new AppState();
        appState.setPackageName(packageName);
        // Only the five actions in the onStart filter are mapped. Any other action leaves the
        // state unset.
        if ("android.intent.action.PACKAGE_ADDED".equals(action)) {
            appState.setState("PACKAGE_ADDED");
        } else if ("android.intent.action.PACKAGE_REMOVED".equals(action)) {
            appState.setState("PACKAGE_REMOVED");
        } else if ("android.intent.action.PACKAGE_REPLACED".equals(action)) {
            appState.setState("PACKAGE_REPLACED");
        } else if ("android.intent.action.PACKAGE_CHANGED".equals(action)) {
            appState.setState("PACKAGE_CHANGED");
        } else if ("android.intent.action.PACKAGE_RESTARTED".equals(action)) {
            appState.setState("PACKAGE_RESTARTED");
        }

        try {
            this.postAppStateChanged(appState);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
