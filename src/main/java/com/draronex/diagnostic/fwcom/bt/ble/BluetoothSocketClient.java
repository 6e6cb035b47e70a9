/*
 * Keeps one RFCOMM link to the address it was last given. open drops any old socket, dials the
 * service UUID and keeps the socket's streams. read and write go through those streams and throw
 * IOException once close has cleared them. Each attempt reports its result to the ConnectionStatus
 * listener through postState, whether it succeeds or fails.
 */
package com.draronex.diagnostic.fwcom.bt.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fwcom.communicate.ConnectionStatus;
import com.draronex.diagnostic.fwcom.communicate.IClient;
import com.draronex.diagnostic.rpc.channels.BTClientChannel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Classic Bluetooth client over an RFCOMM socket to the serial port profile. connect blocks until
 * the link is up or has failed and reports the outcome to the state listener.
 */
public class BluetoothSocketClient extends IClient {

    private static final String TAG = "BluetoothSocketClient";
    private static final UUID SPP_UUID = UUID.fromString(BTClientChannel.DEFAULT_UUID_STRING);

    // Volatile and not locked: close() from another thread must be able to abort a blocked
    // connect() or read().
    private volatile BluetoothSocket socket;
    private volatile InputStream inputStream;
    private volatile OutputStream outputStream;
    private String address;
    private ConnectionStatus connectionStatus;

    /**
     * A link to the same address that is still up is kept unless ignoreLastConnected is set, in
     * which case it is dropped and dialled again.
     */
    @Override
    public boolean connect(String address) {
        // ignoreLastConnected is inherited from IClient. In the reuse case the listener is still
        // told the link is up, so callers get a report either way.
        if (!ignoreLastConnected && isConnected() && TextUtils.equals(address, this.address)) {
            postState(true, null);
            return true;
        }
        this.address = address;
        return open();
    }

    @Override
    public int read(byte[] buf, int off, int iMaxLength) throws IOException {
        // The field is copied into a local first. A close on another thread between the null check
        // and the read then cannot cause a NullPointerException.
        InputStream in = this.inputStream;
        if (in == null) {
            throw new IOException("connection break");
        }
        int size = in.read(buf, off, iMaxLength);
        // An end of stream (-1) becomes an exception, so callers never get a negative count.
        if (size < 0) {
            throw new IOException("connection closed by remote device");
        }
        return size;
    }

    @Override
    public byte[] read() throws IOException {
        byte[] buf = new byte[512];
        int size = read(buf, 0, buf.length);
        // Each call returns at most 512 bytes, trimmed to what arrived. For example, 20 bytes read
        // give a 20-byte array.
        return Arrays.copyOf(buf, size);
    }

    @Override
    public boolean write(byte[] data) throws IOException {
        OutputStream out = this.outputStream;
        if (out == null) {
            throw new IOException("connection break");
        }
        out.write(data);
        out.flush();
        return true;
    }

    @Override
    public boolean close() {
        BluetoothSocket s = this.socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The fields are cleared even when closing the socket failed, so close always ends with no
        // link.
        this.socket = null;
        this.inputStream = null;
        this.outputStream = null;
        return true;
    }

    @Override
    public String getAddress() {
        // Gives null while there is no link, even though an address is still stored.
        if (!isConnected()) {
            return null;
        }
        return address;
    }

    @Override
    public boolean isConnected() {
        BluetoothSocket s = this.socket;
        return s != null && s.isConnected();
    }

    @Override
    public boolean reConnect() {
        // This only works after an earlier connect has stored an address.
        if (TextUtils.isEmpty(this.address)) {
            return false;
        }
        return open();
    }

    @Override
    public void setonClientState(ConnectionStatus state) {
        this.connectionStatus = state;
    }

    private boolean open() {
        close();
        IOException error = null;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // checkBluetoothAddress rejects null and malformed addresses before the adapter is
            // asked for a device.
            if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(this.address)) {
                throw new IOException("bluetooth device not available:" + this.address);
            }
            BluetoothDevice device = adapter.getRemoteDevice(this.address);
            // Discovery slows a new RFCOMM connection down.
            adapter.cancelDiscovery();
            BluetoothSocket s = device.createRfcommSocketToServiceRecord(SPP_UUID);
            // The socket is stored before the blocking connect, so close on another thread can
            // abort the connect.
            this.socket = s;
            s.connect();
            this.inputStream = s.getInputStream();
            this.outputStream = s.getOutputStream();
        } catch (IOException | RuntimeException e) {
            Log.d(TAG, "connect " + this.address + " failed:" + e.getMessage());
            // A runtime failure is wrapped, so the listener always gets an IOException.
            error = e instanceof IOException ? (IOException) e : new IOException(e);
        }
        if (error != null) {
            close();
        }
        // A socket that a concurrent close shut during setup counts as failed and is reported as
        // "connection break".
        boolean connected = error == null && isConnected();
        postState(connected, connected ? null : (error != null ? error : new IOException("connection break")));
        return connected;
    }

    private void postState(boolean state, Exception error) {
        ConnectionStatus status = this.connectionStatus;
        if (status != null) {
            try {
                // Exceptions thrown by the listener are caught, so they never escape connect or
                // reConnect.
                status.onState(state, error);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
