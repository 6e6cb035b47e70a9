/*
 * Carries bytes over a pair of USB bulk endpoints. The constructor keeps the connection and the in
 * and out endpoints, onOpen wraps them in endpoint streams, and onRead pulls bytes from the input
 * stream into a Netty buffer. onClose closes both streams and drops them, after which reads return
 * 0 and the stream getters return null.
 */
package com.draronex.diagnostic.rpc.channels;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.util.Log;

import com.draronex.diagnostic.fwcom.usb.UsbEndPointInputStream;
import com.draronex.diagnostic.fwcom.usb.UsbEndPointOutputStream;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UsbClientChannel extends ClientChannelImpl {
    private static final String TAG = "UsbChannel";
    private UsbDeviceConnection usbDeviceConnection;
    private UsbEndpoint epBulkIn;
    private UsbEndpoint epBulkOut;
    private UsbEndPointInputStream inputStream;
    private UsbEndPointOutputStream outputStream;

    public UsbClientChannel(UsbDeviceConnection connection, UsbEndpoint ep_in, UsbEndpoint ep_out) {
        epBulkIn = ep_in;
        epBulkOut = ep_out;
        usbDeviceConnection = connection;
    }

    @Override
    protected void onOpen() throws Exception {
        inputStream = new UsbEndPointInputStream(usbDeviceConnection, epBulkIn);
        outputStream = new UsbEndPointOutputStream(usbDeviceConnection, epBulkOut);
    }

    @Override
    protected void onClose() {
        try {
            outputStream.close();
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The fields are cleared in finally, so a failing close still leaves the channel in
            // the closed state.
            inputStream = null;
            outputStream = null;
        }
    }


    @Override
    protected synchronized int onRead(ByteBuf buffer) throws IOException {
        InputStream in = getInputStream();
        // No stream exists before onOpen or after onClose, so the read reports nothing instead of
        // failing.
        if (in == null) return 0;
        try {
            byte[] data = new byte[1024];
            int len = in.read(data);
            // An end of stream (-1) and an empty read both count as 0 bytes.
            if (len <= 0) return 0;
            Log.d(TAG, "read usb data in channel:" + len);
            buffer.writeBytes(data, 0, len);
            return len;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public InputStream getInputStream() {
        return inputStream;
    }

    @Override
    public OutputStream getOutputStream() {
        return outputStream;
    }

    /**
     * Only streams that exist now get these values. Streams made by a later onOpen do not receive
     * them, so call this after opening.
     */
    public void setTimeout(int writeTimeoutMs, int readTimeoutMs) {
        if (inputStream != null) {
            inputStream.setTransferTimeout(readTimeoutMs);
        }
        if (outputStream != null) {
            outputStream.setTransferTimeout(writeTimeoutMs);
        }
    }
}
