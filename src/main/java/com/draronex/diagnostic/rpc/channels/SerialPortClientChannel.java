/*
 * Wraps a native serial device as a client channel. Callers set the device path, baud rate and
 * flags, then onOpen checks them and opens a SerialPort whose streams back getInputStream and
 * getOutputStream. The defaults are 115200 baud and flags 0. onClose closes the port but leaves
 * the field set.
 */
package com.draronex.diagnostic.rpc.channels;

import android.text.TextUtils;

import com.draronex.diagnostic.rpc.serialport.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPortClientChannel extends ClientChannelImpl {
    private String devicePath;
    private int baudrate;
    private int flags;
    private SerialPort serialPort;

    public String getDevicePath() {
        return devicePath;
    }

    public void setDevicePath(String devicePath) {
        this.devicePath = devicePath;
    }

    public int getBaudrate() {
        return baudrate;
    }

    public void setBaudrate(int baudrate) {
        this.baudrate = baudrate;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * An empty path or any rate below 9600 fails the check, so 4800 is rejected while 9600 and
     * 115200 pass.
     */
    private boolean isParamValid() {
        if (TextUtils.isEmpty(devicePath)) {
            return false;
        }
        if (baudrate < 9600) {
            return false;
        }
        return true;
    }

    public SerialPortClientChannel() {
        flags = 0;
        baudrate = 115200;
    }
    @Override
    protected void onOpen() throws Exception {
        if (!isParamValid()) {
            throw new Exception("serial port parameters invalid.");
        }
        // A port left from an earlier open is closed before it is replaced, so reopening does not
        // leave the old device handle open.
        if (serialPort != null) {
            serialPort.close();
        }
        try {
            serialPort = new SerialPort(new File(devicePath), baudrate, flags);
        } catch (IOException e) {
            e.printStackTrace();
            // The exception is rethrown after logging so the caller of onOpen still sees the
            // failure.
            throw e;
        }
    }

    @Override
    protected void onClose() {
        if (serialPort != null) {
            serialPort.close();
        }
    }

    @Override
    public InputStream getInputStream() {
        // This only works after a successful onOpen, because serialPort is created there.
        return serialPort.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() {
        return serialPort.getOutputStream();
    }
}
