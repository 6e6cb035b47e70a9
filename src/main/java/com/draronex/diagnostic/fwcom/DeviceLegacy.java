/*
 * Reads and writes device identity and state for a diagnostic app, combining Android system
 * settings, a system property and a legacy shared preferences file. For the serial number and
 * device ID, a non-empty system setting wins and the preferences file is the fallback. The
 * matching setters write only to the preferences file, and only when the setting is empty.
 * Activation, lock and protection flags come from integer system settings, where a missing setting
 * counts as off. Feature checks search the characters property for marker substrings, and
 * clearLegacyAppData removes old data from the app's files directory.
 */
package com.draronex.diagnostic.fwcom;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.File;
import java.io.IOException;

public class DeviceLegacy {

    /**
     * Static accessors for the preferences file NAME, opened in private mode (0) on each call; the
     * getters return an empty string when a key is absent.
     */
    public static class LegacyXmlInfo {
        /**
         * Name of the preferences file used by every accessor below; values stored under another
         * name would not be found.
         */
        final static String NAME = "Cocos2dxPrefsFile";

        public static String getClientID(Context act) {
            SharedPreferences mysps = act
                    .getSharedPreferences(NAME, 0);
            String value = "";
            if (mysps.contains("ClientID")) {
                value = mysps.getString("ClientID", "");
            }
            return value;
        }

        /**
         * Stores the client ID that getDeviceID falls back to and isActivated checks first;
         * returns the result of commit.
         */
        public static boolean setClientID(Context act,String clientid) {
            SharedPreferences mysps = act
                    .getSharedPreferences(NAME, 0);
            SharedPreferences.Editor editor = mysps.edit();
            editor.putString("ClientID",clientid);
            editor.apply();
            return editor.commit();
        }

        public static String getSerialNo(Context act) {
            SharedPreferences mysps = act
                    .getSharedPreferences(NAME, 0);
            String value = "";
            if (mysps.contains("SerialNo")) {
                value = mysps.getString("SerialNo", "");
            }
            return value;
        }

        public static boolean setSerialNo(Context act,String serialno) {
            SharedPreferences mysps = act
                    .getSharedPreferences(NAME, 0);
            SharedPreferences.Editor editor = mysps.edit();
            editor.putString("SerialNo",serialno);
            editor.apply();
            return editor.commit();
        }

        /**
         * A device counts as legacy when the file holds a unit key, whatever its value.
         */
        public static boolean isLegacyDevice(Context act) {
            SharedPreferences mysps = act.getSharedPreferences(NAME, 0);
            return (mysps != null && mysps.contains("unit"));
        }
    }

    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * A null or empty setting falls through to the preferences file, so an empty result means
     * neither source holds a serial.
     */
    public static String getSerialNo(Context ctx) {
        String value = Settings.System.getString(ctx.getContentResolver(), "draronex_serialno");
        if (TextUtils.isEmpty(value))
            value = LegacyXmlInfo.getSerialNo(ctx);
        return value;
    }

    public static boolean setSerialNo(Context ctx, String serialno) {
        boolean ret = false;
        // When the system setting already holds a serial, nothing is written and true is returned,
        // since getSerialNo would return the setting anyway.
        if (TextUtils.isEmpty(Settings.System.getString(ctx.getContentResolver(), "draronex_serialno"))) {
            ret = LegacyXmlInfo.setSerialNo(ctx, serialno);
        } else {
            ret = true;
        }
        return ret;
    }

