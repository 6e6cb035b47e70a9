/*
 * Callback through which CameraManager launches its camera and gallery intents for results.
 */
package com.draronex.diagnostic.fwcom.media;

import android.content.Intent;

public interface IStartActivityForResultProxy {
    void startActivityForResult(Intent intent, int reqCode);
}
