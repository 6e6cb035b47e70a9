package com.draronex.diagnostic.fwcom.communicate;

import java.io.IOException;

/**
 * A byte-stream client to one remote device, addressed by a string such as a Bluetooth MAC.
 * Classic clients fill the caller's buffer through read(byte[], int, int); message based clients
 * hand out whole arrays through read().
 */
public abstract class IClient {

    /**
     * When set, connect opens a fresh link instead of reusing one left from an earlier connection,
     * e.g. after the adapter was restarted.
     */
    protected boolean ignoreLastConnected;

    public abstract boolean connect(String address);

    public abstract int read(byte[] buf, int off, int iMaxLength) throws IOException;

    public abstract byte[] read() throws IOException;

    public abstract boolean write(byte[] data) throws IOException;

    public abstract boolean close();

    /**
     * Address of the connected device, null while not connected.
     */
    public abstract String getAddress();

    public abstract boolean isConnected();

    /**
     * Connects again to the last address; true when the link is back.
     */
    public abstract boolean reConnect();

    public abstract void setonClientState(ConnectionStatus state);

    public void setIgnoreLastConnected(boolean ignoreLastConnected) {
        this.ignoreLastConnected = ignoreLastConnected;
    }
}
