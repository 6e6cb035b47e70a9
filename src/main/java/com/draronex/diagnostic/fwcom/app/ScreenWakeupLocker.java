/*
 * Process-wide singleton that turns the screen on and holds it bright through one PowerManager
 * wake lock until released. keepScreenOn creates and acquires the lock only when none is held, and
 * keepScreenOff releases it. Both methods are synchronized, and the acquired flag makes repeated
 * calls do nothing.
 */
package com.draronex.diagnostic.fwcom.app;

import android.content.Context;
import android.os.PowerManager;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ScreenWakeupLocker {
    static ScreenWakeupLocker instance = null;

    private AtomicBoolean acquired;

    private PowerManager.WakeLock wakeLock;

    private ScreenWakeupLocker() {
        this.acquired = new AtomicBoolean(false);
    }

    /**
     * The holder class builds the instance on first use of getInstance, relying on class
     * initialization for thread safety.
     */
    private static class ScreenWakeupHolder {
        private static final ScreenWakeupLocker INSTANCE = new ScreenWakeupLocker();
    }

    public static ScreenWakeupLocker getInstance() {
        return ScreenWakeupHolder.INSTANCE;
    }

    public synchronized void keepScreenOn(Context context) {

        // Already held, so no second wake lock is created or acquired.
        if (this.acquired.get()) {
            return;
        }

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Create a screen wake lock that turns the screen on when acquired and keeps it on
        this.wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                this.getClass().getCanonicalName());
        // not reference counted: a single release() call releases the wake lock
        this.wakeLock.setReferenceCounted(false);
        // Acquired with no timeout, so the screen stays on until keepScreenOff releases it.
        this.wakeLock.acquire();
        this.acquired.set(true);
    }

    public synchronized void keepScreenOff() {
        if (!this.acquired.get()) {
            return;
        }

        if (this.wakeLock != null) {
            // Because the lock is not reference counted, this single release frees it.
            this.wakeLock.release();
        }

        this.acquired.set(false);
    }
}
