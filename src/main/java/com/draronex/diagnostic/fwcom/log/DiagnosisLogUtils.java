/*
 * Writes diagnosis log entries, either raw bytes rendered as hex or plain strings, to one text
 * file under external storage using a single background thread. add stamps each entry with a
 * millisecond time and queues it. The instance is created lazily by the holder and starts a
 * consumer thread that takes entries in order and appends them with FileUtils. init sets the file
 * name from the current time, and every save uses whatever name was set last.
 */
package com.draronex.diagnostic.fwcom.log;

import android.os.Environment;

import com.draronex.diagnostic.fwcom.DateTimeUtils;
import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

public class DiagnosisLogUtils {

    /**
     * format gives file names to the second. formatMi stamps entries and is locked on each use,
     * because SimpleDateFormat is not thread-safe and add may be called from many threads.
     */
    private SimpleDateFormat format;
    private SimpleDateFormat formatMi;
    private BlockingQueue<LogModel> queue;

    String fileName = "";

    String baseDir;

    Thread thread;

    /**
     * 私有构造函数
     */
    private DiagnosisLogUtils() {
        format = DateTimeUtils.getSimpleDateFormat("yy-MM-dd HH:mm:ss");
        formatMi = DateTimeUtils.getSimpleDateFormat("yy-MM-dd HH:mm:ss:SSS");
        queue = new LinkedBlockingDeque<LogModel>();
        baseDir = getLogPath();
        // Started in the constructor and loops forever, so it runs for the rest of the process
        // once the instance exists.
        thread = new Thread(new LogQueueTask());
        thread.start();
    }

    /**
     * Each call switches later saves to a new file named by the current date and time to the
     * second plus ".txt".
     */
    public void init() {
        fileName = format.format(new Date()) + ".txt";
    }

    /**
     * 获取实例对象
     * 如果没有，则初始化静态内部类
     */
    public static final DiagnosisLogUtils getInstance() {
        return DiagnosisLogUtilsHolder.INSTANCE;
    }

    /**
     * Null or empty arrays are dropped here; the string overload has no such check.
     */
    public void add(byte[] log, String TAG) {
        if (log == null || log.length == 0) {
            return;
        }

        LogModel model = new LogModel();
        model.log = log;
        model.TAG = TAG;
        synchronized (formatMi) {
            model.time = formatMi.format(new Date());
        }
        queue.add(model);
    }

    public void add(String log, String TAG) {
        LogModel model = new LogModel();
        model.strLog = log;
        model.TAG = TAG;
        synchronized (formatMi) {
            model.time = formatMi.format(new Date());
        }
        queue.add(model);
    }

    /**
     * 存放日志文件的总路径
     */
    private String getLogPath() {
        return Environment.getExternalStorageDirectory().getPath() + File.separator + "Diagnosis" + File.separator + "Logs";
    }

    /**
     * 静态内部类
     */
    private static class DiagnosisLogUtilsHolder {
        private static final DiagnosisLogUtils INSTANCE = new DiagnosisLogUtils();
    }

    class LogQueueTask implements Runnable {

        @Override
        public void run() {
            while (true) {
                try {
                    save(queue.take());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }


        private void save(LogModel log) {
            String path = baseDir + File.separator + fileName;
            // Entries without bytes are written as the string alone, with no time or tag. Byte
            // entries become "time->TAG:hex".
            String content = (log.log == null || log.log.length == 0) ? log.strLog : logs(log);
            FileUtils.writeFile(path, content + "\n", true, "");
        }

        private String logs(LogModel model) {

            byte[] data = model.log;

            int size = data.length;

            StringBuilder builder = new StringBuilder(data.length * 3);

            if (data != null && data.length > 0) {
                for (int k = 0; k < size; k++) {
                    // Each byte becomes two upper-case hex digits and a space, so the bytes 0x0A
                    // and 0xFF give "0A FF ".
                    builder.append(String.format(Locale.ENGLISH, "%02X ", data[k] & 0xFF));
                }
            }
            return model.time + "->" + model.TAG + ":" + builder.toString();
        }
    }
}
