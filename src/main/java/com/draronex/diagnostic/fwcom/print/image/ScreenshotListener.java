/*
 * Callbacks reporting a screenshot's start, its bitmap on success, or a failure.
 */
package com.draronex.diagnostic.fwcom.print.image;

import android.graphics.Bitmap;

public interface ScreenshotListener {
    void onSuccess(Bitmap bitmap, boolean success);

    void onFail(int code, String message);

    void onPreStart();
}
