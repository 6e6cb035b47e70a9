/*
 * Keeps one process-wide USB link to a device through a UsbDeviceClient, mirroring SocketComm's
 * static design. Connect accepts only the address "USB", starts a single reader thread that polls
 * with a timeout and queues received bytes for getData, and optionally hex-logs both directions.
 * When the client reports a break, the link is shut down through MyExport.closeComm before the
 * outer listener hears of it, and when the reader exits it tells UsbDeviceManager the device is
 * disconnected.
 */
package com.ralmezo.platform;

import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fwcom.log.PrintLogUtils;
import com.draronex.diagnostic.fwcom.vci.IClientStateListener;
import com.draronex.diagnostic.fwcom.vci.IDeviceClient;
import com.draronex.legacycore.UsbDeviceClient;
import com.draronex.legacycore.UsbDeviceManager;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class UsbComm {

    private static final String TAG = "UsbComm";
    /**
     * Only clearBuffer empties this queue, so bytes from an earlier connection stay readable after
     * a reconnect.
     */
    private static ConcurrentLinkedQueue<Byte> mQueue = new ConcurrentLinkedQueue();
    private static AtomicBoolean isRunning = new AtomicBoolean(false);
    private static IDeviceClient client = null;
    private static IClientStateListener stateListener;
    private static CommType commType = CommType.Comm_USB;
    /**
     * Captured at each connect, so a change to the logging switch takes effect only on the next
     * connect.
     */
    private static boolean isPrint;
    public static void setStateListener(IClientStateListener stateListener) {
        UsbComm.stateListener = stateListener;
    }

    private final static int READ_BUFFER_SIZE = 256;
    private static byte[] readBuffer = new byte[READ_BUFFER_SIZE];
    private static int DEFAULT_READ_TIMEOUT = 50;
    private static Thread thread;
    public static boolean connect(String address) {
        // Waits for the previous reader to exit before a new connection is set up.
        if (!isRunning.get() && thread != null && thread.isAlive()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        isPrint = PrintLogUtils.getInstance().isPrint();
        boolean result = false;
        // The address must equal "USB" exactly, case included; any other value leaves result false
        // while isRunning is still set true.
        if (!TextUtils.isEmpty(address)&&address.equals("USB")) {
            if (client == null || !client.isConnected()) {
                client = new UsbDeviceClient();
                client.setStateListener((state, throwable) -> {
                   // 连接断开时关闭USB通讯
                   if(state == 1){
                       Log.d(TAG,">>>>>>>>>>>>>>>>>执行closeComm:MyExport.COMM_TYPE_USB" );
                       MyExport.closeComm(3);
                   }
                    if (stateListener != null) {
                        stateListener.onDeviceState(state, throwable);
                    }
                });
            }
            result = client.connect(address);
        }
        isRunning.set(true);
        if (result) {
            if (thread == null || !thread.isAlive()) {
                thread = new Thread() {
                    public void run() {
                        UsbComm.doRead();
                    }
                };
                thread.start();
            }
        }
        return result;
    }

    private static Exception doRead() {
        Exception error = null;
        while (isRunning.get()) {
            try {
                if (!client.isConnected()) {
                    throw new IOException("connection break");
                }
                int count = 0;
                if (commType == CommType.Comm_USB) {
                    // Each read waits at most the DEFAULT_READ_TIMEOUT value and fills up to 256
                    // bytes.
                    count = client.read(readBuffer, 0, READ_BUFFER_SIZE, DEFAULT_READ_TIMEOUT);
                }
                // Unlike the socket reader, zero and negative counts do not end the loop, so it
                // stops only on close or an exception, including the one raised when the client
                // reports it is no longer connected.
                if (count <= 0) {
                    continue;
                }
                // Single-byte reads are left out of the size log.
                if(count > 1){
                    Log.d(TAG,"read usb data:"+count+"bytes." );
                }
                //原始报文打印
                if (isPrint) {
                    // The dump is limited to count so stale bytes from earlier reads in the buffer
                    // are not shown.
                    logs(readBuffer,TAG+":read->", count);
                }
                for (int i = 0; i < count; i++) {
                    mQueue.add(readBuffer[i]);
                }
            } catch (Exception e) {
                error = e;
                e.printStackTrace();
                break;
            }
        }
        Log.e(TAG, "USB 退出读取数据。。。。。。。。。。。");
        // Runs on every exit from the loop, including an ordinary close.
        UsbDeviceManager.getInstance().setDisConnected();
        return error;
    }

    public static boolean sendData(byte[] data) {
        if (client == null) {
            return false;
        }
        //原始报文打印
        if (isPrint) {
            // Outgoing data is logged before the write, whether or not the write then succeeds.
            logs(data,TAG+":send->", data.length);
        }
        return client.write(data);
    }

    private static void logs(byte[] buf, String title, int len) {
        if (buf != null && buf.length > 0) {
            StringBuilder sb = new StringBuilder(buf.length * 3);
            for (int i = 0; i < len; i++) {
                sb.append(String.format(Locale.ENGLISH, "%02X ", buf[i] & 0xFF));
            }

            Log.d(title, sb.toString());
        }
    }

    /**
     * 0xFFFF means no data; received bytes come back as 0..255, e.g. a stored -1 becomes 255.
     */
    public static char getData() {
        if (mQueue.isEmpty())
            return (char) 0xFFFF;
        int temp;
        try {
            temp = mQueue.poll();
            if (temp < 0)
                temp += 256;
        } catch (Exception ex) {
            return (char) 0xFFFF;
        }
        return (char) temp;
    }

    public static void clearBuffer() {
        mQueue.clear();
    }

    public static boolean isConnected() {
        if (client == null) {
            return false;
        }
        return client.isConnected();
    }

    public static synchronized void close() {
        close(null);
    }

    public static synchronized void close(Exception ex) {
        // Repeated close calls do nothing, and clearing isRunning first stops the reader at its
        // next check.
        if (!isRunning.get()) {
            return;
        }
        isRunning.set(false);
        if (client != null) {
            client.close();
        }
        // Clearing the client makes sendData and isConnected report false until the next connect.
        client = null;
    }

    public static int getBytes(byte[] buf, int length, int timeout) {
        return 0;
    }

    public enum CommType{
        Comm_Socket,
        Comm_USB;
    }
}
