/*
 * Writes to a USB bulk OUT endpoint as an OutputStream. Data goes out in chunks no larger than the
 * endpoint's max packet size, each sent with transferTimeout in milliseconds.
 */
package com.draronex.diagnostic.fwcom.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Usb端点发送流(仅限输出端点)
 */
public class UsbEndPointOutputStream extends OutputStream {
    private static final String TAG = "UsbOutputStream";
    private UsbDeviceConnection usbDeviceConnection;
    private UsbEndpoint ep;
    private int transferTimeout;

    public UsbEndPointOutputStream(UsbDeviceConnection usbDeviceConnection, UsbEndpoint ep) {
        this.usbDeviceConnection = usbDeviceConnection;
        this.ep = ep;
        this.transferTimeout = 1000;
    }

    @Override
    public void write(byte[] b) throws IOException {
        this.write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (ep == null) return;
        for (int cc = 0; cc < len; ) {
            // e.g. 150 bytes with a max packet size of 64 go out as 64, 64 and 22.
            int tmpLen = Math.min(len - cc, this.ep.getMaxPacketSize());
            if (tmpLen <= 0) break;

            // Each chunk is copied because this bulkTransfer overload always reads from index 0.
            byte[] tmpBuff = new byte[tmpLen];
            System.arraycopy(b, off + cc, tmpBuff, 0, tmpLen);
            int wroteSize = this.usbDeviceConnection.bulkTransfer(this.ep, tmpBuff, tmpLen, this.transferTimeout);
            // A negative result stops the write with an IOException; chunks sent before it remain
            // sent.
            if (wroteSize < 0) {
                throw new IOException("usb bulk transfer failed.");
            }
            // The position advances by the bytes actually written, so after a short write the rest
            // is sent from the next offset.
            cc += wroteSize;
        }
    }

    @Override
    public void write(int b) throws IOException {
        // Single bytes are refused; callers must use the array writes.
        throw new IOException("use bulk transfer");
    }

    public int getTransferTimeout() {
        return transferTimeout;
    }

    public void setTransferTimeout(int transferTimeout) {
        this.transferTimeout = transferTimeout;
    }
}