    public static boolean isActivated(Context ctx) {
        boolean b = false;
        // A non-empty client ID in the preferences file counts as activated before the system
        // setting is read.
        String deviceID = LegacyXmlInfo.getClientID(ctx);
        if (!TextUtils.isEmpty(deviceID)) {
            return true;
        }

        int value = 0;
        try {
            // A missing setting throws and leaves value at 0, so the device reads as not
            // activated; any positive number, not just 1, means activated.
            value = Settings.System.getInt(ctx.getContentResolver(), "draronex_isactivated");
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        b = (value > 0);
        return b;
    }

    public static boolean isLocked(Context ctx) {
        boolean b = false;
        int value = 0;
        try {
            // Same pattern as isActivated: a missing or non-positive setting means unlocked.
            value = Settings.System.getInt(ctx.getContentResolver(), "draronex_islocked");
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        b = (value > 0);
        return b;
    }

    public static boolean isProtected(Context ctx) {
        boolean b = false;
        int value = 0;
        try {
            value = Settings.System.getInt(ctx.getContentResolver(), "draronex_isprotected");
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        b = (value > 0);
        return b;
    }

    public static String getCharacters() {
        String value = "";
        value = SystemPropertiesAgent.getString("ro.product.characters", "");
        return value;
    }

    public static boolean isCharactersContains(String flag) {
        String characters = getCharacters();
        return characters.contains(flag);
    }

    public static boolean isVCIIntegrated() {
        String characters = getCharacters();
        if (TextUtils.isEmpty(characters))
            return false;
        // Substring match anywhere, so a value that contains VCI among other markers still counts.
        if (characters.indexOf("VCI") > -1)
            return true;
        else
            return false;
    }

    public static boolean isSecureDiagnosticPackageSupported() {
        String characters = getCharacters();
        if (TextUtils.isEmpty(characters))
            return false;
        // Matches the two characters S+ literally, since indexOf takes a plain string, not a
        // pattern.
        if (characters.indexOf("S+") > -1)
            return true;
        else
            return false;
    }

    /**
     * The system setting takes priority over the preferences file. The fixed ID for
     * com.peldatix.ECUFLASH replaces the value only when the setting is non-empty.
     */
    public static String getDeviceID(Context ctx) {
        String id = Settings.System.getString(ctx.getContentResolver(), "draronex_deviceid");
        // When the setting is empty the package name is never checked, so the preferences value is
        // returned unchanged, even for that package.
        if (TextUtils.isEmpty(id)) {
            id = LegacyXmlInfo.getClientID(ctx);
        } else {
            String packageName = AppUtils.getPackageName(ctx);
            if ("com.peldatix.ECUFLASH".equals(packageName)) {
                id = "UFK5UUzyyBAIf+gRk5W0OA==";
            }
        }
        return id;
    }

    public static boolean setDeviceID(Context ctx, String deviceId) {
        boolean ret = false;
        // Mirrors setSerialNo: a non-empty setting leaves the stored ID untouched and the call
        // reports success.
        if (TextUtils.isEmpty(Settings.System.getString(ctx.getContentResolver(), "draronex_deviceid"))) {
            ret = LegacyXmlInfo.setClientID(ctx,deviceId);
        } else {
            ret = true;
        }
        return ret;
    }

    /**
     * Runs only when files/DRARONEX exists; a VINCode directory on its own is left in place.
     */
    public static void clearLegacyAppData(Context ctx) {
        String apkRoot = ctx.getFilesDir().getAbsolutePath();

        String vinCodeDir = apkRoot + "/VINCode";
        String draronexDirPath = apkRoot + "/DRARONEX";
        File draronexDir = new File(draronexDirPath);
        if (draronexDir.exists()) {
            boolean rtCheck = false;
            Process process = null;
            try {
                // One shell command removes both directories; rtCheck becomes true as soon as exec
                // starts the process, before rm finishes.
                process = Runtime.getRuntime().exec("rm -rf " + vinCodeDir + " " + draronexDirPath);
                rtCheck = true;
                // Waits for rm to exit; an interrupt here resets rtCheck, so the Java fallback
                // runs.
                process.waitFor();
            } catch (IOException e) {
                e.printStackTrace();
                rtCheck = false;
            } catch (InterruptedException e) {
                e.printStackTrace();
                rtCheck = false;
            } finally {
                if (process != null) {
                    process.destroy();
                }
            }

            // Fall back to deleting in Java when the shell removal did not complete
            if (!rtCheck) {

                FileUtils.deleteDirectory(vinCodeDir);
                FileUtils.deleteDirectory(draronexDirPath);
            }

            // These two files are removed whenever DRARONEX existed, whichever removal path ran.
            FileUtils.deleteFile(apkRoot + "/libscan.so");
            FileUtils.deleteFile(apkRoot + "/vsearch.db");

        }
    }
}
