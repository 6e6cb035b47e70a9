/*
 * Collects text logs into files under a Diagnosis/Logs folder and puts a block of device and app
 * details at the top of each new file. The lazily created singleton gathers those details, creates
 * the folder, deletes log.txt if FileUtils.getFileSize reports it over 10, and starts a writer
 * thread. addLog only queues a line, and the thread appends the queued lines to log.txt in order.
 * savebinLog and savehttpLog write bin.log and httpLog.log directly on the caller's thread.
 */
package com.draronex.diagnostic.fwcom.log;

import android.os.Build;
import android.os.Environment;

import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * 收集日志数据，写入日志目录
 */


public class LogCollectionUtils {

    private static LogCollectionUtils logCollectionUtils;

    private BlockingQueue<String> queue;

    private Thread thread;

    private String baseDir = "";

    /**
     * Built once in the constructor. It is prepended only when the target file does not yet exist,
     * so it appears once, at the top of each file.
     */
    private StringBuilder deviceInfo = null;

    /**
     * 私有构造函数
     */
    private LogCollectionUtils() {
        queue = new LinkedBlockingDeque<String>();
        deviceInfo = new StringBuilder();
        baseDir = getLogPath();
        String deviceID = DeviceCompat.getDeviceID(ContextHolder.getContext());
        String serialNo = DeviceCompat.getSerialNo(ContextHolder.getContext());
        String model = DeviceCompat.getModel(ContextHolder.getContext());
        String appModel = DeviceCompat.getApplicationModel(ContextHolder.getContext());
        String version = AppUtils.getVerName(ContextHolder.getContext());
        int code = AppUtils.getVersionCode(ContextHolder.getContext());
        deviceInfo.append("=====================================================\n");
        deviceInfo.append("deviceID=").append(deviceID).append("\n");
        deviceInfo.append("serialNo=").append(serialNo).append("\n");
        deviceInfo.append("model=").append(model).append("\n");
        deviceInfo.append("appModel=").append(appModel).append("\n");
        deviceInfo.append("version=").append(version).append("\n");
        deviceInfo.append("code=").append(code).append("\n");
        deviceInfo.append("systemVersion=").append(Build.VERSION.RELEASE).append("\n");
        deviceInfo.append("systemLanguage=").append(Locale.getDefault().getLanguage()).append("\n");
        deviceInfo.append("=====================================================\n\n\n");
        // 创建log目录
        FileUtils.createDir(baseDir);

        // Any exception from the size check or the delete is printed, and construction goes on to
        // start the thread.
        try {
            //检查日志大小，过大则删除
            String file = baseDir + File.separator + "log.txt";
            double size = FileUtils.getFileSize(file, 3);

            // The size is checked only once per process, at construction, not before each write.
            if (size > 10) {
                File f = new File(file);
                f.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        thread = new Thread(new LogQueueTask());
        thread.start();
    }

    /**
     * Below API 23 the path is under the external storage root; from 23 on it is under the
     * app-specific external files directory, which is joined through its string form.
     */
    public String getLogPath() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return Environment.getExternalStorageDirectory().getPath() + File.separator + "Diagnosis" + File.separator + "Logs";
        } else {
            return ContextHolder.getContext().getExternalFilesDir(null) + File.separator + "Diagnosis" + File.separator + "Logs";
        }
    }

    /**
     * 获取实例对象
     * 如果没有，则初始化静态内部类
     */
    public static final LogCollectionUtils getInstance() {
        return LogCollectionUtilsHolder.INSTANCE;
    }

    /**
     * Returns at once; the line is written later on the queue thread.
     */
    public void addLog(String log) {
        queue.add(log);
    }

    //bin.log
    public void savebinLog(String msg) {

        // Writes on the caller's thread rather than through the queue.
        String filePath = baseDir + File.separator + "bin.log";

        File file = new File(filePath);

        if (!file.exists()) {
            msg = deviceInfo.toString() + msg;
        }

        FileUtils.writeFile(filePath, msg + "\n", true, "");
    }

    public void savehttpLog(String msg) {
        String filePath = baseDir + File.separator + "httpLog.log";
        File file = new File(filePath);

        if (!file.exists()) {
            msg = deviceInfo.toString() + msg;
        }

        FileUtils.writeFile(filePath, msg + "\n", true, "");
    }

    /**
     * 静态内部类
     */
    private static class LogCollectionUtilsHolder {
        private static final LogCollectionUtils INSTANCE = new LogCollectionUtils();
    }

    class LogQueueTask implements Runnable {

        @Override
        public void run() {
            // take blocks until an entry arrives. An interrupt is printed and the loop goes on, so
            // the thread never ends.
            while (true) {
                try {
                    save(queue.take());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }


        /**
         * Existence is checked for each entry, so if log.txt is deleted between entries, the next
         * entry starts a new file with the header.
         */
        private void save(String log) {
            String path = baseDir + File.separator + "log.txt";
            File file = new File(path);
            if (!file.exists()) {
                log = deviceInfo.toString() + log;
            }
            FileUtils.writeFile(path, log + "\n", true, "");
        }
    }
}
