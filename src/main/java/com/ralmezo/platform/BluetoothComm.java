/*
 * Keeps one static Bluetooth connection, classic or BLE, and turns what it receives into a byte
 * stream. connect checks the adapter and address, then builds or reuses the IClient. It then
 * starts a reader thread that pushes every received byte into a shared queue. getData and getBytes
 * take bytes from that queue, and sendData writes straight to the client. The isRunning flag ties
 * the reader loop to close: close clears the flag, closes the client and notifies the listener.
 * supportBle must be called before connect, because doConnect reads isSupportBle when it runs.
 */
package com.ralmezo.platform;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fwcom.bt.BluetoothManager;
import com.draronex.diagnostic.fwcom.bt.ble.BlueClientFactory;
import com.draronex.diagnostic.fwcom.communicate.IClient;
import com.draronex.diagnostic.fwcom.log.PrintLogUtils;
import com.draronex.legacycore.IBluetoothCommStateListener;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class BluetoothComm {
    private static final String TAG = "DRARONEX debug";
    private static Context context = null;
    /**
     * Byte queue shared by the reader thread, which adds to it, and by getData and getBytes, which
     * take from it. Bytes are stored signed, so readers add 256 to negative values.
     */
    private static ConcurrentLinkedQueue<Byte> mQueue = new ConcurrentLinkedQueue<>();

    /**
     * Read from PrintLogUtils on every doConnect; it decides whether reads and sends are logged as
     * hex.
     */
    private static boolean isPrint;
    /**
     * Set by doConnect from isSupportBle, and readDoQueue uses it to choose between the two read
     * styles, so it has to match the client's kind.
     */
    private static BlueClientFactory.BluetoothType type;


    public static void setContext(Context context) {
        BluetoothComm.context = context;
    }

    private static int retryTimes;

    /**
     * True while the reader loop should keep going; connectWrap sets it before starting the
     * thread, and only close(Exception) clears it.
     */
    private static AtomicBoolean isRunning = new AtomicBoolean(false);
    private static Thread thread;

    private static IBluetoothCommStateListener stateListener;

    /**
     * The one connection that every method here uses; doConnect reuses it while it is still
     * connected.
     */
    private static IClient client = null;

    public static void setStateListener(IBluetoothCommStateListener listener) {
        BluetoothComm.stateListener = listener;
    }

    private static void postOpened() {
        IBluetoothCommStateListener listener = BluetoothComm.stateListener;
        if (listener != null) {
            try {
                listener.onBluetoothCommOpened();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static boolean isSupportBle;

    public static void supportBle(boolean mSupportble) {
        isSupportBle = mSupportble;
    }

    private static void postClosed(Exception error) {
        IBluetoothCommStateListener listener = BluetoothComm.stateListener;
        if (listener != null) {
            try {
                listener.onBluetoothCommClosed(error);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false early if there is no adapter, the adapter is not on, the address is invalid,
     * or the device has an empty name. It also cancels any running discovery before connecting.
     */
    private static boolean doConnect(final String address) {
        isPrint = PrintLogUtils.getInstance().isPrint();
        BluetoothDevice device = null;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null)
            return false;
        if (adapter.getState() != BluetoothAdapter.STATE_ON)
            return false;
        boolean available = BluetoothAdapter.checkBluetoothAddress(address);
        if (available)
            device = adapter.getRemoteDevice(address);
        if (device == null)
            return false;
        if (TextUtils.isEmpty(device.getName()))
            return false;
        if (adapter.isDiscovering())
            adapter.cancelDiscovery();

        AtomicBoolean ab = new AtomicBoolean(false);
        type = isSupportBle ? BlueClientFactory.BluetoothType.BLE : BlueClientFactory.BluetoothType.NORMAL;
        // Classic mode only connects to devices already in the paired list; otherwise it closes
        // any existing client and fails.
        if (type == BlueClientFactory.BluetoothType.NORMAL) {
            BluetoothDevice boundDevice = BluetoothManager.findBoundDeviceByMac(address);
            if (boundDevice == null) {
                Log.e(TAG, ">>>>>>The pairing list does not exist");
                if (client != null)
                    client.close();

                return false;
            }
        }

        // If a client is already connected to the same address, the attempt counts as done. If it
        // is connected to another address, the client is closed and reconnected to the new address
        // with a fresh state callback.
        if (client != null && client.isConnected()) {
            String curAddress = client.getAddress();
            if (!address.equals(curAddress)) {
                client.close();
                client.setonClientState((state, error) -> {
                    ab.set(true);
                    if (!state)
                        close(error);
                });
                client.connect(address);
            } else {
                ab.set(true);
            }
        } else {
            // With no live client, a new one is built. setIgnoreLastConnected takes the restart
            // flag, which is then reset to false.
            client = BlueClientFactory.newBuilder(type);
            client.setIgnoreLastConnected(BluetoothManager.isRestartBluetooth());
            // Any state report marks the attempt as finished, and a failed state goes to
            // close(error), which only acts while the reader is running.
            client.setonClientState((state, error) -> {
                ab.set(true);
                if (!state)
                    close(error);
            });
            client.connect(address);
            BluetoothManager.setRestartBluetooth(false);
        }
        // BLE spins here until the state callback fires, so the result reflects the finished
        // attempt. Classic mode treats connect as synchronous and checks isConnected right away.
        if (type == BlueClientFactory.BluetoothType.BLE) {
            while (!ab.get()) {
            }
        } else {
            ab.set(true);
        }

        return client.isConnected();
    }

    /**
     * Classic reads fill this 512-byte array. A BLE read replaces it with the returned packet, so
     * its length follows the last packet.
     */
    private static byte[] buff = new byte[512];

    /**
     * Reads until isRunning is cleared, then returns null. On a read failure while isRunning is
     * set it tries one reconnect and one more read; if either fails, it returns the original
     * exception.
     */
    private static Exception doRead() {
        while (isRunning.get()) {
            try {
                readDoQueue();
            } catch (Exception e) {
                // A reconnect is only tried while isRunning is set, so a close that cleared the
                // flag is not undone here.
                if (isRunning.get() && client.reConnect()) {
                    try {
                        readDoQueue();
                        continue;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                Log.d(TAG, "蓝牙读取数据异常:" + e.getMessage());
                e.printStackTrace();
                return e;
            }
        }
        return null;
    }

    /**
     * Throwing when the client has dropped sends doRead into its single reconnect attempt.
     */
    private static void readDoQueue() throws IOException {
        if (!client.isConnected())
            throw new IOException("connection break");
        int size;
        if (type == BlueClientFactory.BluetoothType.NORMAL) {
            size = client.read(buff, 0, buff.length);
        } else {
            buff = client.read();
            // A null BLE packet gives size 0, so nothing is queued and nothing is logged.
            size = buff != null ? buff.length : 0;
        }
        if (isPrint) {
            logs(buff, "DRARONEX debug:read->", size);
        }
        // getBytes holds the same lock, so a packet is queued whole relative to a batch read.
        synchronized (mQueue) {
            for (int i = 0; i < size; i++) {
                mQueue.add(buff[i]);
            }
        }
    }

    /**
     * Formats only the first length bytes, for example {0x0A, 0xFF} with length 2 gives "0A FF ".
     * A null or empty array logs nothing.
     */
    private static void logs(byte[] buff, String tag, int length) {
        if (buff != null && buff.length > 0) {
            StringBuilder builder = new StringBuilder(buff.length * 3);
            for (int i = 0; i < length; i++) {
                builder.append(String.format(Locale.ENGLISH, "%02X ", buff[i] & 0xFF));
            }
            Log.d(tag, builder.toString());
        }
    }

    /**
     * Same hex format as logs but returns the text instead of logging it, and does no null or
     * empty check.
     */
    private static String appendLog(byte[] buff, int length) {
        StringBuilder builder = new StringBuilder(buff.length * 3);
        for (int i = 0; i < length; i++) {
            builder.append(String.format(Locale.ENGLISH, "%02X ", buff[i] & 0xFF));
        }
        return builder.toString();
    }

    /**
     * Body of the reader thread: once doRead ends with an error, the connection is closed with
     * that error. A normal exit means close already ran.
     */
    private static void doReadEx(String address) {
        Exception error = doRead();
        Log.d(TAG, "------------->退出" + address + " 读数据....");
        if (error != null) {
            close(error);
        }
    }

    private static boolean connectWrap(final String address) {
        if (!doConnect(address))
            return false;
        // The flag must be set before the thread starts, or doRead would exit at once.
        isRunning.set(true);
        // A reader thread that is still alive keeps serving the static client, so no second reader
        // is started.
        if (thread == null || !thread.isAlive()) {
            thread = new Thread(() -> doReadEx(address));
            thread.start();
        }
        return true;
    }

    public static boolean connect(final String address) {
        retryTimes = 0;
        if (!connectWrap(address))
            return false;
        // The listener hears of an open only after the connection and the reader are both in
        // place.
        postOpened();
        return true;
    }

    public static boolean sendData(byte[] data) {
        if (!isConnected())
            return false;
        try {
            if (isPrint) {
                BluetoothComm.logs(data, "DRARONEX debug:send->", data.length);
            }
            return client.write(data);
        } catch (Exception e) {
            // close(e) does nothing while the client still reports connected, so a failed write on
            // a live link only returns false.
            close(e);
            return false;
        }
    }

    public static char getData() {
        // 0xFFFF means the queue is empty; a stored byte -1 is mapped to 255, so the two never
        // clash.
        if (mQueue.isEmpty())
            return 0xFFFF;
        int value;
        try {
            value = mQueue.poll();
            if (value < 0)
                value += 256;
        } catch (Exception e) {
            e.printStackTrace();
            return 0xFFFF;
        }
        return (char) value;
    }

    /**
     * With timeout > 0 it waits up to timeout ms, then returns -1 if the queue is still empty.
     * With timeout <= 0 it returns 0 at once when empty. The count is min(queued, buff.length -
     * offset): 10 queued, 8-byte buffer, offset 3 gives 5.
     */
    public static int getBytes(byte[] buff, int offset, int timeout) {
        if (mQueue.isEmpty() && timeout > 0)
            waitDataAvailable(timeout);
        if (mQueue.isEmpty())
            return timeout > 0 ? -1 : 0;

        int size;
        synchronized (mQueue) {
            size = Math.min(mQueue.size(), buff.length - offset);
            for (int i = 0; i < size; i++) {
                int value = mQueue.poll();
                if (value < 0) {
                    // A signed byte such as -2 becomes 254, which is stored back as the same bit
                    // pattern.
                    value += 256;
                    value &= 0xFF;
                }
                buff[offset + i] = (byte) value;
            }
        }
        return size;
    }

    private static void waitDataAvailable(int timeout) {
        long begin = System.currentTimeMillis();
        // Busy-polls without sleeping until a byte arrives or timeout ms have passed.
        while (mQueue.isEmpty() && (System.currentTimeMillis() - begin < timeout)) {
        }
    }

    public static void clearBuffer() {
        mQueue.clear();
    }

    public static boolean isConnected() {
        return client != null && client.isConnected();
    }


    /**
     * Passes a null error, so the still-connected guard in close(Exception) does not stop a close
     * asked for by the caller.
     */
    public synchronized static void close() {
        Log.d(TAG, "------------->close");
        close(null);
    }

    public synchronized static void close(Exception error) {
        // Returns without acting if an error arrives while the client still reports connected, if
        // the reader is not running, or if no reader thread is alive. After clearing isRunning, it
        // closes the client and notifies the listener once.
        if (error != null && isConnected())
            return;
        if (!isRunning.get())
            return;
        if (thread == null || !thread.isAlive())
            return;
        isRunning.set(false);
        if (client != null) {
            client.close();
        }
        postClosed(error);
    }
}
