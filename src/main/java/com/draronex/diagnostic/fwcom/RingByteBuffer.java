/*
 * Fixed-size circular byte queue: write adds at writeIndex and read takes from readIndex, both
 * wrapping to 0 at size. One slot always stays empty so that equal indexes mean empty, so a buffer
 * of size n holds at most n - 1 bytes.
 */
package com.draronex.diagnostic.fwcom;

public class RingByteBuffer {

    static final int DEFAULT_SIZE = 2048;
    private int size;
    private int readIndex;
    private int writeIndex;
    private byte[] buffer;

    public RingByteBuffer(int size) {
        if (size <= 0) {
            size = DEFAULT_SIZE;
        }
       this.size = size;
        buffer = new byte[size];
    }

    public boolean isEmpty() {
        return readIndex == writeIndex;
    }

    public int available() {
        if (writeIndex >= readIndex) {
            return writeIndex - readIndex;
        } else {
            // Wrapped case: size 8, readIndex 6 and writeIndex 2 give 8 - 6 + 2 = 4 bytes.
            return size - readIndex + writeIndex;
        }
    }

    public void clear() {
        writeIndex = 0;
        readIndex = 0;
    }

    public byte read(){
        if (writeIndex == readIndex) {
            // An empty buffer yields -1 without moving either index.
            return -1;
        }
        byte b = buffer[readIndex];
        readIndex++;
        if (readIndex >= size) {
            readIndex = 0;
        }
        return b;
    }

    public void write(byte b){
        // A full buffer drops the byte without any signal.
        if ((writeIndex + 1) % size == readIndex) {
            return;
        }
        buffer[writeIndex] = b;
        writeIndex++;
        if (writeIndex >= size) {
            writeIndex = 0;
        }
    }

    public void write(byte[] bytes, int start, int length) {
        for (int i = 0; i < length; ++i) {
            // Stops at the first byte that would fill the last slot; the rest of the range is
            // dropped and the caller is not told how many bytes were stored.
            if ((writeIndex + 1) % size == readIndex) {
                break;
            }
            buffer[writeIndex] = bytes[start + i];
            writeIndex++;
            if (writeIndex >= size) {
                writeIndex = 0;
            }
        }
    }

}
