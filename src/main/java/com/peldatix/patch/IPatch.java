package com.peldatix.patch;

import android.app.Activity;

/**
 * A fix applied to an activity at a given moment of its life.
 */
public interface IPatch {
    enum PatchOpportunities {
        WhenCreating,
        WhenResume
    }

    void patch(PatchOpportunities opportunity, Activity activity, Object args);
}
