/*
 * Keeps one text record per VIN in the external VIN scan-path directory, in a file named after the
 * VIN with ".dat" added, written and read as UTF-8.
 */
package com.draronex.appcore.common;

import android.content.Context;
import android.text.TextUtils;

import com.draronex.diagnostic.fs.VINDatabaseFileManager;
import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.File;

public class VinScanPathManager {

    public static void storeVinScanPathData(Context context, String vin, String scanPath){
        // An empty VIN or empty path stores nothing, so any existing file for that VIN stays as it
        // was.
        if (TextUtils.isEmpty(vin)||TextUtils.isEmpty(scanPath))
            return;
        String oldVinScanPath = getPathOf(context,vin);
        FileUtils.writeFile(oldVinScanPath, scanPath, false,"UTF-8");
    }

    public static String readVinScanPathData(Context context, String vin){
        // An empty VIN returns "" without touching the disk.
        if (TextUtils.isEmpty(vin))
            return "";
        String pathOfVinScanData = getPathOf(context,vin);
        File file = new File(pathOfVinScanData);
        return FileUtils.readAllText(file,"UTF-8");
    }

    public static String getPathOf(Context context, String vin){
        // The VIN is used as the file name unchanged; VIN "ABC" maps to "<dir>/ABC.dat".
        return VINDatabaseFileManager.getExternalStorageVinScanPathDir(context) + "/" + vin + ".dat";
    }
}
