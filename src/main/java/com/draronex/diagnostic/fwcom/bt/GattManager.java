/*
 * Bridges Android's asynchronous BLE GATT callbacks to a blocking connect call and a pair of byte
 * streams. connect blocks until service discovery has found the configured service and read
 * characteristic, enabled notifications on it and built the input and output streams. The
 * discovery callback then signals the waiting thread. Incoming notification and read values are
 * pushed into the input stream. mGatt serves as the ready flag: it stays null until discovery
 * succeeds and is cleared by disconnect, whether that is called directly or from a disconnected
 * state callback.
 */
package com.draronex.diagnostic.fwcom.bt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.text.TextUtils;
import android.util.Log;

import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * <h1 align=center>《BLE GATT BLE设备连接管理器》</h1>
 */
public class GattManager extends BluetoothGattCallback {

    private static final String TAG = "GattManager";

    /**
     * Null until onServicesDiscovered finishes setup; the connection callbacks test it to decide
     * whether to start discovery and whether setup has already happened.
     */
    private BluetoothGatt mGatt;
    private BLEInputStream mInputStream;
    private BLEOutputStream mOutputStream;

    /**
     * connect waits on connectCondition while holding connectLock, and stopWaiting signals it from
     * the discovery callback; connectSyncroot stops a second connect call from waiting at the same
     * time.
     */
    private Lock connectLock;
    private Condition connectCondition;
    private Object connectSyncroot;

    private Lock disconnectLock;
    private Condition disconnectCondition;
    private Object disconnectSyncroot;

    private Object mConnStateSyncroot;

    private String service;
    private String readCharacteristic;
    private String writeCharacteristic;

    /**
     * Filled in by onServicesDiscovered; the read characteristic must be found and must accept
     * notification, or setup stops and no waiter is signalled.
     */
    private BluetoothGattService gattService;
    private BluetoothGattCharacteristic gattReadCharacteristic;
    private BluetoothGattCharacteristic gattWriteCharacteristic;

    public BLEInputStream getInputStream() {
        return mInputStream;
    }

    public BLEOutputStream getOutputStream() {
        return mOutputStream;
    }

