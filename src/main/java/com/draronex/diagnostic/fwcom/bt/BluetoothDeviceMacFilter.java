/*
 * Matches a Bluetooth device whose address equals the given MAC, ignoring letter case.
 */
package com.draronex.diagnostic.fwcom.bt;

import android.bluetooth.BluetoothDevice;

public class BluetoothDeviceMacFilter implements IBluetoothDeviceFilter {

    private String mac;
    public BluetoothDeviceMacFilter(String mac)
    {
        this.mac=mac;
    }

    @Override
    public boolean isMatch(BluetoothDevice bluetoothDevice) {
        // A null mac throws NullPointerException here rather than returning false.
        return  bluetoothDevice.getAddress().toLowerCase().equals(mac.toLowerCase());
    }
}
