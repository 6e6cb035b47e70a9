/*
 * Reads from a USB bulk IN endpoint as an InputStream. The single-byte read() pulls up to 16 KiB
 * per bulk transfer into an internal buffer and hands it out one byte at a time, with cursor as
 * the next index and availableSize as the count still left. The array reads go straight to the
 * endpoint.
 */
package com.draronex.diagnostic.fwcom.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Usb端点读取流(仅限输入端点)
 */
public class UsbEndPointInputStream extends InputStream {
    private static final String TAG = "UsbInputStream";
    private UsbDeviceConnection usbDeviceConnection;
    private UsbEndpoint ep;
    /**
     * Index of the next byte to return from buffer; it is 0 after every refill.
     */
    private AtomicInteger cursor;
    /**
     * Bytes left after cursor. It can hold a negative bulkTransfer result, which read() treats as
     * no data.
     */
    private AtomicInteger availableSize;
    private byte[] buffer;
    private int transferTimeout;

    public UsbEndPointInputStream(UsbDeviceConnection usbDeviceConnection, UsbEndpoint ep) {
        this.usbDeviceConnection = usbDeviceConnection;
        this.ep = ep;
        this.cursor = new AtomicInteger(0);
        this.availableSize = new AtomicInteger(0);

        this.buffer = new byte[16 * 1024];
        this.transferTimeout = 1000;
    }

    @Override
    public int read() throws IOException {
        if (usbDeviceConnection == null || ep == null)
            return -1;

        if (this.availableSize.get() <= 0) {
            // Resets cursor and count so the new transfer's data starts at index 0.
            this.reset();
            //从USB读取数据
            this.availableSize.set(this.usbDeviceConnection.bulkTransfer(ep, this.buffer, this.buffer.length, 200));
        }
        // A transfer that returns zero bytes (on timeout) or a negative error code makes read()
        // return -1, the end-of-stream value.
        if (this.availableSize.get() <= 0)
            return -1;

        // Masking gives a value from 0 to 255, e.g. byte 0xF0 (-16 as a signed byte) becomes 240,
        // which keeps -1 free for end of stream.
        int dat = this.buffer[this.cursor.get()] & 0xff;
        this.cursor.incrementAndGet();
        this.availableSize.decrementAndGet();
        return dat;
    }

    @Override
    public void close() throws IOException {
        super.close();
        this.buffer = null;
    }

    @Override
    public int available() throws IOException {
        return this.availableSize.get();
    }

    @Override
    public synchronized void reset() throws IOException {
        this.cursor.set(0);
        this.availableSize.set(0);
    }

    public int getTransferTimeout() {
        return transferTimeout;
    }

    public void setTransferTimeout(int transferTimeout) {
        this.transferTimeout = transferTimeout;
    }

    private static void logs(String tag, byte[] data, int size) {
        if (data == null || data.length <= 0)
            return;

        // Each byte becomes two uppercase hex digits and a space, e.g. 0x0A and 0xFF give "0A FF
        // ".
        StringBuilder logHex = new StringBuilder(data.length * 3);
        for (int i = 0; i < size; i++) {
            logHex.append(String.format(Locale.ENGLISH, "%02X ", data[i] & 0xff));
        }
        Log.d(tag, logHex.toString());
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        if (usbDeviceConnection == null || ep == null)
            return -1;

        // This reads straight from the endpoint into buffer at byteOffset and does not drain bytes
        // buffered by read(), which stay counted by available() and are read next by read().
        int size = this.usbDeviceConnection.bulkTransfer(ep, buffer, byteOffset, byteCount, 200);

        // Only transfers that received data are logged, as the whole received chunk.
        if (size > 0) logs(TAG, buffer, size);
        return size;
    }

    @Override
    public int read(byte[] buffers) throws IOException {
        return read(buffers, 0, buffers.length);
    }
}
