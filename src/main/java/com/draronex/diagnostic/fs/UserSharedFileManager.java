/*
 * Builds the path of the UserData folder under the Diagnosis folder, choosing between the shared
 * external storage root and the app's own external files directory. makeSureUserDataDir and
 * clearUserDataDir resolve that path again on each call through getUserDataDir(Context), then
 * create or delete the folder through FileUtils.
 */
package com.draronex.diagnostic.fs;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.io.FileUtils;

/**
 * 用户共享文件管理类
 */

public class UserSharedFileManager {
    //用户数据目录
    public static final String USER_DATA_DIR = "UserData";
    public static String getUserDataDir(String extPathRoot){
        // Example: "/sdcard/" and "/sdcard" both give "/sdcard/Diagnosis/UserData"; the check
        // keeps the slash from being doubled.
        if(extPathRoot.endsWith("/"))
            return extPathRoot + Utils.GLOBAL_DIR_NAME + "/" + USER_DATA_DIR;
        else
            return extPathRoot + "/" +Utils.GLOBAL_DIR_NAME + "/" + USER_DATA_DIR;
    }
    public static String getUserDataDir(Context context){
        DeviceCompat.DeviceType type = DeviceCompat.getDeviceType(context);
        String extDevPath = null;

        // The shared root is taken only on non-Wild devices whose storage is mounted or not
        // removable and whose root path is non-empty; otherwise extDevPath stays null for the
        // fallback below.
        if(type != DeviceCompat.DeviceType.Wild && ("mounted".equals(Environment.getExternalStorageState())||
                (!Environment.isExternalStorageRemovable())) && (Environment.getExternalStorageDirectory()) != null
                && !TextUtils.isEmpty(Environment.getExternalStorageDirectory().getPath()))
            extDevPath = Environment.getExternalStorageDirectory().getPath();
        //若不满足大卡模式的条件，则选择小卡模式
        if (((type == DeviceCompat.DeviceType.Wild) || TextUtils.isEmpty(extDevPath)))
            extDevPath =  Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? context.getExternalFilesDir("").getPath() : context.getExternalFilesDir("").getAbsoluteFile().getPath();
        return getUserDataDir(extDevPath);
    }

    public static String makeSureUserDataDir(Context context){
        return FileUtils.createDir(getUserDataDir(context));
    }

    public static void clearUserDataDir(Context context){
        FileUtils.deleteDirectory(getUserDataDir(context));
    }
}
