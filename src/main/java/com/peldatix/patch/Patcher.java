package com.peldatix.patch;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the registered patches at each opportunity. None are registered by the application itself.
 */
public class Patcher {
    private static final Patcher instance = new Patcher();

    private final List<IPatch> patches = new CopyOnWriteArrayList<>();

    public static Patcher getInstance() {
        return instance;
    }

    public void patch(IPatch.PatchOpportunities opportunity, Activity activity, Object args) {
        for (IPatch patch : patches) {
            patch.patch(opportunity, activity, args);
        }
    }
}
