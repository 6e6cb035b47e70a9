/*
 * Buffers bytes arriving on a UsbClientChannel so callers can drain them without blocking. onStart
 * allocates a pooled 51200-byte ByteBuf and starts a thread that repeatedly reads up to 2048 bytes
 * from the channel's input stream and appends them. The read methods take bytes from the front.
 * onStop waits for the thread and releases the buffer. Every buffer access locks on
 * KC501Device.class, the same lock UsbDataBufferedReaderEx uses, so access from the reader thread
 * and callers is serialized. MachineBase's isRunning gates all of it, and the reader loop ends
 * once it turns false.
 */
package com.draronex.legacycore;

import android.util.Log;

import com.draronex.diagnostic.fwcom.MachineBase;
import com.draronex.diagnostic.rpc.channels.UsbClientChannel;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;

public class UsbDataBufferedReader extends MachineBase {
    private ReadRunnable readRunnable;
    private UsbClientChannel usbClientChannel;
    private ByteBuf buffer;
    private Thread thread;

    public UsbDataBufferedReader(UsbClientChannel usbClientChannel) {
        this.readRunnable = new ReadRunnable(this);
        this.buffer = null;
        this.thread = null;
        this.usbClientChannel = usbClientChannel;
    }

    /**
     * Copies min(readable, count) bytes and leaves the rest. With 10 bytes buffered and count 4,
     * it returns 4 and 6 remain. It returns 0 at once when stopped or empty, so callers must poll.
     */
    public int read(byte[] buffer, int offset, int count) {
        synchronized (KC501Device.class) {
            if (!isRunning()) {
                return 0;
            } else {
                if (this.buffer.isReadable()) {
                    int res = Math.min(this.buffer.readableBytes(), count);
                    this.buffer.readBytes(buffer, offset, res);

                    return res;
                } else {
                    return 0;
                }
            }
        }
    }

    /**
     * Takes everything buffered, or an empty array when stopped or empty.
     */
    public byte[] read() {
        synchronized (KC501Device.class) {
            if (!isRunning()) {
                return new byte[0];
            } else {
                if (this.buffer.isReadable()) {
                    int len = this.buffer.readableBytes();
                    byte[] buffer = new byte[len];
                    this.buffer.readBytes(buffer, 0, len);
                    return buffer;
                } else {
                    return new byte[0];
                }
            }
        }
    }

    private void write(byte[] buffer, int offset, int count) {
        synchronized (KC501Device.class) {
            if (!isRunning()) {
                return;
            } else {
                if (buffer != null && count > 0) {
                    // A Netty ByteBuf grows past its initial capacity, so data that callers do not
                    // drain keeps accumulating.
                    this.buffer.writeBytes(buffer, offset, count);
                }

            }
        }
    }

    protected void onStart() throws Exception {
        Log.e("KC501Device", "-----------------KC501Device onStart()");
        this.buffer = PooledByteBufAllocator.DEFAULT.buffer(50 * 1024);
        (this.thread = new Thread(this.readRunnable)).start();
    }

    protected void onStop() {
        try {
            // Waits at most 2 seconds. A thread still blocked in the stream read can outlive this
            // and finds isRunning false when it returns.
            this.thread.join(2000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Releasing refCnt references drops every hold on the pooled buffer at once. read and
        // write touch the field only while isRunning is true.
        this.buffer.release(this.buffer.refCnt());
        this.buffer = null;
    }


    private class ReadRunnable implements Runnable {
        private byte[] buffer;
        private UsbDataBufferedReader reader;

        public ReadRunnable(UsbDataBufferedReader reader) {
            this.reader = reader;
        }

        public void run() {
            this.buffer = new byte[2048];

            while (reader.isRunning()) {
                if (reader.usbClientChannel == null || reader.usbClientChannel.getInputStream() == null) {
                    // With no channel or stream the loop retries at once, without sleeping, until
                    // one appears or the reader stops.
                    continue;
                }
                int n;
                try {
                    n = reader.usbClientChannel.getInputStream().read(this.buffer, 0, this.buffer.length);
                    if (n > 0) {
                        reader.write(this.buffer, 0, n);
                    }
                } catch (Exception e) {
                    // Read errors are printed and the loop continues, so a failing stream is
                    // retried as long as the reader runs.
                    e.printStackTrace();
                }
            }

            this.buffer = null;
        }
    }
}
