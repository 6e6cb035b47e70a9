/*
 * Adapts the platform's legacy LE scan callback to a ScanCallback, passing each scanned device,
 * its RSSI and its raw scan record straight through.
 */
package com.draronex.diagnostic.fwcom.bt.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * <h1 align=center>《BLE设备扫描回调函数》</h1>
 */
public class BleDeviceScanCallback implements BluetoothAdapter.LeScanCallback {

    private ScanCallback mScanCallback;

    public BleDeviceScanCallback(ScanCallback callback) {
        mScanCallback = callback;
    }

    @Override
    public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        // With a null callback, scan results are silently dropped.
        if (mScanCallback != null) {
            mScanCallback.onScanning(bluetoothDevice, rssi, scanRecord);
        }
    }

    public ScanCallback getScanCallback() {
        return mScanCallback;
    }

}
