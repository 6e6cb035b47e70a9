package com.peldatix.selftest;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Runs the self-test items of the LXH_SELFTEST package (the numeric ids that ModelProfile's
 * self-test list names) one after another on its own thread, and reports each result to the
 * notify target. getState() is true while items remain to be reported; it turns false before the
 * last report and on stop().
 * <p>
 * Checking the tablet's own hardware is the device's work and can't be done here: each item is
 * answered by a plain stand-in that passes unless the SharedPreferences file
 * {@value #STAND_IN_PREFERENCES} holds the boolean "item_&lt;id&gt;" set to false.
 * </p>
 */
public class SelfTester {
    private static final String TAG = "SelfTester";
    public static final String STAND_IN_PREFERENCES = "selftest_stand_in";
    /**
     * Results carry no detail text, so every item is reported under this name: the item id and the
     * result are all there is.
     */
    private static final String ITEM_NAME = "data";

    private final Context context;
    private final ISelfTestNotify notify;
    private volatile boolean testing;
    private Thread worker;

    public SelfTester(Context context, ISelfTestNotify notify) {
        this.context = context;
        this.notify = notify;
    }

    /**
     * Starts checking the items in order. Returns false when a test is still running or there is
     * nothing to test. The run arguments of the package (args) are not used by the checks.
     */
    public synchronized boolean start(int[] items, String args) {
        if (testing || items == null || items.length == 0) {
            return false;
        }
        final int[] ids = items.clone();
        testing = true;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                runItems(ids);
            }
        }, "SelfTester");
        worker.start();
        return true;
    }

    public synchronized void stop() {
        testing = false;
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
    }

    public boolean getState() {
        return testing;
    }

    private void runItems(int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            if (!testing) {
                Log.i(TAG, "self test stopped");
                return;
            }
            boolean ok = checkItem(ids[i]);
            synchronized (this) {
                if (!testing || worker != Thread.currentThread()) {
                    Log.i(TAG, "self test stopped");
                    return;
                }
                if (i == ids.length - 1) {
                    testing = false;
                }
            }
            Log.i(TAG, "item " + ids[i] + ": " + (ok ? "PASS" : "FAIL"));
            try {
                notify.onSelfTestItemResult(ITEM_NAME, ids[i], ok);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stand-in for the hardware check of one item (see the class comment).
     */
    private boolean checkItem(int id) {
        SharedPreferences sp = context.getSharedPreferences(STAND_IN_PREFERENCES, Context.MODE_PRIVATE);
        return sp.getBoolean("item_" + id, true);
    }
}
