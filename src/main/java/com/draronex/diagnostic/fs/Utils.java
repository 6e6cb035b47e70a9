/*
 * Holds the path constants for the secure partition and the global directory name, and probes
 * whether /diagnose/Draronex can be used. isSecurePartitionValid builds on getSecurePartition,
 * which may create the directory, and may itself create a hidden marker file there. Calling the
 * validity check can therefore change the file system.
 */
package com.draronex.diagnostic.fs;

import android.content.Context;
import android.util.Log;

import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.log.DeviceUtil;

import java.io.File;

public final class Utils {
    //安全分区的根目录
    public static final String SECURE_PARTITION_DIR_ROOT = "/diagnose";
    //安全分区的目录
    public static final String SECURE_PARTITION_DIR = SECURE_PARTITION_DIR_ROOT + "/Draronex" ;
    //安全分区的测试文件名
    private static final String SECURE_PARTITION_TEST_FILE_NAME = ".pvtest";
    //工具的全局目录
    public static final String GLOBAL_DIR_NAME = "Diagnosis";

    //判断安全文件目录是否存在
    public static boolean isSecurePartitionExists(){
        return new File(SECURE_PARTITION_DIR).exists();
    }

    /**
     * Returns /diagnose/Draronex. It creates that directory itself only when /diagnose already
     * exists, and with mkdir it creates just that one level. Returns null otherwise.
     */
    public static File getSecurePartition(){
        File tempRoot = new File(SECURE_PARTITION_DIR);
        if (tempRoot.exists() && tempRoot.isDirectory())
            return tempRoot;
        else if(new File(SECURE_PARTITION_DIR_ROOT).exists())	{
            tempRoot = new File(SECURE_PARTITION_DIR);
            tempRoot.mkdir();
            if(tempRoot.exists()) {
                return  tempRoot;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    //若安全分区是可用的，则返回true，否则，返回false
    public static boolean isSecurePartitionValid(){
        // When DeviceUtil.isAndroid10 is true, the partition is reported unusable without looking
        // at the disk.
        if (DeviceUtil.isAndroid10()) {
            return false;
        }
        File dirFile = getSecurePartition();
        if(dirFile == null){
            Log.d("DRARONEX","dirFile == null");
            return  false;
        }
        try{
            // A non-empty directory counts as usable without writing anything. If list() returns
            // null because the directory can't be read, the marker-file test below runs instead.
            String[] temp = dirFile.list();
            if(temp != null && temp.length > 0){
                Log.d("DRARONEX","temp != null && temp.length > 0");
                return true;
            }
            File testFile = new File(SECURE_PARTITION_DIR + "/" +SECURE_PARTITION_TEST_FILE_NAME);
            if(testFile.exists()) {
                Log.d("DRARONEX","testFile.exists()");
                return true;
            }
            // An empty directory is proven writable by creating the marker file, and the result is
            // true only when this call created it.
            boolean isCreate = testFile.createNewFile();
            Log.d("DRARONEX","createNewFile result:" + isCreate);
            return isCreate;
        }catch (Exception e){
            // An exception while listing or creating the marker ends in the false return below.
            e.printStackTrace();
        }
        Log.d("DRARONEX","return false;");
        return false;
    }
    public static String getDeviceModel(Context context) {
        return DeviceCompat.getModel(context);
    }
}
