/*
 * Watches screen on and off broadcasts while the ScheduleMachine runs and passes them on to
 * registered listeners. onStart registers a receiver for both actions and onStop unregisters it.
 * The receiver does not call listeners itself: it posts a message id to the schedule handler, and
 * handleMessage then runs whenScreenOn or whenScreenOff. The listener list is shared by add,
 * remove and dispatch, so every access to it locks on the list.
 */
package com.draronex.diagnostic.fwcom.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import com.draronex.diagnostic.fwcom.ScheduleMachine;

import java.util.ArrayList;
import java.util.List;

/**
 * 屏幕监听器
 *
 */

public class ScreenWatcher extends ScheduleMachine {

    /**
     * The name string goes to ScheduleMachine. Listeners start empty, and no receiver is
     * registered until onStart.
     */
    public ScreenWatcher(Context ctx) {
        super("screenwatcher$1");
        context = ctx;
        listeners = new ArrayList<IScreenWatcherEventListener>();
    }

    private Context context;

    private ScreenEventReceiver mReceiver;
    private IntentFilter mIntentFilter;

    private List<IScreenWatcherEventListener> listeners;

    /**
     * 开始
     *
     * @throws Exception
     */
    @Override
    protected void onStart() throws Exception {
        super.onStart();

        // Receiver and filter are built lazily and nulled in onStop, so a stop followed by a start
        // builds fresh ones.
        if (mReceiver == null) {
            mReceiver = new ScreenEventReceiver();
        }

        if (mIntentFilter == null) {
            mIntentFilter = new IntentFilter();
        }

        mIntentFilter.addAction("android.intent.action.SCREEN_OFF");
        mIntentFilter.addAction("android.intent.action.SCREEN_ON");

        // Must pair with the unregister in onStop; until then both screen actions reach
        // ScreenEventReceiver.
        context.registerReceiver(mReceiver, mIntentFilter);

    }

    /**
     * 停止
     */
    @Override
    protected void onStop() {
        // The null check covers a stop that had no successful start. The fields are nulled before
        // super.onStop(), so the next onStart registers a new receiver.
        if (mReceiver != null) {
            context.unregisterReceiver(mReceiver);
        }

        mReceiver = null;
        mIntentFilter = null;

        super.onStop();
    }

    /**
     * 屏幕监听器
     */
    private class ScreenEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while the watcher is stopped are dropped, and actions other
            // than the two screen actions are ignored.
            if (!isRunning()) {
                return;
            }

            String action = intent.getAction();

            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                // 打开屏幕的广播
                triggerScreenOn();
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                // 关闭屏幕的广播

                triggerScreenOff();
            }
        }
    }

    /**
     * Message ids for the schedule handler; handleMessage only needs them to differ.
     */
    private static final int SCHEDULE_ACTION_SCREEN_ON = 1987;
    private static final int SCHEDULE_ACTION_SCREEN_OFF = 1988;

    @Override
    protected void handleMessage(Message msg) {
        // Ids other than the two screen actions fall through and are ignored.
        switch (msg.what) {
            case SCHEDULE_ACTION_SCREEN_ON:
                whenScreenOn();
                break;
            case SCHEDULE_ACTION_SCREEN_OFF:
                whenScreenOff();
                break;
        }
    }

    /**
     * 设置事件监听器
     *
     * @param listener 要设置的监听器对象
     */
    public void addListener(IScreenWatcherEventListener listener) {
        // Adding a listener that is already present does nothing, so each listener hears an event
        // once.
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * 移除事件监听器
     *
     * @param listener 要移除的监听器对象
     */
    public void removeListener(IScreenWatcherEventListener listener) {
        synchronized (listeners) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * 触发屏幕点亮事件
     */
    private void triggerScreenOn() {
        if (!isRunning()) {
            return;
        }
        // When no handler is available the event is dropped rather than delivered on the
        // receiver's thread.
        Handler h = getScheduleHandlerIfAvailable();
        if (h != null) {
            h.sendEmptyMessage(SCHEDULE_ACTION_SCREEN_ON);
        }
    }

    /**
     * 触发屏幕熄灭事件
     */
    private void triggerScreenOff() {
        if (!isRunning()) {
            return;
        }
        Handler h = getScheduleHandlerIfAvailable();
        if (h != null) {
            h.sendEmptyMessage(SCHEDULE_ACTION_SCREEN_OFF);
        }
    }

    /**
     * 处理屏幕被点亮的事件
     */
    private void whenScreenOn() {
        // The lock is held across the whole loop, so an add or remove from another thread waits
        // until dispatch ends. An exception from one listener is printed, and the remaining
        // listeners still get the event.
        synchronized (listeners) {
            for (IScreenWatcherEventListener listener : listeners) {
                try {
                    listener.onScreenOn();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 处理屏幕被熄灭的事件
     */
    private void whenScreenOff() {

        synchronized (listeners) {
            for (IScreenWatcherEventListener listener : listeners) {
                try {
                    listener.onScreenOff();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
