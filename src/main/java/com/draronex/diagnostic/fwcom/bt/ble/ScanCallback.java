package com.draronex.diagnostic.fwcom.bt.ble;

import android.bluetooth.BluetoothDevice;

/**
 * Receives the devices a BLE scan of BlueClient finds, then one onSuccess when the scan is over
 * (also when it could not start).
 */
public interface ScanCallback {
    void onScanning(BluetoothDevice device, int rssi, byte[] scanRecord);

    void onSuccess();
}