    /**
     * Returns true at once when setup is already done. Otherwise it waits up to mills milliseconds
     * for the discovery signal and returns false on timeout or interrupt. On a signal it stores
     * gatt and returns the result of gatt.connect(). For example, with mills 5000 and discovery
     * finishing after 2000 ms, the wait returns true after about 2000 ms.
     */
    public boolean connect(BluetoothGatt gatt, int mills) {
        synchronized (connectSyncroot) {
            if (mGatt == null) {
                boolean result = false;
                connectLock.lock();
                try {
                    result = mGatt != null || connectCondition.await(mills, TimeUnit.MILLISECONDS);
                    if (result) {
                        mGatt = gatt;
                        result = gatt.connect();
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so callers can still see it; result stays false.
                    Thread.currentThread().interrupt();
                } finally {
                    connectLock.unlock();
                }
                return result;
            } else {
                return true;
            }
        }
    }

    /**
     * Returns false, with mGatt left set, if the platform disconnect or close throws. Errors while
     * closing the streams are ignored and still give true. A second call after success returns
     * true without doing anything.
     */
    public boolean disconnect() {
        synchronized (disconnectSyncroot) {
            if (mGatt == null) {
                return true;
            }
            try {
                mGatt.disconnect();
                mGatt.close();
            } catch (Exception e) {
                return false;
            }
            try {
                mGatt = null;
                if (mInputStream != null) {
                    mInputStream.close();
                }
                if (mOutputStream != null) {
                    mOutputStream.close();
                }
            } catch (Exception e) {

            }
            return true;
        }
    }

    public String getService() {
        return service;
    }

    public String getReadCharacteristic() {
        return readCharacteristic;
    }

    public String getWriteCharacteristic() {
        return writeCharacteristic;
    }

    /**
     * UUIDs are kept as strings and parsed only during discovery, so a malformed one shows up
     * there as an IllegalArgumentException from UUID.fromString. An empty read or write UUID skips
     * that characteristic's lookup.
     */
    public GattManager(String serviceUUID, String readCharacterUUID, String writeCharacterUUID) {
        service = serviceUUID;
        readCharacteristic = readCharacterUUID;
        writeCharacteristic = writeCharacterUUID;

        connectLock = new ReentrantLock();
        connectCondition = connectLock.newCondition();
        connectSyncroot = new Object();

        disconnectLock = new ReentrantLock();
        disconnectCondition = connectLock.newCondition();
        disconnectSyncroot = new Object();

        mConnStateSyncroot = new Object();
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        synchronized (mConnStateSyncroot) {
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                // Discovery starts only while setup is incomplete, so a repeated connected event
                // on a ready link does not run it again.
                if (mGatt == null) {
                    gatt.discoverServices();
                    Log.i(TAG, "ble device has connected");
                }
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                Log.i(TAG, "ble device has disconnected");
                // Tears down the gatt and the streams so that a later connect starts from scratch.
                disconnect();
            }
        }

    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Ignores failed discovery, and any repeat after the streams already exist.
        if ((status == BluetoothGatt.GATT_SUCCESS) && (mGatt == null)) {
            gattService = gatt.getService(UUID.fromString(service));
            if (gattService == null) {
                return;
            }
            if (!TextUtils.isEmpty(readCharacteristic)) {
                gattReadCharacteristic = gattService.getCharacteristic(UUID.fromString(readCharacteristic));
            }
            if (!TextUtils.isEmpty(writeCharacteristic)) {
                gattWriteCharacteristic = gattService.getCharacteristic(UUID.fromString(writeCharacteristic));
            }
            // If the read characteristic is absent or enabling notification fails, the method
            // returns without signalling, so connect times out and returns false.
            if (gattReadCharacteristic != null) {
                if (gatt.setCharacteristicNotification(gattReadCharacteristic, true)) {
                    BluetoothGattDescriptor[] descriptors = gattReadCharacteristic
                            .getDescriptors().toArray(new BluetoothGattDescriptor[] {});
                    for (BluetoothGattDescriptor descriptor : descriptors) {
                        if (descriptor != null) {
                            // descriptor values are left unchanged for both notify and indicate
                            if ((gattReadCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                            } else if ((gattReadCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                            }
                        }
                    }
                    // Set before signalling; from here on, onConnectionStateChange and this method
                    // treat the link as ready.
                    this.mGatt = gatt;
                    mInputStream = new BLEInputStream(this.mGatt, service, readCharacteristic);
                    mOutputStream = new BLEOutputStream(this.mGatt, service, writeCharacteristic);
                    // Signals only once the streams are built.
                    stopWaiting(true);
                }
            }
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        // Values that arrive before the streams exist are dropped, and null or empty values are
        // skipped, so only non-empty payloads reach the stream.
        if (mInputStream != null) {
            byte[] bfs = characteristic.getValue();
            if (bfs != null && bfs.length > 0) {
                Log.i(TAG, "received " + bfs.length + " bytes");
                mInputStream.write(bfs, bfs.length);
            }
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        // Notifications on the enabled read characteristic arrive here and feed the same input
        // stream as direct reads.
        if (mInputStream != null) {
            byte[] bfs = characteristic.getValue();
            if (bfs != null && bfs.length > 0) {
                Log.i(TAG, "received " + bfs.length + " bytes");
                mInputStream.write(bfs, bfs.length);

            }
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorRead(gatt, descriptor, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        super.onReliableWriteCompleted(gatt, status);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);
    }

    /**
     * Picks the lock and condition for the connect or disconnect side, waits up to one second for
     * the lock, then wakes one waiting thread. Within this class it is only called for the connect
     * side, from onServicesDiscovered.
     */
    private void stopWaiting(boolean isConnect) {
        Lock lock = (isConnect ? connectLock : disconnectLock);
        Condition condition = (isConnect ? connectCondition : disconnectCondition);
        if (lock != null) {
            try {
                lock.tryLock(1000, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                condition.signal();
                lock.unlock();
            }
        }
    }

}
