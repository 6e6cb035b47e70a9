/*
 * Answers static questions about the running device and app: a multi-line version and hardware
 * summary, where the debug folder lives and whether a marker file is in it, whether /proc/cpuinfo
 * mentions PX30, and whether the package name, model string or SDK level matches fixed values.
 * Package checks use the context from ContextHolder, and model checks go through DeviceCompat. The
 * only shared state is the pair of static fields that cache the cpuinfo scan.
 */
package com.draronex.diagnostic.fwcom.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * 设备信息获取类
 */

public class DeviceUtil {

    /**
     * Builds the summary from this app's PackageInfo and Build constants, with one "key:value"
     * pair per line; returns an empty string if the package manager cannot find the app's own
     * package.
     */
    public static String getDeviceInfo() {
        PackageManager pm = ContextHolder.getContext().getPackageManager();
        StringBuilder sb = new StringBuilder();

        try {
            PackageInfo packageInfo = pm.getPackageInfo(ContextHolder.getContext().getPackageName(),
                    PackageManager.GET_ACTIVITIES);

            // The result starts "App VersionName:<name>\nVersionCode:<code>\nOS
            // Version:<release>_<sdk>" and ends with the CPU ABI, with no trailing newline.
            sb.append("App VersionName:" + packageInfo.versionName + "\n" + "VersionCode:" + packageInfo.versionCode + "\n" + "OS Version:" + Build.VERSION.RELEASE + "_" + Build.VERSION.SDK_INT + "\n" + "Vendor:" + Build.MANUFACTURER + "\n" + "Model:" + Build.MODEL + "\n" + "CPU ABI:" + Build.CPU_ABI);

            return sb.toString();

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * True when a file named vci9527.txt exists in the folder chosen by getDebugDir(Context).
     */
    public static boolean isNoHotVciDebug(Context context) {
        return FileUtils.fileExists(getDebugDir(context) + "/vci9527.txt");
    }

    public static String getDebugDir(Context context) {
        // Uses the app's internal files directory only when external storage is both not mounted
        // and removable; otherwise it uses the external storage root. The SDK check only chooses
        // between two ways of getting the path of the same files directory.
        final String cachePath = !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && Environment.isExternalStorageRemovable() ?
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? context.getFilesDir().getPath() :
                        context.getFilesDir().getAbsoluteFile().getPath()) : Environment.getExternalStorageDirectory().getAbsolutePath();
        return getDebugDir(cachePath);
    }

    /**
     * Adds a slash only when the path lacks a trailing one, so "/sdcard/" and "/sdcard" both give
     * "/sdcard/Diagnosis/debug".
     */
    public static String getDebugDir(String path) {
        if (path.endsWith("/")) {
            return path + "Diagnosis/debug";
        } else {
            return path + "/Diagnosis/debug";
        }
    }

    public static boolean isH6DPhone() {
        return ContextHolder.getContext().getPackageName().equals("com.ralmezo.H6DPHONE");
    }

    public static boolean isH6ProMaster() {
        return ContextHolder.getContext().getPackageName().equals("com.ralmezo.H6PROMaster");
    }

    /**
     * True for exactly the four package names listed; the match is exact and case-sensitive.
     */
    public static boolean isMobilePhoneProducts() {
        String packname = ContextHolder.getContext().getPackageName();
        if (packname.equals("com.ralmezo.Anyscan") || packname.equals("com.ralmezo.ASD60") || packname.equals("com.ralmezo.H6DPHONE") || packname.equals("com.ralmezo.QC01")) {
            return true;
        }
        return false;
    }

    /**
     * Reads /proc/cpuinfo line by line and looks for the substring "PX30". After a full scan with
     * no match, isReadPX30 is set and later calls return the cached px30 without reading the file.
     * A read error returns false and caches nothing.
     */
    public static boolean isPX30() {
        if (isReadPX30) {
            return px30;
        }

        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        try {
            fileReader = new FileReader("/proc/cpuinfo");
            bufferedReader = new BufferedReader(fileReader);
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                if (line.contains("PX30")) {
                    px30 = true;
                    return true;
                }
            }
            isReadPX30 = true;
            return false;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }
    /**
     * Cached scan result; it is returned only once isReadPX30 is set.
     */
    private static boolean px30 = false;
    private static boolean isReadPX30 = false;

    public static boolean isAnyScan() {
        return ContextHolder.getContext().getPackageName().equals("com.ralmezo.Anyscan");
    }

    /**
     * Logs the package name at error level on every call before comparing it.
     */
    public static boolean isKT800DLITE() {
        Log.e("Configurations", "PackageName:" + AppUtils.getPackageName(ContextHolder.getContext()));
        return AppUtils.getPackageName(ContextHolder.getContext()).equals("com.ralmezo.KT800DLITE");
    }

    /**
     * A null or empty model returns false before any comparison; otherwise it matches either name,
     * ignoring case.
     */
    public static boolean isTDS900() {
        String model = DeviceCompat.getModel(ContextHolder.getContext());
        if (TextUtils.isEmpty(model)) {
            return false;
        }
        return model.equalsIgnoreCase("TDS900 PRO") || model.equalsIgnoreCase("TDS900");
    }

    /**
     * Exact model match, ignoring case.
     */
    public static boolean isD9HD() {
        return DeviceCompat.getModel(ContextHolder.getContext()).equalsIgnoreCase("D9HD");
    }

    public static boolean isIP819TP() {
        return DeviceCompat.getModel(ContextHolder.getContext()).equalsIgnoreCase("IP819TP");
    }

    public static boolean isECUFLASH() {
        return  "com.peldatix.ECUFLASH".equals(AppUtils.getPackageName(ContextHolder.getContext()));
    }

    /**
     * True only at API level 29, not for later levels.
     */
    public static boolean isAndroid10(){
        return Build.VERSION.SDK_INT == 29;
    }
    public static boolean isAndroidBelow6(){
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }
}
