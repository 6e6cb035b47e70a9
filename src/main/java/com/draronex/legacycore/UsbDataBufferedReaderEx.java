/*
 * Buffers bytes from a UsbSerialDeviceEx so callers can drain them without blocking. onStart
 * allocates a pooled 51200-byte ByteBuf and starts a thread that calls syncRead for up to 2048
 * bytes with a 3000 ms timeout and appends whatever arrives. The read methods take bytes from the
 * front, and onStop joins the thread for up to 2 seconds and releases the buffer. All buffer
 * access locks on KC501Device.class, shared with UsbDataBufferedReader. MachineBase's isRunning
 * gates reads, writes and the loop.
 */
package com.draronex.legacycore;

import android.util.Log;

import com.draronex.diagnostic.fwcom.MachineBase;
import com.draronex.usb.UsbSerialDeviceEx;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;

public class UsbDataBufferedReaderEx extends MachineBase {
    private ByteBuf buffer;
    private ReadRunnable readRunnable;
    private UsbSerialDeviceEx serial;
    private Thread thread;

    public UsbDataBufferedReaderEx(UsbSerialDeviceEx serial) {
        this.serial = serial;
        this.readRunnable = new ReadRunnable(this);
        this.buffer = null;
        this.thread = null;
    }

    /**
     * Returns min(readable, count) bytes and keeps the rest. With 3 buffered and count 8, it
     * copies 3. It returns 0 when stopped or empty.
     */
    public int read(byte[] buffer, int offset, int count) {
        synchronized (KC501Device.class) {
            if (!isRunning()) {
                return 0;
            } else if (this.buffer.isReadable()) {
                int res = Math.min(this.buffer.readableBytes(), count);
                this.buffer.readBytes(buffer, offset, res);
                return res;
            } else {
                return 0;
            }
        }
    }

    /**
     * Drains the whole buffer into a new array, which is empty when stopped or nothing is
     * buffered.
     */
    public byte[] read() {
        synchronized (KC501Device.class) {
            if (!isRunning()) {
                return new byte[0];
            }
            if (this.buffer.isReadable()) {
                int len = this.buffer.readableBytes();
                byte[] buffer = new byte[len];
                this.buffer.readBytes(buffer, 0, len);
                return buffer;
            }
            return new byte[0];
        }
    }

    private void write(byte[] buffer, int offset, int count) {
        synchronized (KC501Device.class) {
            if (!isRunning()) {
                return;
            }
            if (buffer != null && count > 0) {
                // The buffer expands beyond 51200 bytes if callers do not keep up.
                this.buffer.writeBytes(buffer, offset, count);
            }
        }
    }

    @Override
    protected void onStart() throws Exception {
        Log.e("KC501Device", "-----------------KC501Device onStart()");
        this.buffer = PooledByteBufAllocator.DEFAULT.buffer(51200);
        this.thread = new Thread(this.readRunnable);
        this.thread.start();
    }

    @Override
    protected void onStop() {
        try {
            // syncRead returns within its 3000 ms timeout, so a 2000 ms join can still end before
            // the loop sees isRunning false.
            this.thread.join(2000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Releases every reference at once. The field is null afterwards, so read and write must
        // not run past isRunning turning false.
        this.buffer.release(this.buffer.refCnt());
        this.buffer = null;
    }

    private class ReadRunnable implements Runnable {
        private static final String TAG = "ReadRunnable";
        private byte[] buffer;
        /**
         * Passed to every syncRead, which bounds how long each pass can wait before checking
         * isRunning again.
         */
        private int DEFAULT_READ_TIMEOUT = 3000;
        private UsbDataBufferedReaderEx reader;

        public ReadRunnable(UsbDataBufferedReaderEx reader) {
            this.reader = reader;
        }

        @Override
        public void run() {
            android.util.Log.d(TAG, ">>>>>>>>>>>>开始读取数据......");
            this.buffer = new byte[2048];
            while (this.reader.isRunning()) {
                // With no serial device the loop spins without pausing until the reader stops.
                if (this.reader.serial != null) {
                    try {
                        int n = read(this.buffer, 0, this.buffer.length, this.DEFAULT_READ_TIMEOUT);
                        // A count of zero or less, such as a timeout with no data, appends
                        // nothing.
                        if (n > 0) {
                            this.reader.write(this.buffer, 0, n);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            android.util.Log.d(TAG, ">>>>>>>>>>>>退出数据读取......");
            this.buffer = null;
        }

        public int read(byte[] data, int off, int len, int timeout) {
            return this.reader.serial.syncRead(data, off, len, timeout);
        }
    }
}
