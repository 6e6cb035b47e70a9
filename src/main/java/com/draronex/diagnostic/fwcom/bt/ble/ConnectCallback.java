package com.draronex.diagnostic.fwcom.bt.ble;

/**
 * Outcome of a BlueClient connect, delivered on the main thread: onSuccess once the notify
 * characteristic is set up, onFailed on timeout or when the link drops.
 */
public interface ConnectCallback {
    void onSuccess();

    void onFailed();
}
