/*
 * Reads device properties from Settings.System entries. A missing model falls back to Build.MODEL,
 * and other missing text values fall back to an empty string. An integer flag counts as set only
 * when its stored value is above zero. isCharactersContains reads through ContextHolder rather
 * than a Context argument, and isVCIIntegrated looks for the substring VCI in the characters
 * value.
 */
package com.draronex.diagnostic.fwcom;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

public final class Device {

    public static String getModel(Context context){
        String model = Settings.System.getString(context.getContentResolver(), "draronex_devicetype");
        model = TextUtils.isEmpty(model) ? Build.MODEL : model;
        return model;
    }

    public static String getSerialNo(Context context){
        String serialno = Settings.System.getString(context.getContentResolver(), "draronex_serialno");
        serialno = TextUtils.isEmpty(serialno) ? "" : serialno;
        return serialno;
    }

    public static boolean setSerialNo(Context context, String serialno){
        return false;
    }

    public static boolean isActivated(Context context){
        int val = 0;
        try {
            // getInt throws SettingNotFoundException when the entry is absent, and the catch
            // leaves val at 0, so a missing entry reads as false. A stored negative value also
            // gives false.
            val = Settings.System.getInt(context.getContentResolver(), "draronex_isactivated");
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return val > 0;
    }

    public static boolean isLocked(Context context){
        int val = 0;
        try {
            val = Settings.System.getInt(context.getContentResolver(), "draronex_islocked");
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return val > 0;
    }

    public static boolean isProtected(Context context){
        int val = 0;
        try {
            val = Settings.System.getInt(context.getContentResolver(), "draronex_isprotected");
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return val > 0;
    }

    public static boolean isSecureDiagnosticPackageSupported(){
        return true;
    }

    /**
     * An empty argument returns true even when nothing is stored, since every string contains "".
     * A null argument throws NullPointerException.
     */
    public static boolean isCharactersContains(String c){
        String val = Settings.System.getString(ContextHolder.getContext().getContentResolver(), "draronex_characters");
        val = TextUtils.isEmpty(val) ? "" : val;
        return val.contains(c);
    }

    public static String getCharacters(Context context){
        String val = Settings.System.getString(context.getContentResolver(), "draronex_characters");
        val = TextUtils.isEmpty(val) ? "" : val;
        return val;
    }

    public static boolean isVCIIntegrated(Context context){
        String val = getCharacters(context);
        if (TextUtils.isEmpty(val)){
            return false;
        }
        // The match is case-sensitive and can fall anywhere in the value, so "XVCI2" counts but
        // "vci" does not.
        return val.indexOf("VCI") > -1;
    }

    public static final String ECUFLASHDEVICEID = "UFK5UUzyyBAIf+gRk5W0OA==";

    public static String getDeviceID(Context ctx){
        // When the app's package name equals this one value, the fixed constant is returned and
        // the stored device id is never read.
        if ("com.peldatix.ECUFLASH".equals(AppUtils.getPackageName(ctx))){
            return ECUFLASHDEVICEID;
        }
        String val = Settings.System.getString(ctx.getContentResolver(), "draronex_deviceid");
        val = TextUtils.isEmpty(val) ? "" : val;
        return val;
    }

    public static boolean setDeviceID(Context context, String deviceID){
        return false;
    }
}
