/*
 * Offers one static entry point that takes a Cordova callback and an Android context.
 */
package com.peldatix;

import android.content.Context;

import org.apache.cordova.CallbackContext;

public final class AppUpdateHelper {
    public static void checkApp(final CallbackContext eventCallbackContext, final Context context) {
    }
}
