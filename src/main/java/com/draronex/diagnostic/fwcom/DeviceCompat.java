package com.draronex.diagnostic.fwcom;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

/**
 * One entry point over the three device kinds: Device (firmware that keeps identity and characters
 * in "draronex_*" system settings), DeviceLegacy (older units: settings with the Cocos2dxPrefsFile
 * preferences as fallback, characters in the "ro.product.characters" property) and DeviceWild
 * (any other Android device: preferences only). Every call goes to the class of the current kind,
 * so identity and activation are exactly what that class answers.
 */
public final class DeviceCompat {

    /**
     * Normal covers the vendor's own hardware (Device and DeviceLegacy); Wild is any other device.
     */
    public enum DeviceType {
        Normal,
        Wild
    }

    public enum DeviceSerials {
        WildSerials,
        H6Serials,
        H6ProSerials,
        H6SmallSerials,
        PS70Serials,
        PS80Serials,
        PS90Serials
    }

    /**
     * Set by MainActivity from ScreenInfo when it is created.
     */
    public static int ScreenWidth;
    public static int ScreenHeight;
    public static double ScreenInch;

    private static final int KIND_DEVICE = 0;
    private static final int KIND_LEGACY = 1;
    private static final int KIND_WILD = 2;

    /**
     * Broadcast that the firmware of units with an integrated VCI handles, like the
     * "com.draronex.action.IFACECHANGE" one PtCtrlProcessor sends; extra "to" is "on", "off" or
     * "reboot".
     */
    private static final String ACTION_VCI_POWER = "com.draronex.action.VCIPOWER";

    private static final String VERSION_FILE = "Version";
    private static final String LAST_VERSION_REPORT_KEY = "lastVersionReportRequestParams";

    /**
     * Firmware that writes its model or characters to system settings is a Device; the legacy
     * marks (the old app's "unit" preference, the characters property) make a DeviceLegacy;
     * a serial or device ID kept by the firmware alone is again a Device; anything else is wild.
     */
    private static int getKind(Context context) {
        if (!TextUtils.isEmpty(getSetting(context, "draronex_devicetype"))
                || !TextUtils.isEmpty(getSetting(context, "draronex_characters"))) {
            return KIND_DEVICE;
        }
        if (DeviceLegacy.LegacyXmlInfo.isLegacyDevice(context)
                || !TextUtils.isEmpty(DeviceLegacy.getCharacters())) {
            return KIND_LEGACY;
        }
        if (!TextUtils.isEmpty(getSetting(context, "draronex_serialno"))
                || !TextUtils.isEmpty(getSetting(context, "draronex_deviceid"))) {
            return KIND_DEVICE;
        }
        return KIND_WILD;
    }

    private static String getSetting(Context context, String name) {
        return Settings.System.getString(context.getContentResolver(), name);
    }

    public static DeviceType getDeviceType(Context context) {
        return getKind(context) == KIND_WILD ? DeviceType.Wild : DeviceType.Normal;
    }

    /**
     * Wild devices are WildSerials; own hardware is told apart by its model name (case, spaces and
     * dashes ignored). A model of no known family gives null.
     */
    public static DeviceSerials getDeviceSerials(Context context) {
        if (getKind(context) == KIND_WILD) {
            return DeviceSerials.WildSerials;
        }
        String model = getModel(context);
        if (model == null) {
            return null;
        }
        model = model.toUpperCase().replace(" ", "").replace("-", "");
        if (model.startsWith("PS70")) {
            return DeviceSerials.PS70Serials;
        }
        if (model.startsWith("PS80")) {
            return DeviceSerials.PS80Serials;
        }
        if (model.startsWith("PS90")) {
            return DeviceSerials.PS90Serials;
        }
        if (model.startsWith("H6PRO")) {
            return DeviceSerials.H6ProSerials;
        }
        if (model.startsWith("H6SMALL") || model.startsWith("H6MINI")) {
            return DeviceSerials.H6SmallSerials;
        }
        if (model.startsWith("H6")) {
            return DeviceSerials.H6Serials;
        }
        return null;
    }

