/*
 * Decides once, on the first getInstance call, whether debug printing is on by checking for
 * debug.txt under Diagnosis, and builds the path of errorPack.txt in the same folder. Both use the
 * external storage root below API 23 and the app-specific external files directory from API 23 on.
 */
package com.draronex.diagnostic.fwcom.log;

import android.os.Build;
import android.os.Environment;

import com.draronex.diagnostic.fwcom.ContextHolder;

import java.io.File;

public class PrintLogUtils {

    public static final String errorFile = "errorPack.txt";

    private boolean isPrint = false;


    /**
     * 私有构造函数
     */
    private PrintLogUtils() {
        String filePath;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            filePath = Environment.getExternalStorageDirectory().getPath() + File.separator + "Diagnosis" + File.separator + "debug.txt";
        } else {
            filePath = ContextHolder.getContext().getExternalFilesDir(null) + File.separator + "Diagnosis" + File.separator + "debug.txt";
        }
        // Checked only at construction; creating or deleting the file later has no effect while
        // this instance lives.
        isPrint = new File(filePath).exists();
    }

    /**
     * Builds the path afresh on each call and does not check that the file exists.
     */
    public String getErrorPackPath() {
        String filePath;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            filePath = Environment.getExternalStorageDirectory().getPath() + File.separator + "Diagnosis" + File.separator + errorFile;
        } else {
            filePath = ContextHolder.getContext().getExternalFilesDir(null) + File.separator + "Diagnosis" + File.separator + errorFile;
        }
        return filePath;
    }


    /**
     * 获取实例对象
     * 如果没有，则初始化静态内部类
     */
    public static PrintLogUtils getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public boolean isPrint() {
        return isPrint;
    }

    /**
     * 静态内部类
     */
    private static class SingletonHolder {
        private static final PrintLogUtils INSTANCE = new PrintLogUtils();
    }

}
