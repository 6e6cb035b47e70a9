/*
 * Picks the IClient implementation for a Bluetooth type: BLE gets BluetoothGattClient, and any
 * other value, including NORMAL, gets BluetoothSocketClient.
 */
package com.draronex.diagnostic.fwcom.bt.ble;

import com.draronex.diagnostic.fwcom.communicate.IClient;

public class BlueClientFactory {
    public static IClient newBuilder(BluetoothType type) {
        if (type == BluetoothType.BLE) {
            return new BluetoothGattClient();
        } else {
            return new BluetoothSocketClient();
        }
    }
    public enum BluetoothType {
        BLE, NORMAL
    }
}
