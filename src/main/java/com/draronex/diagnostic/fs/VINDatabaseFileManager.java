/*
 * Builds the paths of the vindb and vinscan folders under the Diagnosis folder. The Context
 * overloads prefer the secure partition when Utils.isSecurePartitionValid passes, and otherwise
 * fall back to an app files directory. The ExternalStorage variants skip the partition check. They
 * pick between the shared storage root and the app's external files directory according to the
 * device serials.
 */
package com.draronex.diagnostic.fs;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.draronex.diagnostic.fwcom.DeviceCompat;

public class VINDatabaseFileManager {
    public static final String VIN_SCAN_PATH_DIR = "vinscan";
    public static final String DATABASE_DIR = "vindb";

    /**
     * Example: root "/diagnose/Draronex" gives "/diagnose/Draronex/Diagnosis/vindb"; a trailing slash on
     * the root is not doubled.
     */
    public static String getDatabaseDir(String extPathRoot){
        if(extPathRoot.endsWith("/"))
            return extPathRoot + Utils.GLOBAL_DIR_NAME + "/" + DATABASE_DIR;
        else
            return extPathRoot + "/" +Utils.GLOBAL_DIR_NAME + "/" + DATABASE_DIR;
    }

    /**
     * Uses the same joining rule as getDatabaseDir: "/sdcard" and "/sdcard/" both give
     * "/sdcard/Diagnosis/vinscan".
     */
    public static String getVinScanPathDir(String extPathRoot){
        if(extPathRoot.endsWith("/"))
            return extPathRoot + Utils.GLOBAL_DIR_NAME + "/" + VIN_SCAN_PATH_DIR ;
        else
            return extPathRoot +  "/" + Utils.GLOBAL_DIR_NAME +  "/" +  VIN_SCAN_PATH_DIR ;
    }

    /**
     * Checking the secure partition can create /diagnose/Draronex and its marker file as a side
     * effect. Otherwise the path is under the app's internal files directory.
     */
    public static String getDatabaseDir(Context context){
        if(Utils.isSecurePartitionValid())
            return getDatabaseDir(Utils.SECURE_PARTITION_DIR);
        else
            return getDatabaseDir(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? context.getFilesDir().getPath() : context.getFilesDir().getAbsoluteFile().getPath());
    }

    public static String getExternalStorageDatabaseDir(Context context){
        String tempRoot = Environment.getExternalStorageDirectory().getPath();
        // On WildSerials devices the app-specific external files directory is the root; on others
        // it is the shared storage root, so "/sdcard" gives "/sdcard/Diagnosis/vindb".
        return getDatabaseDir(DeviceCompat.getDeviceSerials(context) == DeviceCompat.DeviceSerials.WildSerials
                ? context.getExternalFilesDir(null).getAbsolutePath() : tempRoot);
    }

    //根据外部存储的状态(小卡模式和大卡模式)获取VIN扫描文件目录
    public static String getVinScanPathDir(Context context){
        if(Utils.isSecurePartitionValid())
            return getVinScanPathDir(Utils.SECURE_PARTITION_DIR);
        // Unlike the database path, the scan folder falls back to the app's external files
        // directory when storage is mounted or not removable. It uses the internal files directory
        // only otherwise.
        String vehPath = ((("mounted".equals(Environment.getExternalStorageState()))
                || !Environment.isExternalStorageRemovable())) ?
                context.getExternalFilesDir(null).getPath() :
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? context.getFilesDir().getPath() : context.getFilesDir().getAbsoluteFile().getPath();
        return getVinScanPathDir(vehPath);
    }
    public static String getExternalStorageVinScanPathDir(Context context){
        String tempRoot = Environment.getExternalStorageDirectory().getPath();
        // Same root choice as getExternalStorageDatabaseDir, with vinscan as the last segment.
        return getVinScanPathDir(DeviceCompat.getDeviceSerials(context) == DeviceCompat.DeviceSerials.WildSerials
                ? context.getExternalFilesDir(null).getAbsolutePath() : tempRoot);
    }
}
