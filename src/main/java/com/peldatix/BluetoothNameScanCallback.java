/*
 * Watches a BLE scan for the first device whose name exactly matches the wanted name. On a match
 * it saves that device as the user's last Bluetooth device, persists the settings, sends the
 * device to the JavaScript side through the plugin, and then stops the scan.
 */
package com.peldatix;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.bt.ble.BlueClient;
import com.draronex.diagnostic.fwcom.bt.ble.ScanCallback;
import com.draronex.settings.UserProfile;

import java.util.ArrayList;
import java.util.List;

class BluetoothNameScanCallback implements ScanCallback {

    BluetoothNameScanCallback(final DiagnosticApplicationPlugin plugin, final String bluetoothName, final JavascriptEvent event) {
        this.plugin = plugin;
        this.bluetoothName = bluetoothName;
        this.event = event;
    }

    @Override
    public void onScanning(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord)
    {
        List list = new ArrayList();
        // A null device, a device with no name, or a device with a different name is ignored, so
        // the scan keeps running until a match arrives.
        if (bluetoothDevice == null || TextUtils.isEmpty(bluetoothDevice.getName()) || !bluetoothDevice.getName().equals(bluetoothName)) {
            return;
        }
        UserProfile.FavouriteBluetoothDevice device = new UserProfile.FavouriteBluetoothDevice();
        device.setMac(bluetoothDevice.getAddress());
        device.setName(bluetoothDevice.getName());
        list.add(device);
        // The device is stored and the profile is marked changed before persist runs, so the saved
        // settings include the new device.
        DiagnosticApplicationPlugin.applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().setLastBluetoothDevice(device);
        DiagnosticApplicationPlugin.applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().setChanged(true);
        DiagnosticApplicationPlugin.applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().persist();
        // The data is a one-element list holding the matched device. The event's code is whatever
        // the caller set before the scan.
        event.setData(list);
        event.setFrom("BluetoothManager");
        this.plugin.retResult(this.event.toString(), true);
        // The scan is stopped only after the result has been sent.
        BlueClient.getInstance().stopLeScan();
    }

    @Override
    public void onSuccess()
    {
    }

    final String bluetoothName;
    final DiagnosticApplicationPlugin plugin;
    final JavascriptEvent event;
}