    public static String getModel(Context context) {
        switch (getKind(context)) {
            case KIND_DEVICE:
                return Device.getModel(context);
            case KIND_LEGACY:
                return DeviceLegacy.getModel();
            default:
                return DeviceWild.getModel();
        }
    }

    /**
     * The product the app is built for: the last part of its package name, e.g. "A30UK" for
     * com.ralmezo.A30UK.
     */
    public static String getApplicationModel(Context context) {
        String packageName = AppUtils.getPackageName(context);
        if (TextUtils.isEmpty(packageName)) {
            return "";
        }
        return packageName.substring(packageName.lastIndexOf('.') + 1);
    }

    public static boolean isF500Series() {
        String model = getModel(ContextHolder.getContext());
        return model != null && model.toUpperCase().contains("F500");
    }

    public static String getSerialNo(Context context) {
        switch (getKind(context)) {
            case KIND_DEVICE:
                return Device.getSerialNo(context);
            case KIND_LEGACY:
                return DeviceLegacy.getSerialNo(context);
            default:
                return DeviceWild.getSerialNo(context);
        }
    }

    /**
     * The device's serial, or the hardware serial ("ro.serialno") when the device has none.
     */
    public static String getSerialNoReally(Context context) {
        String serialNo = getSerialNo(context);
        if (TextUtils.isEmpty(serialNo)) {
            serialNo = SystemPropertiesAgent.getString("ro.serialno", "");
        }
        return serialNo;
    }

    public static boolean setSerialNo(Context context, String serialNo) {
        switch (getKind(context)) {
            case KIND_DEVICE:
                return Device.setSerialNo(context, serialNo);
            case KIND_LEGACY:
                return DeviceLegacy.setSerialNo(context, serialNo);
            default:
                return DeviceWild.setSerialNo(context, serialNo);
        }
    }

    public static String getDeviceID(Context context) {
        switch (getKind(context)) {
            case KIND_DEVICE:
                return Device.getDeviceID(context);
            case KIND_LEGACY:
                return DeviceLegacy.getDeviceID(context);
            default:
                return DeviceWild.getDeviceID(context);
        }
    }

    public static boolean setDeviceID(Context context, String deviceID) {
        switch (getKind(context)) {
            case KIND_DEVICE:
                return Device.setDeviceID(context, deviceID);
            case KIND_LEGACY:
                return DeviceLegacy.setDeviceID(context, deviceID);
            default:
                return DeviceWild.setDeviceID(context, deviceID);
        }
    }

    /**
     * The hardware ID sent to the cloud: the device ID, as VersionParameter uses it.
     */
    public static String getHwidParameter() {
        return getDeviceID(ContextHolder.getContext());
    }

    public static int getUid(Context context) {
        return context.getApplicationInfo().uid;
    }

    public static boolean isActivated(Context context) {
        switch (getKind(context)) {
            case KIND_DEVICE:
                return Device.isActivated(context);
            case KIND_LEGACY:
                return DeviceLegacy.isActivated(context);
            default:
                return DeviceWild.isActivated(context);
        }
    }

    public static String getCharacters(Context context) {
        switch (getKind(context)) {
            case KIND_DEVICE:
                return Device.getCharacters(context);
            case KIND_LEGACY:
                return DeviceLegacy.getCharacters();
            default:
                return DeviceWild.getCharacters();
        }
    }

    public static boolean isCharactersContains(String flag) {
        Context context = ContextHolder.getContext();
        switch (getKind(context)) {
            case KIND_DEVICE:
                return Device.isCharactersContains(flag);
            case KIND_LEGACY:
                return DeviceLegacy.isCharactersContains(flag);
            default:
                return DeviceWild.getCharacters().contains(flag);
        }
    }

