/*
 * Keeps one process-wide TCP link to a device through a SocketClient, with all state static. A
 * successful connect starts a single background reader that copies incoming bytes into a lock-free
 * queue, and getData pops them one at a time for the caller. The isRunning flag gates the reader
 * loop; close clears it and drops the client, so sendData and isConnected report false until the
 * next connect.
 */
package com.ralmezo.platform;

import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fwcom.vci.IClientStateListener;
import com.draronex.diagnostic.fwcom.vci.IDeviceClient;
import com.draronex.legacycore.SocketClient;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class SocketComm {
    private static final String TAG = "SocketComm";
    /**
     * Holds received bytes across reads; only clearBuffer empties it, so bytes left over from an
     * earlier connection are still returned after a reconnect.
     */
    private static ConcurrentLinkedQueue<Byte> mQueue = new ConcurrentLinkedQueue();
    private static AtomicBoolean isRunning = new AtomicBoolean(false);
    private static IDeviceClient client = null;
    private static IClientStateListener stateListener;
    /**
     * Fixed to the socket type here; with any other value the reader would read nothing and loop
     * without pause.
     */
    private static CommType commType = CommType.Comm_Socket;
    public static void setStateListener(IClientStateListener stateListener) {
        SocketComm.stateListener = stateListener;
    }

    private final static int READ_BUFFER_SIZE = 32;
    /**
     * Used only by the reader thread, so the 32-byte buffer needs no lock.
     */
    private static byte[] readBuffer = new byte[READ_BUFFER_SIZE];
    private static Thread thread;
    public static boolean connect(String address) {
        boolean result = false;
        // After close(), let the previous reader thread finish before a new connection is set up.
        if (!isRunning.get() && thread != null && thread.isAlive() && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (!TextUtils.isEmpty(address)) {
            // A still-connected client is reused; a null or disconnected one is replaced with a
            // new SocketClient.
            if (client == null || !client.isConnected()) {
                client = new SocketClient();
                // A break (state 1) closes the connection before the outer listener is notified;
                // a successful connect reports 0.
                client.setStateListener((state, throwable) -> {
                    if (state == 1) {
                        close();
                    }
                    if (stateListener != null) {
                        stateListener.onDeviceState(state, throwable);
                    }
                });
            }
            result = client.connect(address);
        }
        // Set even when the address is empty or the connect fails, so a later close still runs and
        // closes the client.
        isRunning.set(true);
        if (result) {
            // At most one reader runs; if an earlier reader is still alive it keeps serving the
            // new client.
            if (thread == null || !thread.isAlive()) {
                thread = new Thread() {
                    public void run() {
                        SocketComm.doRead();
                    }
                };
                thread.start();
            }
        }
        return result;
    }

    private static Exception doRead() {
        Log.e(TAG, "开始socket读取数据。。。。。。。。。。。");
        Exception error = null;
        // The loop ends when close() clears isRunning, on the first exception or at end of stream
        // (-1, the peer closed the link); a read of zero bytes is retried at once.
        while (isRunning.get()) {
            try {
                if (!client.isConnected()) {
                    throw new IOException("connection break");
                }
                int count = 0;
                if (commType == CommType.Comm_Socket) {
                    count = client.read(readBuffer, 0, READ_BUFFER_SIZE);
                }
                if (count < 0) {
                    break;
                }
                if (count == 0) {
                    continue;
                }
                for (int i = 0; i < count; i++) {
                    // Bytes are appended in arrival order, so getData returns them in the same
                    // order.
                    mQueue.add(readBuffer[i]);
                }
            } catch (Exception e) {
                error = e;
                e.printStackTrace();
                break;
            }
        }
        Log.e(TAG, "socket 退出读取数据。。。。。。。。。。。");
        return error;
    }

    public static boolean sendData(byte[] data) {
        if (client == null) {
            return false;
        }
        return client.write(data);
    }

    private static void logs(byte[] buf, String title, int len) {
        if (buf != null && buf.length > 0) {
            StringBuilder sb = new StringBuilder(buf.length * 3);
            for (int i = 0; i < len; i++) {
                // Each byte becomes two uppercase hex digits and a space, e.g. {0x0A, 0xFF} gives
                // "0A FF ".
                sb.append(String.format(Locale.ENGLISH, "%02X ", buf[i] & 0xFF));
            }

            Log.d(title, sb.toString());
        }
    }

    /**
     * 0xFFFF means no data; received bytes are mapped to 0..255, e.g. 0xF0 stored as -16 becomes
     * 240, so they never equal the sentinel.
     */
    public static char getData() {
        if (mQueue.isEmpty())
            return (char) 0xFFFF;
        int temp;
        try {
            // If another thread takes the last byte between isEmpty and poll, poll returns null
            // and unboxing throws, which the catch turns into the no-data value.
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
        // The early return makes repeated close calls do nothing, and clearing isRunning first
        // ends the reader loop at its next check.
        if (!isRunning.get()) {
            return;
        }
        isRunning.set(false);
        if (client != null) {
            client.close();
        }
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
