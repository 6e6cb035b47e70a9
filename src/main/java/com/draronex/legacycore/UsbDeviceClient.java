/*
 * Adapts the IDeviceClient interface to the UsbDeviceManager singleton, passing each call straight
 * through. Reads without a timeout use 3000 ms, and writes go through batchwrite with the same
 * limit.
 */
package com.draronex.legacycore;

import com.draronex.diagnostic.fwcom.vci.IClientStateListener;
import com.draronex.diagnostic.fwcom.vci.IDeviceClient;

public class UsbDeviceClient extends IDeviceClient {
    private int DEFAULT_READ_TIMEOUT = 3000;

    @Override
    public boolean connect(String addr) {
        return UsbDeviceManager.getInstance().connect(addr);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) {
        return read(buffer, offset, length, DEFAULT_READ_TIMEOUT);
    }

    @Override
    public int read(byte[] buffer, int offset, int length, int timeout) {
        return UsbDeviceManager.getInstance().read(buffer, offset, length, timeout);
    }

    @Override
    public byte[] read() {
        return UsbDeviceManager.getInstance().read();
    }

    @Override
    public boolean write(byte[] buffer) {
        // Sends through batchwrite with a fixed 3000 ms limit.
        return UsbDeviceManager.getInstance().batchwrite(buffer, 3000);
    }

    @Override
    public boolean close() {
        return UsbDeviceManager.getInstance().closeDevice();
    }

    @Override
    public boolean isConnected() {
        return UsbDeviceManager.getInstance().isConnected();
    }

    @Override
    public void setStateListener(IClientStateListener listener) {
        UsbDeviceManager.getInstance().setClientStateListener(listener);
    }
}
