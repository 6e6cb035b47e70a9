package com.draronex.diagnostic.rpc.serialport;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * A serial port (tty device) opened for reading and writing.
 * <p>
 * Setting the line speed (baud rate) and the open flags of the tty is the work of a native tty
 * library, which can't be had here; this class opens the device path as a plain file, so the
 * line keeps whatever settings the device already has. Baud rate and flags are only logged.
 * </p>
 */
public class SerialPort {
    private static final String TAG = "SerialPort";
    private static final int READ_BUFFER_SIZE = 1024;

    private FileInputStream inputStream;
    private FileOutputStream outputStream;

    public SerialPort(File device, int baudrate, int flags) throws IOException {
        inputStream = new FileInputStream(device);
        try {
            // Opened for appending, so a device path that is a plain file is not truncated.
            outputStream = new FileOutputStream(device, true);
        } catch (IOException e) {
            inputStream.close();
            inputStream = null;
            throw e;
        }
        Log.i(TAG, "open " + device.getPath() + " (" + baudrate + ", flags " + flags + ")");
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    /**
     * Writes the whole buffer; false when the port is closed or the write fails.
     */
    public boolean send(byte[] buffer) {
        OutputStream out = outputStream;
        if (out == null || buffer == null) {
            return false;
        }
        try {
            out.write(buffer);
            out.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads what the port delivers in one read, waiting while the device has nothing. Returns an
     * empty array at the end of the data, on a read error or when the port is closed.
     */
    public byte[] read() {
        byte[] buf = new byte[READ_BUFFER_SIZE];
        int n = read(buf, 0, buf.length);
        return n > 0 ? Arrays.copyOf(buf, n) : new byte[0];
    }

    public int read(byte[] buf) {
        return read(buf, 0, buf.length);
    }

    /**
     * Returns the count read, or -1 at the end of the data, on a read error or when closed.
     */
    public int read(byte[] buf, int offset, int len) {
        InputStream in = inputStream;
        if (in == null) {
            return -1;
        }
        try {
            return in.read(buf, offset, len);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public void close() {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        inputStream = null;
        outputStream = null;
    }
}
