/*
 * Keeps one process-wide TCP connection to a device given as "host:port" and offers blocking read,
 * write and close over it. getInstance returns the single shared instance, so every caller sees
 * the same mSocket, mInputStream and mOutputStream. connect must succeed before read or write can
 * do anything; until then they return -1 or false. connect, read and write call the state listener
 * directly: code 0 with no exception after a successful connect, and code 1 with the IOException
 * on any failure. So setStateListener is called before any of them.
 */
package com.draronex.legacycore;

import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fwcom.vci.IClientStateListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Locale;

public class SocketManager {
    private static final String TAG = "SocketManager";
    private Socket mSocket;
    private InputStream mInputStream;
    private OutputStream mOutputStream;
    private IClientStateListener listener;

    private SocketManager() {
        Log.d(TAG, ">>>>>>>>>>Create SocketManager");
    }

    /**
     * The instance is built the first time SingletonHolder is initialised, which the JVM does
     * once, on the first call here.
     */
    public static SocketManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void setStateListener(IClientStateListener listener) {
        this.listener = listener;
    }

    public boolean connect(String addr) {
        if (TextUtils.isEmpty(addr)) {
            return false;
        }
        // For "hostA:35000" this gives ["hostA", "35000"]. Any part after the second is ignored,
        // and input with no colon returns false.
        String[] split = addr.split(":");
        if (split == null || split.length < 2) {
            return false;
        }
        // A connected socket is reused only when its peer address equals the requested host
        // text. The port is not compared. Any other connected socket is closed before a new one is
        // opened.
        if (mSocket != null && mSocket.isConnected() && mSocket.getInetAddress() != null) {
            if (mSocket.getInetAddress().getHostAddress().equals(split[0])) {
                Log.d(TAG, "socket已经连接...");
                return true;
            } else {
                close();
            }
        }
        // A non-numeric port returns false here, after any socket to a different host has already
        // been closed above.
        int port = 0;
        try {
            port = Integer.parseInt(split[1]);
        } catch (NumberFormatException e) {
            return false;
        }

        try {
            // Each attempt builds a fresh Socket with keep-alive on. connect waits at most 5000 ms
            // and throws an IOException on timeout, which goes to the failure branch.
            mSocket = new Socket();
            InetSocketAddress socketAddress = new InetSocketAddress(split[0], port);
            mSocket.setKeepAlive(true);
            mSocket.connect(socketAddress, 5000);
            mInputStream = mSocket.getInputStream();
            mOutputStream = mSocket.getOutputStream();
            listener.onDeviceState(0, null);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            listener.onDeviceState(1, e);
            return false;
        }
    }

    public boolean isConnected() {
        return mSocket != null && mSocket.isConnected();
    }

    /**
     * Returns the byte count from the stream, or -1 when there is no connected socket or the read
     * throws. The stream's own -1 at end of stream is passed through unchanged, so callers cannot
     * tell the two cases apart.
     */
    public int read(byte[] buffer, int offset, int length) {
        if (mSocket == null || !mSocket.isConnected()) {
            return -1;
        }
        try {
            return mInputStream.read(buffer, offset, length);
        } catch (IOException e) {
            e.printStackTrace();
            listener.onDeviceState(1, e);
            return -1;
        }
    }

    /**
     * Sends the whole buffer and then flushes. A null or empty buffer returns false without
     * touching the socket.
     */
    public boolean write(byte[] buffer) {
        if (mSocket == null || !mSocket.isConnected() || buffer == null || buffer.length == 0 || mOutputStream == null) {
            return false;
        }
        try {
            mOutputStream.write(buffer);
            mOutputStream.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            listener.onDeviceState(1, e);
            return false;
        }
    }

    /**
     * Hex dump of the first length bytes, for example {0x0A, 0xFF} logs "0A FF ". Masking with
     * 0xFF keeps negative bytes as two digits, and length must not exceed buffer.length.
     */
    private static void logs(String tag, byte[] buffer, int length) {
        if (buffer != null && buffer.length > 0) {
            StringBuilder sb = new StringBuilder(buffer.length * 3);
            for (int i = 0; i < length; i++) {
                sb.append(String.format(Locale.ENGLISH, "%02X ", buffer[i] & 0xFF));
            }
            Log.d(tag, sb.toString());
        }
    }

    /**
     * Each close has its own try, so a failure in one does not skip the others. mSocket is set to
     * null only if its close did not throw. The stream fields keep their old, closed objects, and
     * the method returns true in every case.
     */
    public boolean close() {
        try {
            if (mSocket != null) {
                mSocket.close();
            }
            mSocket = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            if (mInputStream != null) {
                mInputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            if (mOutputStream != null) {
                mOutputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    private static class SingletonHolder {
        private static final SocketManager INSTANCE = new SocketManager();
    }
}
