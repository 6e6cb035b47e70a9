/*
 * Adapts the shared BlueClient singleton to the IClient interface, so every instance drives the
 * same BLE link and receive queue. connect only starts the attempt and returns true; the outcome
 * arrives later through onSuccess or onFailed, which forward it to the ConnectionStatus set by
 * setonClientState.
 */
package com.draronex.diagnostic.fwcom.bt.ble;

import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.communicate.ConnectionStatus;
import com.draronex.diagnostic.fwcom.communicate.IClient;

import java.io.IOException;

/**
 * BLE client; reConnect() waits up to 5s for the connection to come back.
 */
public class BluetoothGattClient extends IClient implements ConnectCallback {
    private String address;
    ConnectionStatus bluetoonthState;

    /**
     * Initializes the singleton with the holder's context; only the first init in the process
     * takes effect.
     */
    public BluetoothGattClient() {
        BlueClient.getInstance().init(ContextHolder.getContext());
    }

    @Override
    public boolean connect(String address) {
        this.address = address;
        // Arms a 10000 ms connection watchdog in BlueClient and registers this object to receive
        // the result.
        BlueClient.getInstance().connect(10000, address, BluetoothGattClient.this);
        return true;
    }

    @Override
    public int read(byte[] buf, int off, int iMaxLength) {
        return 0;
    }

    @Override
    public byte[] read() {
        return BlueClient.getInstance().read();
    }

    @Override
    public boolean write(byte[] c) {
        return BlueClient.getInstance().writeBuffer(c);
    }

    @Override
    public boolean close() {
        return BlueClient.getInstance().closeBleConn();
    }

    @Override
    public String getAddress() {
        // Returns the address last passed to connect, and only while the link is usable.
        if (!isConnected()) {
            return null;
        }
        return address;
    }

    @Override
    public boolean isConnected() {
        return BlueClient.getInstance().isConnected();
    }

    @Override
    public boolean reConnect() {
        // Reuses the stored address and keeps the callback registered by connect, then polls
        // isConnected every 10 ms.
        BlueClient.getInstance().connect(5, address);
        long startTime = System.currentTimeMillis();
        while ((System.currentTimeMillis() - startTime < 5000)) {
            if (isConnected()) return true;
            MiscUtils.sleep(10);
        }
        return false;
    }

    @Override
    public void setonClientState(ConnectionStatus state) {
        bluetoonthState = state;
    }

    @Override
    public void onSuccess() {
        if (bluetoonthState != null) {
            bluetoonthState.onState(true, null);
        }
    }

    @Override
    public void onFailed() {
        if (bluetoonthState != null) {
            // Timeouts and drops arrive alike as the same IOException.
            bluetoonthState.onState(false, new IOException("connection break"));
        }
    }
}
