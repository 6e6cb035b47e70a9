/*
 * Runs subclass message handling on its own background HandlerThread named after the machine.
 * onStart creates the thread and a Handler on its Looper. Each message that Handler receives goes
 * to the abstract handleMessage only while isRunning() is true, and exceptions from it are printed
 * rather than ending the thread. onStop quits the thread and waits briefly, and getScheduleHandler
 * refuses once the machine is not running.
 */
package com.draronex.diagnostic.fwcom;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import java.io.IOException;

public abstract class ScheduleMachine extends MachineBase {
    public String TAG = getClass().getSimpleName();
    private HandlerThread scheduleThread;
    private Handler scheduleHandler;
    private String machineName;

    public String getMachineName() {
        return machineName;
    }

    protected ScheduleMachine() {
        machineName = getClass().getSimpleName();
        // getSimpleName is empty for anonymous classes, so those fall back to a fixed name.
        if (TextUtils.isEmpty(machineName)) {
            machineName = "ScheduleMachine";
        }
    }

    protected ScheduleMachine(String machineName) {
        this();
        if (!TextUtils.isEmpty(machineName)) {
            this.machineName = machineName;
        }
    }

    protected Handler getScheduleHandler() throws Exception {
        if (!isRunning()) {
            throw new Exception("machine has stopped");
        }
        return scheduleHandler;
    }

    /**
     * Returns null instead of throwing when the machine is not running, so callers must check it.
     */
    protected Handler getScheduleHandlerIfAvailable() {
        Handler handler = null;
        try {
            handler = getScheduleHandler();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return handler;
    }

    @Override
    protected void onStart() throws Exception {
        scheduleThread = new HandlerThread(machineName, Process.THREAD_PRIORITY_BACKGROUND);
        scheduleThread.start();
        scheduleHandler = new Handler(scheduleThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try {
                    // Messages still queued when the machine stops running are dropped here rather
                    // than handled.
                    if (isRunning()) {
                        ScheduleMachine.this.handleMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    protected void onStop() {
        if (scheduleThread != null) {
            scheduleThread.quit();
            try {
                // Waits at most 500 ms for the thread to end; quit has already told the Looper to
                // stop taking messages.
                scheduleThread.join(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            scheduleThread = null;
        }
    }

    protected abstract void handleMessage(Message msg) throws IOException;
}
