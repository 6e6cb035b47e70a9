/*
 * Matches a Bluetooth device whose name equals the given name, ignoring letter case.
 */
package com.draronex.diagnostic.fwcom.bt;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

public class BluetoothDeviceNameFilter implements IBluetoothDeviceFilter {

    private String name;
    public BluetoothDeviceNameFilter(String name)
    {
        this.name=name;
    }

    @Override
    public boolean isMatch(BluetoothDevice bluetoothDevice) {
        // A null or empty name on either side never matches, so unnamed devices are skipped and an
        // empty filter matches nothing.
        if (TextUtils.isEmpty(bluetoothDevice.getName()) || TextUtils.isEmpty(name))
            return false;
        return bluetoothDevice.getName().toLowerCase().equals(name.toLowerCase());
    }
}
