/*
 * Builds the path of the vdb folder under the Diagnosis folder with the same root rules as the VIN
 * database paths. It uses the secure partition when valid and otherwise internal files. For the
 * ExternalStorage variant it chooses between shared storage and app external files by device
 * serials.
 */
package com.draronex.diagnostic.fs;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.draronex.diagnostic.fwcom.DeviceCompat;

public class VehicleDatabaseFileManager {

    public static final String DATABASE_DIR = "vdb";

    public static String getDatabaseDir(String extPathRoot){
        if(extPathRoot.endsWith("/"))
            return extPathRoot + Utils.GLOBAL_DIR_NAME + "/" + DATABASE_DIR;
        else
            return extPathRoot + "/" +Utils.GLOBAL_DIR_NAME + "/" + DATABASE_DIR;
    }

    public static String getDatabaseDir(Context context){
        // The validity check may create the partition directory and its marker file before the
        // path is returned.
        if(Utils.isSecurePartitionValid())
            return getDatabaseDir(Utils.SECURE_PARTITION_DIR);
        else
            return getDatabaseDir((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? context.getFilesDir().getPath() : context.getFilesDir().getAbsoluteFile().getPath()));
    }

    public static String getExternalStorageDatabaseDir(Context context){
        String tempRoot = Environment.getExternalStorageDirectory().getPath();
        return getDatabaseDir(DeviceCompat.getDeviceSerials(context) == DeviceCompat.DeviceSerials.WildSerials
                ? context.getExternalFilesDir(null).getAbsolutePath() : tempRoot);
    }
}
