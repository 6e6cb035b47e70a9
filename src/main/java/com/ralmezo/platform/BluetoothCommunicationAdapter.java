/*
 * Instance-based Bluetooth link that wraps one IClientChannel. connect resolves the device and
 * picks a BLE channel with fixed service and characteristic UUIDs when the name contains "ASD60",
 * otherwise a classic channel. It then opens the channel and notifies the listener. sendData
 * writes to the channel's output stream, and getData reads one byte at a time from its input
 * stream. getBytes always returns -1 and clearBuffer does nothing. close releases the channel and
 * reports to the listener.
 */
package com.ralmezo.platform;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.draronex.diagnostic.rpc.channels.BLEClientChannel;
import com.draronex.diagnostic.rpc.channels.BTClientChannel;
import com.draronex.diagnostic.rpc.channels.IClientChannel;
import com.draronex.legacycore.IBluetoothCommStateListener;

import java.io.IOException;

public class BluetoothCommunicationAdapter {
    /**
     * These UUIDs give the GATT service and the read and write characteristics used for devices
     * whose name contains "ASD60".
     */
    private static final String ASD60_ServiceUUID = "0000FEE7-0000-1000-8000-00805F9B34FB";
    private static final String ASD60_ReadCharacteristicUUID = "000036F6-0000-1000-8000-00805F9B34FB";
    private static final String ASD60_WriteCharacteristicUUID = "000036F5-0000-1000-8000-00805F9B34FB";

    private Context context;
    private IClientChannel channel;

    private IBluetoothCommStateListener stateListener;

    public BluetoothCommunicationAdapter(Context context, IBluetoothCommStateListener listener) {
        this.context = context;
        this.stateListener = listener;
    }

    private void postOpened() {
        IBluetoothCommStateListener listener = stateListener;
        if (listener != null) {
            try {
                listener.onBluetoothCommOpened();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void postClosed(Exception error) {
        IBluetoothCommStateListener listener = stateListener;
        if (listener != null) {
            try {
                listener.onBluetoothCommClosed(error);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null if there is no adapter, the adapter is not on, or the address is invalid. It
     * cancels discovery before handing back the device.
     */
    private BluetoothDevice prepareConnect(String address) {
        BluetoothDevice device = null;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null)
            return null;
        if (adapter.getState() != BluetoothAdapter.STATE_ON)
            return null;

        boolean available = BluetoothAdapter.checkBluetoothAddress(address);
        if (available)
            device = adapter.getRemoteDevice(address);
        if (device == null)
            return null;
        if (adapter.isDiscovering())
            adapter.cancelDiscovery();

        return device;
    }

    private IClientChannel buildClientChannelFromDevice(BluetoothDevice device) {
        String deviceName = device.getName();
        // A null name, or one without "ASD60", falls through to a classic Bluetooth channel.
        if (deviceName != null && deviceName.contains("ASD60")) {
            return new BLEClientChannel(
                    device,
                    this.context,
                    ASD60_ServiceUUID,
                    ASD60_ReadCharacteristicUUID,
                    ASD60_WriteCharacteristicUUID);
        }
        return new BTClientChannel(device);
    }

    public boolean connect(final String address) {
        BluetoothDevice device = prepareConnect(address);
        if (device == null) {
            return false;
        }

        IClientChannel channel = buildClientChannelFromDevice(device);
        // The channel is stored before open, so after a failed open it is still held: isConnected
        // reports false through isOpened, and close can still release it.
        this.channel = channel;

        if (this.channel == null) {
            return false;
        }

        boolean ret = this.channel.open();

        if (ret) {
            // The listener hears of an open only when open returned true.
            postOpened();
        }

        return ret;
    }

    public boolean sendData(byte[] data) {
        if (this.channel == null) {
            return false;
        }
        try {
            this.channel.getOutputStream().write(data);
            return true;
        } catch (Exception e) {
            // Any write failure closes the channel and reports the exception to the listener.
            close(e);
            return false;
        }
    }

    public char getData() {
        IClientChannel channel = this.channel;
        if (channel == null) {
            return 0xFFFF;
        }

        int value = 0x00;
        try {
            value = channel.getInputStream().read();
            // End of stream returns 0xFFFF, the same value as having no channel.
            if (value == -1) {
                return 0xFFFF;
            }
        } catch (IOException | NullPointerException e) {
            // A channel closed meanwhile has no stream left; only the channel that failed is
            // closed, not one that a later connect put in its place.
            e.printStackTrace();
            synchronized (this) {
                if (this.channel == channel)
                    close(e);
            }
            return 0xFFFF;
        }
        if (value < 0)
            value += 256;
        return (char) value;
    }

    public int getBytes(byte[] buff, int offset, int timeout) {
        return -1;
    }

    public void clearBuffer() {
    }

    public boolean isConnected() {
        // A channel that is held but failed to open or has dropped reports false.
        return this.channel != null && this.channel.isOpened();
    }

    public synchronized void close() {
        close(null);
    }

    public synchronized void close(Exception error) {
        // A null channel makes a repeated close a no-op, so the listener is told of each channel's
        // closing once. The method locks on this, the same lock getData takes before its own
        // close.
        if (this.channel == null) {
            return;
        }

        this.channel.close();
        this.channel = null;

        postClosed(error);
    }
}
