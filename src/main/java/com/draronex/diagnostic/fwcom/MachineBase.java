package com.draronex.diagnostic.fwcom;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base of the start/stop machines. The running flag is set before onStart runs (reader loops
 * started there test isRunning) and cleared before onStop runs; stop may be called from inside
 * onStart or from the machine's own thread.
 */
public abstract class MachineBase implements IMachine {
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final Object startLock = new Object();

    @Override
    public boolean start() {
        synchronized (startLock) {
            if (!running.compareAndSet(false, true)) {
                return true;
            }
            try {
                onStart();
            } catch (Exception e) {
                e.printStackTrace();
                running.set(false);
                return false;
            }
            return running.get();
        }
    }

    @Override
    public void stop() {
        if (running.compareAndSet(true, false)) {
            onStop();
        }
    }

    @Override
    public boolean isRunning() {
        return running.get();
    }

    protected abstract void onStart() throws Exception;

    protected abstract void onStop();
}
