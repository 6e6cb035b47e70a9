/*
 * Builds the string paths of the diagnostic log folders from a chosen storage root, without
 * creating any folder. getAppLogDir(String) is the shared joiner that appends Diagnosis/AppLogs.
 * The Context and external-storage variants pick the root and pass it to that joiner. getLogPath
 * picks its root by API level and builds Diagnosis/Logs on its own.
 */
package com.draronex.diagnostic.fs;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;

import java.io.File;

public final class AppLogFileManager {
    public static final String APP_LOG_DIR = "AppLogs";

    public static String getAppLogDir(String basePath) {
        String logDir;
        // The trailing-slash check keeps a single separator, so "/sdcard/" and "/sdcard" both give
        // "/sdcard/Diagnosis/AppLogs".
        if (basePath.endsWith("/"))
            logDir = basePath + "Diagnosis" + "/" + APP_LOG_DIR;
        else
            logDir = basePath + "/" + "Diagnosis" + "/" + APP_LOG_DIR;

        return logDir;
    }

    /**
     * 取Logs目录：API 23以下用外部存储根目录，否则用应用外部文件目录
     *
     * @return Logs目录
     */
    public static String getLogPath() {
        String logDir = null;
        // Below API 23 the shared storage root is used. From 23 on, the app external files
        // directory from ContextHolder is used, and string concatenation turns that File into its
        // path.
        if (Build.VERSION.SDK_INT < 23)
            logDir = Environment.getExternalStorageDirectory().getPath() + File.separator + "Diagnosis" + File.separator + "Logs";
        else {
            logDir = ContextHolder.getContext().getExternalFilesDir(null) + File.separator + "Diagnosis" + File.separator + "Logs";
        }

        return logDir;
    }

    /**
     * 取日志文件夹住址
     *
     * @param context Application上下文即可
     * @return 错误日志文件夹
     */
    public static String getAppLogDir(Context context) {
        String basePath;
        // Shared storage is chosen when it is mounted or is not removable. Otherwise the
        // app-specific external files directory is used.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            basePath = Environment.getExternalStorageDirectory().getPath();
        } else {
            basePath = context.getExternalFilesDir(null).getPath();
        }

        return getAppLogDir(basePath);
    }

    public static String getAppLogDirFromExternalStorage() {
        String basePath = Environment.getExternalStorageDirectory().getPath();
        return getAppLogDir(basePath);
    }

    /**
     * 从外部存储取路径
     *
     * @param context
     *            Application上下文即可
     * @return 错误日志文件夹
     */
    public static String getAppLogDirFromExternalStorage(Context context) {
        String basePath = Environment.getExternalStorageDirectory().getPath();
        // Devices that DeviceCompat reports as WildSerials swap the shared root for the
        // app-specific external files directory.
        if (DeviceCompat.getDeviceSerials(context) == DeviceCompat.DeviceSerials.WildSerials) {
            basePath = context.getExternalFilesDir(null).getAbsolutePath();
        }
        return getAppLogDir(basePath);
    }
}
