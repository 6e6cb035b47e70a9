/*
 * Echoes sent and received byte buffers to logcat as hex on a background thread, so callers do not
 * do the formatting. putSend and putRead queue tagged entries, and a single QueueTask takes them
 * in order and writes debug lines, splitting long output. The instance is created on the first
 * getInstance call and starts that thread.
 */
package com.draronex.diagnostic.fwcom.log;

import android.util.Log;

import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

public class LogQueueUtils {

    private BlockingQueue<LogModel> queue;
    private static LogQueueUtils logQueueUtils;

    Thread thread;

    /**
     * 私有构造函数
     */
    private LogQueueUtils() {
        queue = new LinkedBlockingDeque<LogModel>();
        thread = new Thread(new QueueTask());
        thread.start();
    }

    public static LogQueueUtils getInstance() {
        if (logQueueUtils == null) {
            logQueueUtils = new LogQueueUtils();
        }

        return logQueueUtils;
    }

    /**
     * Stores the caller's array itself, so changes made to it before the thread logs it show up in
     * the output.
     */
    public void putSend(byte[] data) {

        LogModel model = new LogModel();
        model.data = data;
        model.tag = "Utils:send";
        queue.add(model);
    }

    /**
     * Copies only the first length bytes, so the caller can refill its read buffer at once; a
     * length of zero or less is dropped.
     */
    public void putRead(byte[] data, int length) {
        if (length <= 0) {
            return;
        }
        byte[] datas = new byte[length];
        System.arraycopy(data, 0, datas, 0, length);

        LogModel model = new LogModel();

        model.data = datas;
        model.tag = "Utils:read";
        queue.add(model);
    }


    class LogModel {
        public byte[] data;
        public String tag;
    }

    class QueueTask implements Runnable {

        @Override
        public void run() {
            while (true) {
                try {
                    LogModel model = queue.take();
                    logs(model.data, model.tag, model.data.length);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        private void logs(byte[] data, String tag, int size) {
            if (data != null && data.length > 0) {
                StringBuilder builder = new StringBuilder(data.length * 3);
                for (int k = 0; k < size; k++) {
                    builder.append(String.format(Locale.ENGLISH, "%02X ", data[k] & 0xFF));
                }
                String log = builder.toString();

                // Output longer than 1000 characters is logged in 1000-character pieces; for
                // example, 500 bytes give 1500 characters, logged as 1000 and then 500.
                if (log.length() > 1000) {
                    int k = 0;
                    while (k < log.length()) {
                        int n = k + 1000;
                        if (n < log.length()) {
                            Log.d(tag, log.substring(k, n));
                        } else {
                            Log.d(tag, log.substring(k));
                        }
                        k = n;
                    }
                } else {
                    Log.d(tag, builder.toString());
                }
            }
        }
    }
}
