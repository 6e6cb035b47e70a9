/*
 * Keeps one static TCP link to a "host:port" peer. A background reader copies each received byte
 * into a shared queue, and callers drain that queue one byte at a time. connect first tears down
 * any earlier state through close, then connects with a 5-second timeout and starts the reader.
 * sendData writes straight to the socket's output stream. Every field is static, so the process
 * holds a single link, and the synchronized methods share the class lock.
 */
package com.ralmezo.platform;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class WifiComm {
    private static Socket mSocket;
    private static InputStream mInputStream;
    private static OutputStream mOutputStream;
    private static Thread mThread;
    /**
     * Only the reader thread fills this queue, and only getData or clearBuffer empty it. close
     * leaves it alone, so bytes from an earlier link stay queued until cleared.
     */
    private static ConcurrentLinkedQueue<Byte> mQueue = new ConcurrentLinkedQueue<>();
    /**
     * The reader checks this flag only between reads. A read that is blocked therefore ends when
     * its stream is closed, not when the flag changes.
     */
    private static AtomicBoolean mIsRunning = new AtomicBoolean(false);

    private static void closeSocket() {
        if (mSocket == null) return;

        // Each shutdown and the close have their own try block. A failure in one still lets the
        // later steps run and the field be cleared.
        try {
            mSocket.shutdownInput();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            mSocket.shutdownOutput();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            mSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        mSocket = null;
    }

    private static void closeInputStream() {
        if (mInputStream == null) return;

        try {
            mInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        mInputStream = null;
    }

    private static void closeOutputStream() {
        if (mOutputStream == null) return;

        try {
            mOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        mOutputStream = null;
    }

    private static void closeThread() {
        mIsRunning.set(false);

        if (mThread == null) return;

        if (mThread.isAlive()) {
            try {
                mThread.join(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        mThread = null;
    }

    /***
     * Connects to "host:port"; returns false on an invalid address or an I/O error.
     */
    private synchronized static boolean connect(final String ipAndPort) {
        /* Ensure each connect we have a new state */
        close();

        if (TextUtils.isEmpty(ipAndPort)) {
            return false;
        }

        int port;
        String ipAddress;
        String[] arrays = ipAndPort.split(":");

        if (arrays == null || arrays.length < 2) {
            return false;
        }

        ipAddress = arrays[0];
        try {
            port = Integer.parseInt(arrays[1]);
        } catch (NumberFormatException e) {
            return false;
        }

        try {
            mSocket = new Socket();
            InetSocketAddress sa = new InetSocketAddress(ipAddress, port);
            mSocket.connect(sa, 5000);
            mInputStream = mSocket.getInputStream();
            mOutputStream = mSocket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // close has just cleared mThread, so each successful connect starts a fresh reader.
        if (mThread == null) {
            mIsRunning.set(true);
            mThread = new Thread() {
                @Override
                public void run() {
                    doRead();
                }
            };
            mThread.start();
        }

        return true;
    }

    private static void doRead() {

        byte[] buffer = new byte[1024];
        int count = 0;

        while (mIsRunning.get()) {
            try {
                // Blocks until at least one byte arrives and takes up to 1024 per call. Each byte
                // is boxed and queued in arrival order.
                count = mInputStream.read(buffer);

                // A count of -1 at end of stream means the peer closed the link, so the reader stops.
                if (count < 0) break;
                for (int i = 0; i < count; ++i) {
                    mQueue.add(buffer[i]);
                }
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }

        mIsRunning.set(false);
    }

    private synchronized static boolean sendData(byte[] data) {
        if (data == null || data.length == 0) return false;
        if (mOutputStream == null) return false;

        try {
            mOutputStream.write(data);
            mOutputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    private synchronized static char getData() {
        if (mQueue.isEmpty()) return (char) 0xFFFF;

        int tmp = 0;

        try {
            tmp = mQueue.poll();
            // Java bytes are signed, so this maps them to 0..255: byte -1 becomes 255. As a
            // result, 0xFFFF, which is returned for an empty queue, can never be confused with
            // data.
            tmp = tmp < 0 ? tmp + 256 : tmp;
        } catch (Exception e) {
            e.printStackTrace();
            return (char) 0xFFFF;
        }

        return (char) tmp;
    }

    /* Always reports that no bytes were read */
    private synchronized static int getBytes(byte[] buffer, int count, int timeoutMs) {
        return 0;
    }

    private synchronized static void clearBuffer() {
        mQueue.clear();
    }

    private synchronized static boolean isConnected() {
        // True only between a successful connect and the next close. A peer that drops the link
        // while the socket field is set is not detected here.
        return mSocket != null && mSocket.isConnected();
    }

    private synchronized static void close() {
        // Closes input first so that a read blocked in the reader thread fails. Then it closes
        // output and the socket, and only then joins the thread. Joining first would wait out the
        // full three-second timeout.
        mIsRunning.set(false);

        closeInputStream();
        closeOutputStream();
        closeSocket();
        closeThread();
    }
}
