/*
 * Resolves the folders for recorded data streams (cds_records) and exported CSV files
 * (csv_records), each under a Diagnosis folder of a chosen root. The two String overloads join a
 * root with the subfolder name. The Context and external-storage methods choose that root first
 * and then call those overloads. Only path strings are produced; no folder is created.
 */
package com.draronex.diagnostic.fs;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.draronex.diagnostic.fwcom.DeviceCompat;

/**
 * get csv / record file
 * 所有存储地址结构在开发与测试正常以后都不要动，如有动作哪一天一定要记录在这里
 */
public class DataStreamRecordFileManager {
    public static final String DATA_STREAM_RECORD_DIR = "cds_records";//记录数据流

    public static final String DATA_STREAM_EXPORT_DIR = "csv_records";//导出csv文件

    public static String getDataStreamRecordDir(String basePath) {
        String exportDir;
        // The trailing-slash check keeps a single separator, so "/x/" and "/x" both yield
        // "/x/Diagnosis/cds_records".
        if (basePath.endsWith("/"))
            exportDir = basePath + "Diagnosis" + "/" + DATA_STREAM_RECORD_DIR;
        else
            exportDir = basePath + "/" + "Diagnosis" + "/" + DATA_STREAM_RECORD_DIR;

        return exportDir;
    }

    public static String getDataStreamExportDir(String basePath) {
        String exportDir;
        if (basePath.endsWith("/"))
            exportDir = basePath + "Diagnosis" + "/" + DATA_STREAM_EXPORT_DIR;
        else
            exportDir = basePath + "/" + "Diagnosis" + "/" + DATA_STREAM_EXPORT_DIR;

        return exportDir;
    }

    public static String getDataStreamRecordDir(Context context) {
        String basePath;
        // The root is chosen in this order: the fixed /diagnose/Draronex root when
        // Utils.isSecurePartitionValid() is true, then the app external files directory when
        // shared storage is mounted or not removable, and otherwise the internal files directory.
        if (Utils.isSecurePartitionValid()) {
            basePath = "/diagnose/Draronex";
        } else {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
                basePath = context.getExternalFilesDir(null).getPath();
            } else {
                // Both branches name the internal files directory. From Android N the plain path
                // is used; before it, the path of the absolute file is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    basePath = context.getFilesDir().getPath();
                } else {
                    basePath = context.getFilesDir().getAbsoluteFile().getPath();
                }
            }
        }

        return getDataStreamRecordDir(basePath);
    }

    /**
     * 从外部存储取路径
     *
     * @param context
     *            Application上下文即可
     * @return 数据流记录文件夹
     */
    public static String getExternalStorageDataStreamRecordDir(Context context) {
        String basePath = Environment.getExternalStorageDirectory().getPath();
        // WildSerials devices swap the shared root for the app external files directory. The
        // export variant below makes the same swap.
        if (DeviceCompat.getDeviceSerials(context) == DeviceCompat.DeviceSerials.WildSerials) {
            basePath = context.getExternalFilesDir(null).getAbsolutePath();
        }
        return getDataStreamRecordDir(basePath);
    }

    /**
     * 取 getExternalStorageDataStreamExportDir外部存储路径
     * @param context Application上下文即可
     * @return csv导出文件夹
     */
    public static String getExternalStorageDataStreamExportDir(Context context) {
        String basePath = Environment.getExternalStorageDirectory().getPath();
        if (DeviceCompat.getDeviceSerials(context) == DeviceCompat.DeviceSerials.WildSerials) {
            basePath = context.getExternalFilesDir(null).getAbsolutePath();
        }

        return getDataStreamExportDir(basePath);
    }
}
