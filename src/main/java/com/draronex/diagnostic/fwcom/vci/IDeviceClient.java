/*
 * Declares the operations a device connection must provide: connecting to an address, reading and
 * writing raw bytes, reporting connection state, registering a state listener, and closing.
 */
package com.draronex.diagnostic.fwcom.vci;

public abstract class IDeviceClient {

    public abstract byte[] read();

    public abstract int read(byte[] buffer, int offset, int length);

    public abstract int read(byte[] buffer, int offset, int length, int timeout);

    public abstract boolean write(byte[] data);

    public abstract boolean isConnected();

    public abstract boolean connect(String address);

    public abstract void setStateListener(IClientStateListener listener);

    public abstract boolean close();

}
