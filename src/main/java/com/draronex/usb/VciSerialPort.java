/*
 * Thin wrapper over SerialPort that turns open failures into a false return and lets close be
 * called repeatedly. send and read go straight to the inner SerialPort, so calling them before a
 * successful open, or after close, throws NullPointerException.
 */
package com.draronex.usb;

import android.util.Log;

import com.draronex.diagnostic.rpc.serialport.SerialPort;

import java.io.File;

public class VciSerialPort {
    private static final String TAG = "VciSerialPort";
    private SerialPort serialPort;

    public VciSerialPort() {
    }

    /**
     * Any exception from the SerialPort constructor is logged and printed, and the method returns
     * false.
     */
    public boolean open(String dev_path, int baudrate, int flags) {
        try {
            serialPort = new SerialPort(new File(dev_path), baudrate, flags);
            return true;
        }catch(Exception e) {
            Log.e(TAG, "open tty error :" + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    public boolean send(byte[] buf) {
        return serialPort.send(buf);
    }

    public byte[] read() {
        return serialPort.read();
    }

    public int read(byte[] buf) {
        return serialPort.read(buf);
    }

    public int read(byte[] buf, int offset, int len) {
        return serialPort.read(buf, offset, len);
    }

    /**
     * Nulls the port after closing, so a second close does nothing. Exceptions from close are
     * printed, not thrown.
     */
    public void close() {
        try {
            if (serialPort !=null ) {
                serialPort.close();
                serialPort = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
