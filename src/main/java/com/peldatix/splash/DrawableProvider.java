/*
 * Base type for loading a Drawable by file name.
 */
package com.peldatix.splash;

import android.graphics.drawable.Drawable;

public abstract class DrawableProvider {
    public abstract Drawable getDrawable(String fileName);
}
