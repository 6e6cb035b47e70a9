/*
 * Resolves the paths of profile and configuration JSON files. Profile paths use Diagnosis/profile
 * under the internal files directory or a shared-storage root, and create nothing.
 * getConfigAbsoluteFilePath, which every named config getter calls, puts profile directly under
 * the internal files directory with no Diagnosis level. It creates that folder before returning
 * the file path.
 */
package com.draronex.diagnostic.fs;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.draronex.diagnostic.fwcom.DeviceCompat;

import java.io.File;

public final class ProfileFileManager {
    public static final String PROFILE_DIR = "profile";
    public static final String PROFILE_FILE_NAME = "profile.json";
    private static final String PROFILE_ADAS_FILE = "adas.json";
    private static final String PROFILE_AREA_ALLOW_INFO_FILE = "areaallowinfo.json";//市场地区配置文件
    private static final String PROFILE_THIRD_ACTIVE_FILE = "thirdactivate.json";//第三方激活配置文件

    public static final String PROFILE_VIC_HOT_UPDATE_FILE = "hotvci.json";
    public static final String PROFILE_DECOUPLING_UPDATE_FILE = "decoupling.json";
    public static final String PROFILE_CLIENT_CONFIG_FILE = "client.json";
    public static final String PROFILE_CONFIGURATION_NAME = "surface.json";
    /**
     * 取配置路径fullpath，这里不检查目录存在或创建目录
     *
     * @param basePath 基础路径
     * @return profile目录
     */
    public static String getProfileDir(String basePath) {
        String profileDir;
        // "/r/" and "/r" both give "/r/Diagnosis/profile".
        if (basePath.endsWith("/")) {
            profileDir = basePath + "Diagnosis" + "/" + PROFILE_DIR;
        } else {
            profileDir = basePath + "/" + "Diagnosis" + "/" + PROFILE_DIR;
        }

        return profileDir;
    }

    /**
     * @return 内置存储区profile目录
     */
    public static String getProfileDir(Context context) {
        String basePath;
        // Both branches name the internal files directory. From Android N its path is used
        // directly; before it, the path of its absolute form is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            basePath = context.getFilesDir().getPath();
        } else {
            basePath = context.getFilesDir().getAbsoluteFile().getPath();
        }
        return getProfileDir(basePath);
    }


    public static String getProfileCONFIGURATION(Context context) {
        String basePath;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            basePath = context.getFilesDir().getPath();
        } else {
            basePath = context.getFilesDir().getAbsoluteFile().getPath();
        }
        // Gives <files>/Diagnosis/profile/surface.json and creates nothing.
        return getProfileDir(basePath)+"/"+PROFILE_CONFIGURATION_NAME;
    }
    /**
     * 取配置路径
     *
     * @param basePath 基础路径
     * @return profile文件路径
     */
    public static String getProfileFile(String basePath) {
        return getProfileDir(basePath) + "/" + PROFILE_FILE_NAME;

    }

    /**
     * 这里不检查文件存在或创建文件
     *
     * @return internal Profile路径
     */
    public static String getProfileFile(Context context) {
        String profileRoot = getProfileDir(context);
        return profileRoot + "/" + PROFILE_FILE_NAME;
    }

    public static String getProfileFileFromExternalStorage() {
        // There is no WildSerials check here, unlike the Context overload below, so the shared
        // storage root is used as is.
        String exportRoot = Environment.getExternalStorageDirectory().getPath();
        return getProfileFile(exportRoot);
    }

    /**
     * 这里不创建
     *
     * @param context Application上下文即可
     * @return 外部存储profile文件路径
     */
    public static String getProfileFileFromExternalStorage(Context context) {
        String basePath = Environment.getExternalStorageDirectory().getPath();
        // WildSerials devices switch to the app external files directory.
        if (DeviceCompat.getDeviceSerials(context) == DeviceCompat.DeviceSerials.WildSerials) {
            basePath = context.getExternalFilesDir(null).getAbsolutePath();
        }
        return getProfileFile(basePath);
    }

    public static String getAdasAbsoluteFile(Context context) {
        return getConfigAbsoluteFilePath(context, PROFILE_ADAS_FILE);
    }

    public static String getAreaAllowInfoAbsoluteFile(Context context) {
        return getConfigAbsoluteFilePath(context, PROFILE_AREA_ALLOW_INFO_FILE);
    }

    public static String getThirdActivateAbsoluteFile(Context context) {
        return getConfigAbsoluteFilePath(context, PROFILE_THIRD_ACTIVE_FILE);
    }

    public static String getVCIHotUpdateConfigAbsoluteFile(Context context) {
        return getConfigAbsoluteFilePath(context, PROFILE_VIC_HOT_UPDATE_FILE);
    }

    public static String getDecouplingConfigAbsoluteFile(Context context) {
        return getConfigAbsoluteFilePath(context, PROFILE_DECOUPLING_UPDATE_FILE);
    }

    public static String getClientConfigFile(Context context) {
        return getConfigAbsoluteFilePath(context, PROFILE_CLIENT_CONFIG_FILE);
    }

    /**
     * For example, fileName adas.json gives <files>/profile/adas.json. That folder differs from
     * getProfileDir(context), which adds a Diagnosis level.
     */
    public static String getConfigAbsoluteFilePath(Context context, String fileName){
        String basePath;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            basePath = context.getFilesDir().getPath();
        } else {
            basePath = context.getFilesDir().getAbsoluteFile().getPath();
        }

        String configPath = basePath + File.separator + PROFILE_DIR;
        File configFile = new File(configPath);
        // When the path is not an existing directory, mkdirs creates every missing level. Its
        // result is ignored, so the returned path may point into a folder that was not created.
        if (!configFile.isDirectory() || !configFile.exists()) {
            configFile.mkdirs();
        }

        configPath = configPath + File.separator + fileName;
        return  configPath;
    }
}
