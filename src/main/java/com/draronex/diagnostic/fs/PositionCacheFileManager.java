/*
 * Resolves the path of the cached location file, location.txt. getLocationDir(String) only
 * guarantees a trailing slash. The Context variants choose either the internal files directory
 * with no Diagnosis folder, or the shared or app external root plus /Diagnosis.
 */
package com.draronex.diagnostic.fs;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.draronex.diagnostic.fwcom.DeviceCompat;

public class PositionCacheFileManager {
    public static final String FILE_NAME = "location.txt";
    public static String getLocationDir(String cacheDir) {
        // A slash is added only when it is missing, so passing an already resolved folder again is
        // harmless: "/a/" stays "/a/". getLocationCacheFile relies on this when it re-passes a
        // resolved folder.
        if(cacheDir.endsWith("/")){
            return cacheDir;
        }
        return cacheDir+"/";
    }

    public static String getLocationDir(Context context) {
        String basePath;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            basePath = context.getFilesDir().getPath();
        } else {
            basePath = context.getFilesDir().getAbsoluteFile().getPath();
        }
        return getLocationDir(basePath);
    }

    public static String getExternalStorageLocationDir(Context context) {
        String basePath = Environment.getExternalStorageDirectory().getPath();
        if (DeviceCompat.getDeviceSerials(context) == DeviceCompat.DeviceSerials.WildSerials) {
            basePath = context.getExternalFilesDir(null).getAbsolutePath();
        }
        // A root of "/r" gives "/r/Diagnosis/", so the cache file becomes
        // "/r/Diagnosis/location.txt".
        return getLocationDir(basePath + "/Diagnosis");
    }

    public static String getLocationCacheFile(String basePath) {
        return getLocationDir(basePath) + FILE_NAME;
    }

    public static String getLocationCacheFile(Context context) {
        return getLocationCacheFile(getLocationDir(context));
    }

    public static String getLocationCacheFileFromExternal(Context context) {
        return getLocationCacheFile(getExternalStorageLocationDir(context));
    }
}
