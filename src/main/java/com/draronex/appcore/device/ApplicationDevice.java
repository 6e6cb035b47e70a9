/*
 * Holds Wi-Fi awake while the screen is off, but only when asked to stay up. On start it registers
 * a ScreenReceiver for screen-on and screen-off broadcasts, with itself as the listener. Each
 * screen event first updates a Wi-Fi lock and then goes on to the listener passed to the
 * constructor. systemStayUp, systemRelax and isStayUp(boolean) set a shared flag that is read only
 * when a screen event arrives. onStop unregisters the receiver and releases the lock if it is
 * held.
 */
package com.draronex.appcore.device;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.device.attribute.ScreenReceiver;
import com.draronex.appcore.device.attribute.ScreenShineListion;
import com.draronex.appcore.device.attribute.ScreenState;
import com.draronex.diagnostic.fwcom.MachineBase;

import java.util.concurrent.atomic.AtomicBoolean;

public class ApplicationDevice extends MachineBase implements ScreenShineListion {

    private ApplicationContext application;
    private ScreenShineListion screenShineListion;
    private ScreenReceiver screenStatusReceiver;
    private AtomicBoolean isStayUp;
    private WifiManager mWifiManager;
    private WifiManager.WifiLock mWifiLock;

    public ApplicationDevice(ApplicationContext application, ScreenShineListion screenShineListion) {
        this.application = application;
        this.screenShineListion = screenShineListion;
        // The manager is resolved once here, and onScreenState creates the lock from it lazily.
        mWifiManager = (WifiManager) application.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        isStayUp = new AtomicBoolean(false);
    }

    @Override
    protected void onStart() throws Exception {
        screenStatusReceiver = new ScreenReceiver();
        screenStatusReceiver.setOnScreenListion(this);
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // onStop unregisters this same receiver instance, so onStart and onStop must run as a
        // pair.
        application.getContext().registerReceiver(screenStatusReceiver, screenFilter);
    }

    /**
     * Changing the flag does nothing at once; the lock is only taken or dropped at the next
     * screen-off or screen-on event.
     */
    public void isStayUp(boolean stayUp) {
        if (stayUp) {
            systemStayUp();
        } else {
            systemRelax();
        }
    }

    public void systemStayUp() {
        if (isStayUp != null) {
            isStayUp.set(true);
        }
    }

    public void systemRelax() {
        if (isStayUp != null) {
            isStayUp.set(false);
        }
    }

    @Override
    protected void onStop() {
        application.getContext().unregisterReceiver(screenStatusReceiver);
        if (mWifiLock != null && mWifiLock.isHeld()) {
            mWifiLock.release();
        }
    }

    @Override
    public void onScreenState(@ScreenState.ScreenStates int state) {
        if (mWifiLock == null) {
            // The lock is created on the first event, and created again after a screen-on release
            // has set it to null.
            mWifiLock = mWifiManager.createWifiLock("DRARONEX_LOCK");
        }
        // Keep Wi-Fi alive while the screen is off if the device should stay up
        if (state == ScreenState.CLOSE) {
            if (mWifiLock != null && isStayUp.get()) {
                // Without reference counting, a single release frees the lock no matter how many
                // screen-off events acquired it.
                mWifiLock.setReferenceCounted(false);
                mWifiLock.acquire();
            }
        } else if (state == ScreenState.OPEN) {
            // While stay-up is set, a screen-on leaves the lock held, so it stays held until a
            // screen-on after relax, or until onStop.
            if (!isStayUp.get()) {
                if (mWifiLock != null && mWifiLock.isHeld()) {
                    mWifiLock.release();
                    mWifiLock = null;
                }
            }
        }
        // The outside listener is told after the lock update, for every state passed in.
        if (screenShineListion != null) {
            screenShineListion.onScreenState(state);
        }
    }
}
