/*
 * Turns each LE scan result into a call to ScanCallback.onScanning with the device, its signal
 * strength and the raw advertisement bytes. Single results and batch results take the same path
 * through forward. A failed scan is only logged.
 */
package com.draronex.diagnostic.fwcom.bt.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.util.Log;

import java.util.List;

/**
 * LE scanner callback (API 21 and above) that hands each result to a ScanCallback. The end of the
 * scan is reported by BlueClient.stopLeScan, not here.
 */
public class BlueScanCallback extends android.bluetooth.le.ScanCallback {

    private static final String TAG = "BlueScanCallback";

    private ScanCallback mScanCallback;

    public BlueScanCallback(ScanCallback callback) {
        mScanCallback = callback;
    }

    public ScanCallback getScanCallback() {
        return mScanCallback;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        forward(result);
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        // A null batch is ignored, not passed on as an empty scan.
        if (results == null) {
            return;
        }
        for (ScanResult result : results) {
            forward(result);
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        // The ScanCallback is not told about the failure.
        Log.d(TAG, "ble scan failed:" + errorCode);
    }

    private void forward(ScanResult result) {
        // With no ScanCallback, or a null result, nothing is reported.
        if (mScanCallback == null || result == null) {
            return;
        }
        BluetoothDevice device = result.getDevice();
        ScanRecord record = result.getScanRecord();
        // A result with no scan record is passed on with null bytes, not an empty array.
        mScanCallback.onScanning(device, result.getRssi(), record != null ? record.getBytes() : null);
    }
}
