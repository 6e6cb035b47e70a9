/*
 * Counts trial uses per package id in a TryoutDatabase. tryout inserts a record or adds to its
 * count, and hasLimited compares the stored count with the limit given to the constructor.
 */
package com.draronex.appcore;

import android.content.Context;

import com.draronex.appcore.database.TryoutDatabase;
import com.draronex.appcore.database.TryoutModel;

public class TryoutManager {

    public static final String PACKAGE_ANY_DIAGNOSIS_PACKAGE = "ANY_DIAGNOSIS_PACKAGE";
    public static final String PACKAGE_APP = "APP";

    private TryoutDatabase database;
    private int tryoutTimes;

    public TryoutManager(Context context, int tryoutTimes) {
        this.database = new TryoutDatabase(context);
        this.tryoutTimes = tryoutTimes;
    }

    /**
     * Non-positive increments return false; a first use inserts a record starting at times, and
     * later uses add times to it.
     */
    public boolean tryout(String packageId, int times) {
        if (times <= 0) return false;
        TryoutModel model = database.getRecord(packageId);
        if (model == null) {
            model = new TryoutModel();
            model.times = times;
            model.dpkg_id = packageId;
            return database.insertRecord(model);
        }
        return database.increaseTimes(packageId, times);
    }

    public boolean tryoutOnce(String packageId) {
        return tryout(packageId, 1);
    }

    public int getTryoutTimes(String packageId) {
        TryoutModel model = database.getRecord(packageId);
        return model == null ? 0 : model.times;
    }

    public boolean hasLimited(String packageId) {
        // A limit of zero or less means unlimited. With a limit of 3, counts 0 to 2 pass and 3 or
        // more are limited, and a package with no record counts as 0.
        if (this.tryoutTimes <= 0) return false;
        int currentTimes = getTryoutTimes(packageId);
        if (currentTimes >= this.tryoutTimes) return true;
        return false;
    }

    public void resetTryoutTimes() {
        // Only the shared ANY_DIAGNOSIS_PACKAGE record is reset, and only if it exists;
        // per-package records keep their counts.
        String field = PACKAGE_ANY_DIAGNOSIS_PACKAGE;
        TryoutModel model = database.getRecord(field);
        if (model != null) {
            database.resetTimes(field);
        }
    }
}
