/*
 * Callbacks to finish, build a BaseFragment from a ShowType, message and earlier data, and pass on
 * a user input.
 */
package com.draronex.appcore.recyclerview;

import com.draronex.appcore.diagnosis.DiagnosisProcessor;
import com.draronex.appcore.diagnosis.message.CDSMessage;

public interface RVScrollState {
    void finish();
    BaseFragment onSetFragment(ShowType type, CDSMessage data, Object preData);
    void onBtnClick(DiagnosisProcessor.UserInput userInput);
}
