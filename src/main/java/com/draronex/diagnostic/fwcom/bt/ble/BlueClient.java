/*
 * Runs one shared BLE link: scanning, connecting with a timeout watchdog, locating a fixed
 * service's write and read characteristics, sending data in 20-byte chunks and buffering notified
 * bytes for a blocking reader. After getInstance and init, connect opens GATT; BleGattCallback
 * then discovers services, enables notifications and reports success or failure to ConnectCallback
 * on the main thread. isConnected holds only while both characteristics are set, and reset clears
 * them with the pending chunks and received bytes whenever a scan or connection starts or the link
 * drops. Received bytes sit in static state guarded by one lock shared by the GATT callback thread
 * and read().
 */
package com.draronex.diagnostic.fwcom.bt.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BlueClient {
    private BluetoothAdapter mAdapter;
    private Context mContext;
    private BluetoothManager mBluetoothManager;
    private BluetoothGatt mBluetoothGatt;
    private BleGattCallback mGattCallback;
    /**
     * Main-looper handler: the scan stop, the connect watchdog and tasks posted by runOnMainThread
     * all run on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The pending connect-timeout task, kept so a new connect can cancel the previous one before
     * posting its own.
     */
    private Runnable mConnectWatchdog;

    private boolean isConnectResponse = false;
    private HashMap<String, Map<String, BluetoothGattCharacteristic>> servicesMap = new HashMap<>();

    private ConnectCallback connectCallback;
    /**
     * Chunks of at most 20 bytes still to send; this list is also the lock for itself and
     * mWriteBusy.
     */
    private List<byte[]> mWriteQueue = new ArrayList<byte[]>();
    /**
     * True while one writeCharacteristic is outstanding; cleared by onCharacteristicWrite, by a
     * refused write or by reset.
     */
    private boolean mWriteBusy = false;
    /**
     * Bytes received by notification, appended by onCharacteristicChanged and drained by read();
     * being static, it is shared by every instance.
     */
    private static ConcurrentLinkedQueue<Byte> mQueue = new ConcurrentLinkedQueue<>();
    private static BlueClient sBleManager;

    private static String TAG = "BlueClient";

    private final static int CONNECTION_TIME_OUT = 6000;
    private final static int SCAN_TIME = 5000;

    /**
     * Lazily creates the one shared instance; synchronized so concurrent first calls get the same
     * object.
     */
    public static synchronized BlueClient getInstance() {
        if (sBleManager == null) {
            sBleManager = new BlueClient();
        }
        return sBleManager;
    }

    /**
     * Set when this class closes the link itself, so the STATE_DISCONNECTED that follows does not
     * report a second failure.
     */
    private boolean isBreakByMyself = false;
    /**
     * True from scan start until stopLeScan or a failed start; a second scan call in that time is
     * ignored.
     */
    private boolean isScan = false;

    /**
     * Only the first call takes effect and later contexts are ignored; the application context is
     * kept, so the singleton holds no Activity.
     */
    public BlueClient init(Context context) {
        if (mContext == null) {
            mContext = context.getApplicationContext();
            mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            mAdapter = mBluetoothManager.getAdapter();
            mGattCallback = new BleGattCallback();
        }
        return this;
    }

    /**
     * Scans for BLE devices and stops after millis, or after SCAN_TIME (5000 ms) when millis is
     * zero or negative; the caller's onSuccess marks the end of a scan, including one that could
     * not start. Starting a scan calls reset, so any found characteristics are dropped and
     * isConnected becomes false.
     */
    public void scan(int millis, final ScanCallback scanCallback) {
        Log.d(TAG,"1");

        if (!isEnable()) {
            // enable() returns before the adapter is on, so the LE scanner can still be null
            // below.
            mAdapter.enable();
        }
        if (isScan) {
            Log.d(TAG,"is scanning ...");
            return;
        } else {
            isScan = true;
            reset();
            Log.d(TAG,"2");
            boolean result = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // An empty filter list matches every advertising device, and with
                // CALLBACK_TYPE_ALL_MATCHES every advertisement is reported.
                ArrayList<ScanFilter> filters = new ArrayList<>();
                ScanSettings.Builder builder = new ScanSettings.Builder();
                builder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
                builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
                builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
                ScanSettings settings = builder.build();
                bleDeviceScanCallback = new BlueScanCallback(scanCallback);
                BluetoothLeScanner scanner = mAdapter.getBluetoothLeScanner();
                if (scanner == null) {
                    Log.d(TAG,"ble scanner not ready,sleep a while...");
                    try {
                        // Blocks the calling thread for 1100 ms, then tries exactly once more.
                        Thread.sleep(1100);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    Log.d(TAG,"try to get ble scanner again.");
                    scanner = mAdapter.getBluetoothLeScanner();
                }
                if (scanner != null) {
                    Log.d(TAG,"start to scan ble device.");
                    scanner.startScan(filters, settings, (android.bluetooth.le.ScanCallback) bleDeviceScanCallback);
                } else {
                    result = false;
                    Log.d(TAG,"ble scanner not available,notice client right now.");
                    // Clears the flag and reports completion at once, because no stop is posted
                    // when result is false.
                    isScan = false;
                    ((BlueScanCallback) bleDeviceScanCallback).getScanCallback().onSuccess();
                }
            } else {
                // Below Android M the adapter-level API is used, so bleDeviceScanCallback holds
                // the LeScanCallback kind, which stopLeScan casts back using the same SDK check.
                BleDeviceScanCallback callback = new BleDeviceScanCallback(scanCallback);
                bleDeviceScanCallback = callback;
                try {
                    mAdapter.startLeScan(callback);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    isScan = false;
                    ((BleDeviceScanCallback) bleDeviceScanCallback).getScanCallback().onSuccess();
                    result = false;
                }
            }
            if (result) {
                Log.d(TAG,"post stop ble scanner work to work queue.");
                // This stop runs on the main looper. delayConnectResponse removes only its own
                // watchdog, so a connect during the scan keeps this stop.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopLeScan();
                    }
                }, millis > 0 ? millis : SCAN_TIME);
            }
        }
    }

    /**
     * Holds the active scan callback of whichever kind the running SDK needs; each use casts it by
     * SDK level.
     */
    Object bleDeviceScanCallback = null;

    /**
     * Does nothing unless a scan is running; otherwise stops it and reports completion to the
     * scan's callback, whether called by the posted timer or directly.
     */
    public void stopLeScan() {
        if (!isScan) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            BluetoothLeScanner scanner = mAdapter.getBluetoothLeScanner();
            // getBluetoothLeScanner returns null when Bluetooth is off; the stop call is then
            // skipped but completion is still reported.
            if (scanner != null) {
                scanner.stopScan((android.bluetooth.le.ScanCallback) bleDeviceScanCallback);
            }
            ((BlueScanCallback) bleDeviceScanCallback).getScanCallback().onSuccess();
        } else {
            mAdapter.stopLeScan((BluetoothAdapter.LeScanCallback) bleDeviceScanCallback);
            ((BleDeviceScanCallback) bleDeviceScanCallback).getScanCallback().onSuccess();
        }
        isScan = false;
    }

    /**
     * Stores the callback for every later success or failure report, then connects with timeout as
     * the watchdog delay in milliseconds.
     */
    public void connect(int timeout, final String address, ConnectCallback connectCallback) {
        BluetoothDevice bluetoothDevice = mAdapter.getRemoteDevice(address);
        if (bluetoothDevice == null) {
            return;
        }
        this.connectCallback = connectCallback;
        connect(timeout, address);
    }

    /**
     * Starts a fresh connection: any previous GATT client is closed and state reset before
     * connectGatt with autoConnect false, and the watchdog is armed for delay ms
     * (CONNECTION_TIME_OUT, 6000 ms, when delay is zero or negative). The method returns at once;
     * the outcome arrives later through BleGattCallback and connectCallback.
     */
    public void connect(int delay, final String address) {
        BluetoothDevice bluetoothDevice = mAdapter.getRemoteDevice(address);
        if (bluetoothDevice == null) {
            return;
        }
        if (mBluetoothGatt != null) {
            try {
                mBluetoothGatt.close();
            } catch (Exception ex) {
                Log.d(TAG, ex.getMessage());
            }
        }
        // Clears characteristics and queues from the old link so isConnected stays false until
        // discovery on the new one finds both characteristics.
        reset();
        //开始连接设备
        mBluetoothGatt = bluetoothDevice.connectGatt(mContext, false, mGattCallback);
        //开始计时连接
        delayConnectResponse(delay);
    }

    public BluetoothDevice getBluetoothDevice() {
        if (mBluetoothGatt == null) {
            return null;
        }
        return mBluetoothGatt.getDevice();
    }

    private boolean isEnable() {
        if (mAdapter != null) {
            return mAdapter.isEnabled();
        }
        return false;
    }

    /**
     * Returns the client to its not-connected state. Clearing the characteristics is what makes
     * isConnected false, since mBluetoothGatt itself is not nulled here.
     */
    private void reset() {
        mWriteCharacteristic = null;
        mReadCharacteristic = null;
        isConnectResponse = false;
        servicesMap.clear();
        mQueue.clear();
        synchronized (mWriteQueue) {
            mWriteQueue.clear();
            // Cleared together with the queue so a write that never completed on the old link
            // cannot block the first write on a new one.
            mWriteBusy = false;
        }
    }

    /**
     * Both are set by onServicesDiscovered, and both being non-null is what isConnected checks.
     */
    private BluetoothGattCharacteristic mWriteCharacteristic = null;
    private BluetoothGattCharacteristic mReadCharacteristic = null;

    /**
     * UUIDs in Bluetooth base-UUID form; mClientConfigUUID is the standard Client Characteristic
     * Configuration descriptor (0x2902), whose value switches notifications on.
     */
    private UUID mServiceUUID = UUID.fromString("0000FEE7-0000-1000-8000-00805F9B34FB");
    private UUID mWriteCharacteristicUUID = UUID.fromString("000036F5-0000-1000-8000-00805F9B34FB");
    private UUID mReadCharacteristicUUID = UUID.fromString("000036F6-0000-1000-8000-00805F9B34FB");
    private UUID mClientConfigUUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    //连接超时仍未就绪则断开并通知失败
    private void delayConnectResponse(int delay) {
        // Removes only an earlier watchdog, so a posted scan stop and callbacks queued through
        // runOnMainThread still run.
        if (mConnectWatchdog != null) {
            mHandler.removeCallbacks(mConnectWatchdog);
        }
        // Example: connect(10000, ...) arms this for 10 s; if the write and read characteristics
        // are not both found by then, isBreakByMyself is set first, the link is closed, and
        // onFailed is reported once.
        mConnectWatchdog = new Runnable() {
            @Override
            public void run() {
                if (!isConnected()) {
                    isBreakByMyself = true;
                    disConnection();
                    connFailed();
                } else {
                    isBreakByMyself = false;
                }
            }
        };
        mHandler.postDelayed(mConnectWatchdog, delay > 0 ? delay : CONNECTION_TIME_OUT);
    }

    //断开蓝牙
    private void disConnection() {
        // Disconnects, closes the GATT client, then resets; the field keeps the closed client, so
        // isConnected depends on reset clearing the characteristics.
        if (mAdapter != null && mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            reset();
        }
    }

    private boolean enableNotification(boolean enable, BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt == null || characteristic == null) {
            return false;
        }
        if (!mBluetoothGatt.setCharacteristicNotification(characteristic, enable)) {
            return false;
        }
        BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(mReadCharacteristicUUID);
        if (clientConfig == null) {
            return false;
        }

        if (enable) {
            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        return mBluetoothGatt.writeDescriptor(clientConfig);
    }

    /**
     * Runs the task inline when already on the main thread and otherwise posts it, so connection
     * results reach the caller on the UI thread.
     */
    private void runOnMainThread(Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
        } else if (mHandler != null) {
            mHandler.post(runnable);
        }
    }

    /**
     * Receives GATT events on a Binder thread rather than the main thread, which is why results go
     * out through runOnMainThread.
     */
    private class BleGattCallback extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, final int status, final int newState) {
            Log.e("BleClient", "onConnectionStateChange。。。" + status + "," + newState);
            // A connected link is not yet usable: services must be discovered first, and only
            // onServicesDiscovered reports success.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                isBreakByMyself = false;
                mBluetoothGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                reset();
                if (!isBreakByMyself) {
                    connFailed();
                }
            }

        }

        //发现服务
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (mBluetoothGatt == null) return;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                //得到服务集合
                List<BluetoothGattService> gattServices = mBluetoothGatt.getServices();
                int count = gattServices.size();
                Log.e("--->", "发现蓝牙服务。。。" + count);
                for (int i = 0; i < count; i++) {
                    BluetoothGattService gattService = gattServices.get(i);

                    String uuid = gattService.getUuid().toString().toLowerCase();
                    // Compares lowercase strings with endsWith, so a service matches when its UUID
                    // text ends with the expected UUID text.
                    if (uuid.endsWith(mServiceUUID.toString().toLowerCase())) {
                        //得到特征值集合
                        List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                        for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                            Log.e("--->", "服务。。。" +characteristic.getUuid().toString());
                            if (characteristic.getUuid().equals(mWriteCharacteristicUUID)) {

                                // A characteristic with the write UUID is accepted only when it
                                // supports writing with or without a response.
                                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0 || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                                    mWriteCharacteristic = characteristic;
                                }
                            }
                            if (characteristic.getUuid().equals(mReadCharacteristicUUID)) {
                                mReadCharacteristic = characteristic;
                                Log.e("--->", "获取读服务成功。。。");
                                // Enables local delivery of notifications; the device sends them
                                // only after the descriptor write below.
                                mBluetoothGatt.setCharacteristicNotification(mReadCharacteristic, true);
                                boolean result = false;
                                List<BluetoothGattDescriptor> clientConfig = mReadCharacteristic.getDescriptors();
                                // Writes ENABLE_NOTIFICATION to the client configuration
                                // descriptor only. Without that descriptor, result stays false
                                // and a failure is reported.
                                for (BluetoothGattDescriptor descriptor : clientConfig) {
                                    if (!mClientConfigUUID.equals(descriptor.getUuid())) {
                                        continue;
                                    }
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    result = mBluetoothGatt.writeDescriptor(descriptor);
                                    break;
                                }
                                // Success is reported once the descriptor write has been started,
                                // not when it completes; on failure mReadCharacteristic stays set.
                                if (result) {
                                    isConnectResponse = true;
                                    connSuccess();
                                } else {
                                    connFailed();
                                }
                            }
                            // Stops walking the characteristics once both are found.
                            if (mWriteCharacteristic != null && mReadCharacteristic != null) {
                                break;
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // 收到通知数据后放入接收队列
            BluetoothGattCharacteristic readCharacteristic = mReadCharacteristic;
            // The field is read into a local once, because reset on another thread may null it
            // between the check and its use.
            if (readCharacteristic != null && characteristic.getUuid().equals(readCharacteristic.getUuid())) {
                byte[] data = characteristic.getValue();
                try {
                    mTasksLocker.lock();
                    // Each byte is appended under the lock, then one waiting reader is woken.
                    for (int i = 0; i < data.length; i++) {
                        mQueue.add(data[i]);
                    }
                    mCondTask.signal();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    mTasksLocker.unlock();
                }
            }
        }

        //characteristic read
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);

        }

        //characteristic write
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Chaining: each completed write sends the next 20-byte chunk from the head of the
            // queue.
            BluetoothGattCharacteristic writeCharacteristic = mWriteCharacteristic;
            // Only completions on the write characteristic advance the chunk queue.
            if (writeCharacteristic != null && characteristic.getUuid().equals(writeCharacteristic.getUuid())) {
                synchronized (mWriteQueue) {
                    mWriteBusy = false;
                    writeNextChunk();
                }
            }
        }
    }

    /**
     * True only after discovery has found both characteristics on the current GATT client; reset,
     * and so any drop, makes it false.
     */
    public boolean isConnected() {
        return mBluetoothGatt != null && mWriteCharacteristic != null && mReadCharacteristic != null;
    }

    private boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * connectCallback is read when the task runs, so a callback replaced by a later connect
     * receives the report.
     */
    private void connFailed() {
        if (connectCallback != null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    connectCallback.onFailed();
                }
            });
        }
    }

    private void connSuccess() {
        if (connectCallback != null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    connectCallback.onSuccess();
                }
            });
        }
    }

    /**
     * Splits value into 20-byte chunks, discarding any chunks left from an earlier buffer.
     * Example: 45 bytes gives counts 3 and the chunks 0–19, 20–39 and 40–44; an empty array gives
     * no chunks and sends nothing. It needs a connected link, because mWriteCharacteristic is
     * dereferenced.
     */
    public boolean writeBuffer(byte[] value) {
        synchronized (mWriteQueue) {
            mWriteQueue.clear();
            int counts = value.length % 20 == 0 ? value.length / 20 : value.length / 20 + 1;
            for (int i = 0; i < counts; i++) {
                byte[] data;
                if (i == counts - 1) {
                    data = Arrays.copyOfRange(value, i * 20, value.length);
                } else {
                    data = Arrays.copyOfRange(value, i * 20, (i + 1) * 20);
                }
                mWriteQueue.add(data);
            }

            // With or without response, only the first chunk goes now, unless a write is still
            // pending, and onCharacteristicWrite sends the rest. The result is always true.
            if ((mWriteCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                writeNextChunk();
            } else if ((mWriteCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                writeNextChunk();
            }
        }
        return true;
    }

    /**
     * Sends the head of the queue unless a write is still pending. Callers hold mWriteQueue.
     */
    private void writeNextChunk() {
        // The size check turns the completion after the last chunk into a no-op, which ends the
        // chain.
        if (!mWriteBusy && mWriteQueue.size() > 0) {
            mWriteCharacteristic.setValue(mWriteQueue.remove(0));
            // Set before the write, as a stack may report the write before writeCharacteristic
            // returns.
            mWriteBusy = true;
            if (!mBluetoothGatt.writeCharacteristic(mWriteCharacteristic)) {
                // A refused write clears the flag so a later writeBuffer can send again; the chunk
                // already removed is not resent.
                mWriteBusy = false;
            }
        }
    }

    /**
     * Static like mQueue: the lock pairs the producer in onCharacteristicChanged with read(), and
     * the condition signals that new data has arrived.
     */
    private static final Lock mTasksLocker = new ReentrantLock();
    private static final Condition mCondTask = mTasksLocker.newCondition();

    /**
     * Blocks until at least one byte has arrived, then returns every byte queued at that moment as
     * one array. An interrupt is swallowed and waiting continues.
     */
    public byte[] read() {
        mTasksLocker.lock();
        byte[] data = null;
        try {
            while (mQueue.isEmpty()) {
                try {
                    mCondTask.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            int len = mQueue.size();
            if (len > 0) {
                data = new byte[len];
                int index = 0;
                while (len > 0) {
                    Byte b = mQueue.poll();
                    if (b == null) {
                        break;
                    }
                    data[index++] = b;
                    len--;
                }
                // Trims the array when fewer bytes were polled than counted, for example when
                // reset clears the queue meanwhile: 5 counted and 3 polled gives a 3-byte array.
                if (index < data.length) {
                    data = Arrays.copyOf(data, index);
                }
            }
        } finally {
            mTasksLocker.unlock();
        }
        return data;
    }

    /**
     * Closes the link and drops the write characteristic and the received bytes; always returns
     * true.
     */
    public boolean closeBleConn() {
        disConnection();
        isBreakByMyself = true;
        mWriteCharacteristic = null;
        mBluetoothManager = null;
        mQueue.clear();
        return true;
    }

    /**
     * Formats each byte as two uppercase hex digits followed by a space, so {0x0A, 0xFF} gives "0A
     * FF "; returns null for null or empty input.
     */
    public String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv.toUpperCase());
            stringBuilder.append(" ");
        }
        return stringBuilder.toString();
    }

    public int read(byte[] data, int off, int iMaxLength) {
        return 0;
    }
}
