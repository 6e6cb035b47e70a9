package com.draronex.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Log;

/**
 * A CDC-ACM serial link over the Android USB host API: the bulk endpoints of the data interface
 * carry the bytes, class requests on the communication interface set the line coding and the
 * DTR/RTS lines.
 */
public class USBCommunication {
    private static final String TAG = "USBCommunication";

    private static final int REQUEST_TYPE_CLASS_OUT = 0x21;     //host to interface, class request
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int LINE_DTR = 0x01;
    private static final int LINE_RTS = 0x02;
    private static final int CONTROL_TIMEOUT = 500;
    private static final int MAX_BULK_LENGTH = 16384;           //largest single bulk transfer before API 28

    private Context context;
    private UsbDeviceConnection connection;
    private UsbInterface controlInterface;
    private UsbInterface dataInterface;
    private UsbEndpoint epIn;
    private UsbEndpoint epOut;

    private int baudRate = 115200;
    private int dataBits = 8;
    private int parity = 0;     //CDC parity type: 0 none, 1 odd, 2 even, 3 mark, 4 space
    private int stopBits = 0;   //CDC char format: 0 is one stop bit
    private int flowControl = 0;

    public USBCommunication(Context context, UsbDeviceConnection connection) {
        this.context = context;
        this.connection = connection;
    }

    /**
     * Claims the communication and data interfaces, finds the bulk endpoints and sends the
     * current line settings with DTR raised. A device without a separate data interface is served
     * through the first interface that has a bulk IN and a bulk OUT endpoint.
     */
    public boolean openDevice(UsbDevice device) {
        if (connection == null || device == null) return false;

        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && controlInterface == null) {
                controlInterface = usbInterface;
            } else if (dataInterface == null && findEndpoints(usbInterface)) {
                dataInterface = usbInterface;
            }
        }
        if (dataInterface == null) {
            Log.e(TAG, "no bulk data interface on " + device.getDeviceName());
            return false;
        }
        if ((controlInterface != null && !connection.claimInterface(controlInterface, true))
                || !connection.claimInterface(dataInterface, true)) {
            Log.e(TAG, "claimInterface failed on " + device.getDeviceName());
            close();
            return false;
        }

        setLineCoding();
        setLineState();
        return true;
    }

    private boolean findEndpoints(UsbInterface usbInterface) {
        UsbEndpoint in = null;
        UsbEndpoint out = null;
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                if (in == null) in = endpoint;
            } else if (out == null) {
                out = endpoint;
            }
        }
        if (in == null || out == null) return false;
        epIn = in;
        epOut = out;
        return true;
    }

    public boolean setBaudRate(int baudRate) {
        this.baudRate = baudRate;
        return setLineCoding();
    }

    public boolean setDataBits(int dataBits) {
        this.dataBits = dataBits;
        return setLineCoding();
    }

    public boolean setParity(int parity) {
        this.parity = parity;
        return setLineCoding();
    }

    /**
     * 0 keeps only DTR raised; any other value also raises RTS for an RTS/CTS handshake.
     */
    public boolean setFlowControl(int flowControl) {
        this.flowControl = flowControl;
        return setLineState();
    }

    private int controlIndex() {
        return controlInterface != null ? controlInterface.getId() : dataInterface.getId();
    }

    private boolean setLineCoding() {
        if (connection == null || dataInterface == null) return false;

        byte[] coding = {
                (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) stopBits, (byte) parity, (byte) dataBits
        };
        return connection.controlTransfer(REQUEST_TYPE_CLASS_OUT, SET_LINE_CODING, 0, controlIndex(),
                coding, coding.length, CONTROL_TIMEOUT) >= 0;
    }

    private boolean setLineState() {
        if (connection == null || dataInterface == null) return false;

        int lines = LINE_DTR | (flowControl != 0 ? LINE_RTS : 0);
        return connection.controlTransfer(REQUEST_TYPE_CLASS_OUT, SET_CONTROL_LINE_STATE, lines, controlIndex(),
                null, 0, CONTROL_TIMEOUT) >= 0;
    }

    /**
     * Writes the whole buffer in bulk transfers. Returns the bytes written, or -1 when nothing
     * could be written.
     */
    public int syncWrite(byte[] buffer, int timeout) {
        if (connection == null || epOut == null || buffer == null) return -1;

        int offset = 0;
        while (offset < buffer.length) {
            int n = connection.bulkTransfer(epOut, buffer, offset, Math.min(buffer.length - offset, MAX_BULK_LENGTH), timeout);
            if (n <= 0) break;
            offset += n;
        }
        return offset > 0 ? offset : (buffer.length == 0 ? 0 : -1);
    }

    /**
     * One bulk read of at most count bytes into buffer at offset. Returns the bytes read, or -1
     * on timeout or error.
     */
    public int syncRead(byte[] buffer, int offset, int count, int timeout) {
        if (connection == null || epIn == null) return -1;

        return connection.bulkTransfer(epIn, buffer, offset, Math.min(count, MAX_BULK_LENGTH), timeout);
    }

    public int syncRead(byte[] buffer, int timeout) {
        return syncRead(buffer, 0, buffer.length, timeout);
    }

    /**
     * Releases the claimed interfaces and closes the connection; later reads and writes return -1.
     */
    public void close() {
        if (connection == null) return;

        if (controlInterface != null) connection.releaseInterface(controlInterface);
        if (dataInterface != null) connection.releaseInterface(dataInterface);
        connection.close();
        connection = null;
        controlInterface = null;
        dataInterface = null;
        epIn = null;
        epOut = null;
    }
}
