/*
 * Runs a profile synchronization after each login and reports a true or false outcome to
 * registered listeners. loginCompleted stores the session and, when the report holds a Result,
 * calls sync. sync marks the manager busy, starts it if needed and posts one message to a worker
 * thread created in onStart. The worker computes the outcome and notifies listeners, then clears
 * busy and stops the manager under its lock.
 */
package com.draronex.appcore.session;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.fwcom.MachineBase;
import com.draronex.settings.ApplicationEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ProfileSyncManager extends MachineBase implements SessionManager.ISessionManagerCallback {
    private static final String TAG = ProfileSyncManager.class.getSimpleName();
    private static final int MESSAGE_SYNC = 0;

    private Handler workHandler;
    private HandlerThread workThread;

    private ApplicationEnvironment environment;
    /**
     * Session from the latest login report; sync does nothing while it is null.
     */
    private LoginServiceResult remoteSession;

    private AtomicBoolean busy;
    private List<ProfileSyncManager.IProfileSyncCallback> callbacks;

    public ProfileSyncManager(ApplicationEnvironment environment) {
        this.environment = environment;
        this.remoteSession = null;
        this.busy = new AtomicBoolean(false);
        this.callbacks = new ArrayList<>();
    }

    public List<ProfileSyncManager.IProfileSyncCallback> getCallbacks() {
        return callbacks;
    }

    public void addProfileSyncListener(ProfileSyncManager.IProfileSyncCallback listener) {
        synchronized (this.callbacks) {
            if (listener != null) {
                if (!this.callbacks.contains(listener)) {
                    this.callbacks.add(listener);
                }
            }
        }
    }

    public void removeProfileSyncListener(ProfileSyncManager.IProfileSyncCallback listener) {
        synchronized (this.callbacks) {
            if (listener != null) {
                if (this.callbacks.contains(listener)) {
                    this.callbacks.remove(listener);
                }
            }
        }
    }

    /**
     * Notifies a snapshot so listeners can change their registration during the call, and a
     * failing listener does not stop the others.
     */
    private void triggerCallbacks(boolean data) {
        List<ProfileSyncManager.IProfileSyncCallback> snapshot;
        synchronized (this.callbacks) {
            snapshot = new ArrayList<>(this.callbacks);
        }
        for (ProfileSyncManager.IProfileSyncCallback callback : snapshot) {
            try {
                callback.syncCompleted(data);
            } catch (Exception e) {

            }
        }
    }

    @Override
    protected void onStart() {
        this.workThread = new HandlerThread("ProfileSyncManager$1");
        this.workThread.start();
        this.workHandler = new WorkHandler(this.workThread.getLooper(), this);
    }

    @Override
    protected void onStop() {
        // Assumes onStart has run, since workThread is only assigned there. Busy is cleared so
        // that a sync dropped by quitting the thread does not block later ones.
        this.workThread.quit();
        this.busy.set(false);
    }

    /**
     * Synchronized on the manager, which the worker also locks while clearing busy and stopping,
     * so a sync cannot be posted between those steps. A call made while busy or before any login
     * returns without notifying listeners.
     */
    public synchronized void sync() {
        if (this.busy.get()) {
            return;
        }
        if (this.remoteSession == null) {
            return;
        }
        if (!isRunning()) start();
        this.busy.set(true);
        this.workHandler.sendMessage(Message.obtain(this.workHandler, MESSAGE_SYNC));
    }

    @Override
    public void loginCompleted(OperatingResult<LoginServiceResult> data) {
        // A null report clears the session; a report whose Result is null stores null and starts
        // no sync.
        if (data == null) {
            this.remoteSession = null;
        } else {
            this.remoteSession = data.Result;
            if (this.remoteSession != null) {
                sync();
            }
        }
    }

    class WorkHandler extends Handler {
        private ProfileSyncManager profileSyncManager;

        public WorkHandler(Looper looper, ProfileSyncManager profileSyncManager) {
            super(looper);
            this.profileSyncManager = profileSyncManager;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_SYNC:
                    // Listeners receive whatever syncConfig returns; with null input it returns
                    // true.
                    boolean result = syncConfig(getModelConfig());
                    this.profileSyncManager.triggerCallbacks(result);
                    // Callbacks run first, then busy is cleared and the manager stopped as one
                    // step under the manager lock.
                    synchronized (this.profileSyncManager) {
                        this.profileSyncManager.busy.set(false);
                        this.profileSyncManager.stop();
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }

        private OperatingResult<Object> getModelConfig() {
            return null;
        }

        private boolean syncConfig(Object data) {
            if (data == null) return true;


            return true;
        }


    }

    public interface IProfileSyncCallback {
        void syncCompleted(boolean b);
    }
}
