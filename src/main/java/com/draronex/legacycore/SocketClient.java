/*
 * Adapts the IDeviceClient contract to the shared SocketManager singleton, so every SocketClient
 * instance works on the same connection and listener. Connect, close, write, the three-argument
 * read and isConnected pass straight through. The timed read always returns 0, and the no-argument
 * read always returns an empty array.
 */
package com.draronex.legacycore;

import com.draronex.diagnostic.fwcom.vci.IClientStateListener;
import com.draronex.diagnostic.fwcom.vci.IDeviceClient;

public class SocketClient extends IDeviceClient {

    @Override
    public boolean connect(String host) {
        return SocketManager.getInstance().connect(host);
    }

    @Override
    public boolean close() {
        return SocketManager.getInstance().close();
    }

    @Override
    public boolean write(byte[] buffer) {
        return SocketManager.getInstance().write(buffer);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) {
        return SocketManager.getInstance().read(buffer, offset, length);
    }

    @Override
    public int read(byte[] buffer, int offset, int length, int timeout) {
        return 0;
    }

    @Override
    public byte[] read() {
        return new byte[0];
    }

    @Override
    public boolean isConnected() {
        return SocketManager.getInstance().isConnected();
    }

    /**
     * Replaces the listener on the shared manager, so it affects every SocketClient.
     */
    @Override
    public void setStateListener(IClientStateListener stateListener) {
        SocketManager.getInstance().setStateListener(stateListener);
    }
}
