/*
 * Defines a callback that hands a DiagnosisProcessor.UserInput from an activity to its handler.
 */
package com.draronex.appcore.recyclerview.activity;

import com.draronex.appcore.diagnosis.DiagnosisProcessor;

public interface IActivityUserInput {
    public static final int KEY_DESTROY_ACTIVITY = -100;

    public void onInput(DiagnosisProcessor.UserInput in);
}
