/*
 * Integer screen states; the source-retained IntDef lets lint check that callers pass only OPEN or
 * CLOSE.
 */
package com.draronex.appcore.device.attribute;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class ScreenState {

    public static final int OPEN = 0;
    public static final int CLOSE = 1;
    private static final int UNKNOWN = -1;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef(value = { OPEN, CLOSE })
    public @interface ScreenStates{}
}