    public static boolean isVCIIntegrated(Context context) {
        switch (getKind(context)) {
            case KIND_DEVICE:
                return Device.isVCIIntegrated(context);
            case KIND_LEGACY:
                return DeviceLegacy.isVCIIntegrated();
            default:
                return DeviceWild.isVCIIntegrated();
        }
    }

    /**
     * 1 when the device has a wired port (eth0), 0 otherwise; wild devices have none of ours.
     */
    public static int getNetportType(Context context) {
        if (getKind(context) == KIND_WILD) {
            return 0;
        }
        try {
            return NetworkInterface.getByName("eth0") != null ? 1 : 0;
        } catch (SocketException e) {
            e.printStackTrace();
            return 0;
        }
    }

    //------------------------------ versions ------------------------------

    /**
     * The firmware's product version, or the Android release when it sets none.
     */
    public static String getProductVersion() {
        String version = SystemPropertiesAgent.getString("ro.product.version", "");
        return TextUtils.isEmpty(version) ? Build.VERSION.RELEASE : version;
    }

    public static String getBuildProduct() {
        return Build.PRODUCT;
    }

    public static String getBuildDisplayId() {
        return Build.DISPLAY;
    }

    /**
     * A new map for the caller to fill, or null on wild devices, whose system is not ours to
     * report.
     */
    public static Map<String, Object> getVersionReportParameters() {
        if (getKind(ContextHolder.getContext()) == KIND_WILD) {
            return null;
        }
        return new HashMap<>();
    }

    public static String getLastVersionReportRequestParams() {
        return SharedPreferencesHelper.getInstance().setFileName(VERSION_FILE).get(LAST_VERSION_REPORT_KEY, "");
    }

    public static void saveLastVersionReportRequestParams(String md5) {
        SharedPreferencesHelper.getInstance().setFileName(VERSION_FILE).put(LAST_VERSION_REPORT_KEY, md5);
    }

    /**
     * Kept for PtInfoProcessor's version info: the type as hex text, the version as a number.
     */
    public static void saveVciVersion(String vciType, int vciVersion) {
        SharedPreferencesHelper helper = SharedPreferencesHelper.getInstance().setFileName(VERSION_FILE);
        helper.put("vciType", vciType);
        helper.put("vciVersion", vciVersion);
    }

    //------------------------------ VCI power ------------------------------

    public static void powerOnVCI(Context context) {
        setVCIPower(context, true);
    }

    public static void powerOffVCI(Context context) {
        setVCIPower(context, false);
    }

    /**
     * Restarts the integrated VCI: through its reboot line when the device supports one
     * (characters "RV"), otherwise by switching its power off and on again.
     */
    public static void rebootVCI(Context context, boolean supportReboot) {
        if (!isVCIIntegrated(context)) {
            return;
        }
        if (supportReboot) {
            sendVCIPower(context, "reboot");
        } else {
            sendVCIPower(context, "off");
            MiscUtils.sleep(100);
            sendVCIPower(context, "on");
        }
    }

    /**
     * As rebootVCI, with the reboot mode that TtyLegacyVCIChannel found working.
     */
    public static void rebootVCIAutoDetect(Context context, boolean supportReboot) {
        rebootVCI(context, supportReboot);
    }

    /**
     * Restarts the VCI with the stored reboot mode, leaving it clean for the next session.
     */
    public static void resetVCIAutoDetect(Context context, boolean supportReboot) {
        rebootVCI(context, supportReboot);
    }

    private static void setVCIPower(Context context, boolean on) {
        if (isVCIIntegrated(context)) {
            sendVCIPower(context, on ? "on" : "off");
        }
    }

    private static void sendVCIPower(Context context, String to) {
        Intent intent = new Intent(ACTION_VCI_POWER);
        intent.putExtra("to", to);
        context.sendBroadcast(intent);
    }
}
