/*
 * Offers the same static device API as DeviceLegacy, but backed only by the legacy preferences
 * file. Serial number and device ID are read and written there directly, activation means a
 * non-empty device ID, and the lock, protection, characters and feature checks always report off
 * or empty.
 */
package com.draronex.diagnostic.fwcom;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

public class DeviceWild {

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getSerialNo(Context ctx) {
        return DeviceLegacy.LegacyXmlInfo.getSerialNo(ctx);
    }

    public static boolean setSerialNo(Context ctx, String serialno) {
        return DeviceLegacy.LegacyXmlInfo.setSerialNo(ctx, serialno);
    }

    public static boolean isActivated(Context ctx) {
        // Unlike DeviceLegacy, no system setting is read; an empty or absent client ID means not
        // activated.
        String deviceId = getDeviceID(ctx);
        return !TextUtils.isEmpty(deviceId);
    }

    public static boolean isLocked(Context ctx) {
        return false;
    }

    public static boolean isProtected(Context ctx) {
        return false;
    }

    public static String getCharacters() {
        return "";
    }

    public static boolean isVCIIntegrated() {
        return false;
    }

    public static boolean isSecureDiagnosticPackageSupported() {
        return false;
    }

    public static String getDeviceID(Context ctx) {
        return DeviceLegacy.LegacyXmlInfo.getClientID(ctx);
    }

    public static boolean setDeviceID(Context ctx, String deviceId) {
        return DeviceLegacy.LegacyXmlInfo.setClientID(ctx, deviceId);
    }

}
