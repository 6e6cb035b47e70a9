package com.draronex.diagnostic.fwcom;

import android.util.Log;

/**
 * Process-wide single monitor: Wait blocks until some thread calls Notify, and Notify wakes at
 * most one waiter.
 */
public class ThreadWaitUtils {
    private static final String TAG = "ThreadWait";
    private Object lock = new Object();
    private boolean signaled = false;

    private static class ThreadWaitUtilsHolder {
        private static final ThreadWaitUtils INSTANCE = new ThreadWaitUtils();
    }

    public static ThreadWaitUtils getInstance(){
        return ThreadWaitUtilsHolder.INSTANCE;
    }

    public void Wait(){
        Log.d(TAG,"-----thread call wait.");
        try {
            synchronized (lock){
                // Interruption ends the wait and is only logged.
                while (!signaled) {
                    lock.wait();
                }
                signaled = false;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forgets a Notify that no Wait has taken yet; a caller calls it before starting what it will
     * wait for, so an earlier, unrelated Notify does not end its wait.
     */
    public void Reset(){
        synchronized (lock){
            signaled = false;
        }
    }

    public void Notify(){
        Log.d(TAG,"-----thread call wake.");
        synchronized (lock){
            signaled = true;
            lock.notify();
        }

    }
}
