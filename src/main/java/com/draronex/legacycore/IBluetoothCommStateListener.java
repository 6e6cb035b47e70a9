package com.draronex.legacycore;

/**
 * Callbacks for Bluetooth link changes. A close carries the exception that caused it.
 */
public interface IBluetoothCommStateListener {
    void onBluetoothCommClosed(Exception e);

    void onBluetoothCommOpened();
}
