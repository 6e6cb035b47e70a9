/*
 * Locates versioned UI package folders for a device model under Diagnosis/ui/<MODEL>. getUIDir
 * builds that base from a root and the model returned by Utils.getDeviceModel; the root is
 * internal files, shared storage or the app external directory depending on the variant. The
 * lookup methods list its subfolders in three ways. getNewestUIDir takes the one with the largest
 * numeric name, getUIPackageDirByVersionCode takes the one named exactly after a version code, and
 * getAllUIPackageDir returns every subfolder. Each lookup returns null when the base folder is
 * missing or nothing matches.
 */
package com.draronex.diagnostic.fs;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.MiscUtils;

import java.io.File;
import java.io.FileFilter;

public final class UIPackageFileManager {
    public static final String UI_DIR = "ui";
    public static final String UI_MANIFEST_NAME = "manifest.json";

    public static String getUIDir(String basePath, String model) {
        String uiDir;
        // The model is upper-cased, so "x5" under root "/r" gives "/r/Diagnosis/ui/X5".
        if (basePath.endsWith("/"))
            uiDir = basePath + "Diagnosis" + "/" + UI_DIR + "/" + model.toUpperCase();
        else
            uiDir = basePath + "/" + "Diagnosis" + "/" + UI_DIR + "/" + model.toUpperCase();

        return uiDir;
    }

    public static String getUIDir(Context context) {
        String model = Utils.getDeviceModel(context);

        String basePath;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            basePath = context.getFilesDir().getPath();
        } else {
            basePath = context.getFilesDir().getAbsoluteFile().getPath();
        }

        return getUIDir(basePath, model);
    }

    public static String getUIDirFromExternalStorage(Context context) {
        String model = Utils.getDeviceModel(context);

        String basePath = Environment.getExternalStorageDirectory().getPath();
        if (DeviceCompat.getDeviceSerials(context) == DeviceCompat.DeviceSerials.WildSerials) {
            basePath = context.getExternalFilesDir(null).getAbsolutePath();
        }

        return getUIDir(basePath, model);
    }

    public static String getUIDirFromAppExternalStorage(Context context){
        String model =  Utils.getDeviceModel(context);
        // There is no WildSerials check, so the app external files directory is used for every
        // device.
        String basePath = context.getExternalFilesDir(null).getAbsolutePath();
        return getUIDir(basePath, model);
    }

    public static String getNewestUIDir(String uiDir) {
        File file = new File(uiDir);
        if (!file.exists()) {
            return null;
        }

        // Keeps the folders whose names MiscUtils.isNumeric accepts and skips regular files.
        File[] files = file.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.isFile()) {
                    return false;
                }

                return MiscUtils.isNumeric(pathname.getName());
            }
        });

        if (files == null || files.length == 0) {
            return null;
        }

        // A linear scan starting from the first entry keeps the largest parsed number. For folders
        // "3", "12" and "7" the result is the path of "12": the comparison is numeric, so "12"
        // beats "7" even though it sorts lower as text.
        String path = files[0].getPath();
        int version = Integer.parseInt(files[0].getName());
        for (int i = 1; i < files.length; i++) {
            if (!MiscUtils.isNumeric(files[i].getName())) {
                continue;
            }
            if (version < Integer.parseInt(files[i].getName())) {
                path = files[i].getPath();
                version = Integer.parseInt(files[i].getName());
            }
        }

        return path;
    }

    public static String getNewestUIDir(Context context) {
        String uiPath = getUIDir(context);
        return getNewestUIDir(uiPath);
    }

    public static String getNewestUIDirFromExternalStorage(String deviceModel) {
        // Uses the shared storage root without the WildSerials swap done in the Context overload
        // below.
        String uiPath = getUIDir(Environment.getExternalStorageDirectory().getPath(), deviceModel);
        return getNewestUIDir(uiPath);
    }

    public static String getNewestUIDirFromExternalStorage(Context context) {
        String basePath = Environment.getExternalStorageDirectory().getPath();
        if (DeviceCompat.getDeviceSerials(context) == DeviceCompat.DeviceSerials.WildSerials) {
            basePath = context.getExternalFilesDir(null).getAbsolutePath();
        }
        String deviceModel = Utils.getDeviceModel(context);
        String uiPath = getUIDir(basePath, deviceModel);

        return getNewestUIDir(uiPath);
    }

    public static String getUIPackageDirByVersionCode(String uiDir, final int versionCode) {
        File file = new File(uiDir);
        if (!file.exists()) {
            return null;
        }

        File[] files = file.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.isFile()) {
                    return false;
                }

                // Matches the directory name exactly, so versionCode 2 does not match "12" or
                // "102".
                return pathname.getName().equals(String.valueOf(versionCode));
            }
        });

        if (files == null || files.length == 0) {
            return null;
        }

        // Only one folder can carry the exact name, so the first entry is the result.
        return files[0].getPath();
    }

    public static File[] getAllUIPackageDir(String uiDir) {
        File file = new File(uiDir);
        if (!file.exists()) {
            return null;
        }

        // Accepts every entry that is not a regular file, whether its name is numeric or not.
        File[] files = file.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return !pathname.isFile();
            }
        });

        // An empty folder gives null, not an empty array, so callers must check for null.
        if (files == null || files.length == 0) {
            return null;
        }

        return files;
    }
}
