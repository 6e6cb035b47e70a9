/*
 * Callback that takes a screen state, which the annotation limits to OPEN or CLOSE.
 */
package com.draronex.appcore.device.attribute;

public interface ScreenShineListion {

    void onScreenState(@ScreenState.ScreenStates int state);
}
