/*
 * Wraps a VCI link that runs either over the tty device /dev/ttyACM0 through VciSerialPort or over
 * raw USB through USBCommunication. open chooses the channel and records the choice in
 * isSerialPort, and every read and write then dispatches on that flag. The Connected flag gates
 * all I/O: calls before a successful open or after syncClose return false, -1 or an empty array.
 * ini8x and inikc must follow open, because serial is only created inside openUsb.
 */
package com.draronex.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.draronex.diagnostic.fwcom.ContextHolder;

import java.io.File;
import java.util.Arrays;

public class UsbSerialDeviceEx {
    private static final String TAG = "UsbSerialDeviceEx";
    private boolean isSerialPort = false;
    private static final String VCI_TTY = "/dev/ttyACM0";    //8X串口模式下的虚拟串口地址
    private boolean Connected = false;

    private int DEFAULT_TIMEOUT = 500;
    private int DEFAULT_READ_TIMEOUT = 3000;
    private int DEFAULT_READ_BUFFER_SIZE = 512;

    private UsbDevice usbDevice;
    private UsbManager usbManager;
    private USBCommunication serial;
    private VciSerialPort serialPort;
    private UsbDeviceConnection usbDeviceConnection;
    private byte[] default_read_buf;

    /**
     * This constructor leaves usbDeviceConnection null, so openUsb opens the device through
     * UsbManager when it runs.
     */
    public UsbSerialDeviceEx(UsbDevice usbDevice) {
        this.usbDevice = usbDevice;
        usbManager = (UsbManager) ContextHolder.getContext().getSystemService(Context.USB_SERVICE);

        serialPort = new VciSerialPort();
    }

    public UsbSerialDeviceEx(UsbDevice usbDevice, UsbDeviceConnection usbDeviceConnection) {
        this.usbDevice = usbDevice;
        this.usbDeviceConnection = usbDeviceConnection;
        usbManager = (UsbManager) ContextHolder.getContext().getSystemService(Context.USB_SERVICE);

        serialPort = new VciSerialPort();
    }

    public static UsbSerialDeviceEx createUsbSerialDevice(UsbDevice usbDevice, UsbDeviceConnection usbDeviceConnection) {
        return new UsbSerialDeviceEx(usbDevice, usbDeviceConnection);
    }

    /**
     * KC501 devices go straight to USB. Other devices try the tty first and fall back to USB when
     * the tty file is missing or fails to open. baudRate is used only on the tty path.
     */
    public boolean open(int baudRate) {
        if (usbDevice != null &&
                VciConstant.isKC501UsbDevice(usbDevice)) {
            Connected = openUsb();
            return Connected;
        }

        File ttyFile = new File(VCI_TTY);
        if (ttyFile.exists() && serialPort.open(VCI_TTY, baudRate, 0)) {    //跟usb的传输特性保持一致
            isSerialPort = true;
            Connected = true;

            Log.d(TAG,">>>>>>>>>>>>>>>>>The current serial communication channel!!!");
        } else {
            Connected = openUsb();
        }

        return Connected;
    }

    /**
     * Reuses a connection supplied to the constructor and opens one only when none exists. Returns
     * false when UsbManager returns no connection.
     */
    public boolean openUsb() {
        isSerialPort = false;

        if (usbDeviceConnection == null) {
            usbDeviceConnection = usbManager.openDevice(usbDevice);
            if (usbDeviceConnection == null) {
                return false;
            }
        }

        Log.d(TAG,">>>>>>>>>>>>>>>>>It is currently a USB communication channel!!!");
        // Each call builds a fresh USBCommunication over the same connection, and its openDevice
        // result becomes Connected.
        serial = new USBCommunication(ContextHolder.getContext(), usbDeviceConnection);
        Connected = serial.openDevice(usbDevice);
        return Connected;
    }

    /**
     * 设置8x项目串口参数
     */
    public void ini8x() {
        // The tty path never creates serial, so these settings apply only to the USB channel.
        if (!isSerialPort) {
            serial.setDataBits(8);
            serial.setParity(0);
            serial.setFlowControl(1);
        }
    }

