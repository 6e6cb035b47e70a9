// Stand-in for the bond listener of the unserved com.inuker.bluetooth library
// (com.inuker.bluetooth.library.receiver.listener.BluetoothBondListener).
package com.inuker.bluetooth.library.receiver.listener;

public interface BluetoothBondListener {
    /**
     * @param bondState BluetoothDevice.BOND_NONE, BOND_BONDING or BOND_BONDED
     */
    void onBondStateChanged(String mac, int bondState);
}