    /**
     * 设置kc项目串口参数
     */
    public void inikc() {
        // Unlike ini8x, this also sets the baud rate to 115200 and passes 0 rather than 1 to
        // setFlowControl.
        if (!isSerialPort) {
            serial.setBaudRate(115200);
            serial.setDataBits(8);
            serial.setParity(0);
            serial.setFlowControl(0);
        }
    }

    public USBCommunication getSerial() {
        return serial;
    }

    public boolean syncWrite(byte[] buffer) {
        if (!Connected) return false;

        // Delegates with a timeout of 1000.
        return syncWrite(buffer, 1000);
    }

    public boolean syncWrite(byte[] buf, int timeout) {
        if (!Connected) return false;

        // The timeout affects only the USB path, since the tty send takes none. On USB, success
        // means a positive count from syncWrite, which need not be the whole buffer.
        if (isSerialPort) {
            return serialPort.send(buf);
        } else {
            return serial.syncWrite(buf, timeout) > 0;
        }
    }

    public boolean syncWrite(byte[] buffer, int offset, int count) {
        if (!Connected) return false;

        return syncWrite(buffer, offset, count, 1000);
    }

    public boolean syncWrite(byte[] buffer, int offset, int count, int timeout) {
        if (!Connected) return false;

        // The slice is copied out because both channels take a whole array. For example, offset 2
        // and count 3 send buffer[2..4]. If offset+count runs past the end, copyOfRange pads with
        // zero bytes rather than throwing.
        byte[] data = Arrays.copyOfRange(buffer, offset, offset + count);
        if (isSerialPort) {
            return serialPort.send(data);
        } else {
            return serial.syncWrite(data, timeout) > 0;
        }
    }

    public int syncRead(byte[] buffer, int offset, int count) {
        if (!Connected) return -1;

        // Applies DEFAULT_READ_TIMEOUT, 3000, which only the USB path uses.
        return syncRead(buffer, offset, count, DEFAULT_READ_TIMEOUT);
    }

    public int syncRead(byte[] buffer, int offset, int count, int timeout) {
        if (!Connected) return -1;

        if (isSerialPort) {
            // The tty read takes no timeout and returns whatever SerialPort.read yields.
            return serialPort.read(buffer, offset, count);
        } else {
            return serial.syncRead(buffer, offset, count, timeout);
        }
    }

    public byte[] syncRead() {
        if (!Connected) return new byte[0];

        return syncRead(DEFAULT_READ_TIMEOUT);
    }

    /**
     * Reads into a 512-byte buffer that is allocated on first use and reused across calls, then
     * returns a copy trimmed to the bytes received. For example, a 20-byte read returns a
     * 20-element array. A zero or negative length returns an empty array, so callers cannot tell
     * an error from no data.
     */
    public byte[] syncRead(int timeout) {
        if (!Connected) return new byte[0];

        if (default_read_buf == null) {
            default_read_buf = new byte[DEFAULT_READ_BUFFER_SIZE];
        }
        int length = 0;
        if (isSerialPort) {
            length = serialPort.read(default_read_buf);
        } else {
            length = serial.syncRead(default_read_buf, timeout);
        }
        if (length > 0) {
            byte[] buf = new byte[length];
            System.arraycopy(default_read_buf, 0, buf, 0, length);
            return buf;
        }
        return new byte[0];
    }

    /**
     * Fills the caller's buffer from index 0 and returns the channel's count unchanged, unlike
     * syncRead(int), which hides non-positive results.
     */
    public int syncRead(byte[] buffer, int timeout) {
        if (!Connected) return -1;

        if (isSerialPort) {
            return serialPort.read(buffer);
        } else {
            return serial.syncRead(buffer, timeout);
        }
    }

    /**
     * Clears Connected first so that later I/O calls return at once, then closes whichever
     * channels exist. serialPort and usbDeviceConnection are kept, so a later open can reuse them.
     * The method returns true in every case.
     */
    public boolean syncClose() {
        Connected = false;
        Log.d(TAG,">>>>>>>>>>>>>>>>>>>syncClose");
        if (serial != null) {
            serial.close();
            serial = null;
        }
        if (serialPort != null) {
            serialPort.close();
        }
        return true;
    }
}
