/*
 * Wraps one USB device as a ScheduleMachine that offers blocking serial reads and writes. A shared
 * provider filters the attached devices, and the constructor stores the chosen device. onStart
 * opens a connection and builds the serial wrapper. initDevice or initUSBDevice then opens the
 * port and sets the Connected flag, which every read and write checks first. inikc also starts a
 * background buffered reader over the same serial object, and onStop releases serial, channel and
 * reader and resets the init flags so a later start can initialise again.
 */
package com.draronex.legacycore;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.os.Message;
import android.util.Log;

import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.diagnostic.fwcom.usb.UsbDeviceProvider;
import com.draronex.diagnostic.rpc.channels.UsbClientChannel;
import com.draronex.usb.UsbSerialDeviceEx;
import com.draronex.usb.VciConstant;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class KC501DeviceEx extends ScheduleMachine {
	private final static String TAG = "KC501DeviceEx";

    /**
     * Process-wide provider, created lazily by getKC501Provider and shared by all instances.
     */
    private static UsbDeviceProvider USB_DEVICE_PROVIDER;

    private UsbDeviceProvider kc501Provider;
	private UsbClientChannel usbClientChannel;
	private UsbDevice usbDevice;
	private UsbDeviceConnection usbDeviceConnection;
	/**
	 * Set only by initDevice or initUSBDevice from the open result, and cleared by close. While it
	 * is false, writes return false, int reads return -1 and byte[] reads return an empty array.
	 */
	private boolean Connected; // connection flag
	private DeviceType deviceType;
	/**
	 * Allocated with DEFAULT_READ_BUFFER_SIZE bytes on the first read(int) call and reused by
	 * later calls.
	 */
	private byte[] default_read_buf;
	private int DEFAULT_TIMEOUT = 500;
	private int DEFAULT_READ_TIMEOUT = 3000;
	private int DEFAULT_READ_BUFFER_SIZE = 512;


	private UsbDataBufferedReaderEx usbDataBufferedReaderEx = null;
	// usb serial
	private UsbSerialDeviceEx serial;

	private Object syncRoot;

	private AtomicBoolean isInit;
	/**
	 * runinitDevice and initDeviceResult make initialisation run once per start: later calls
	 * return the cached result, even a failed one, until onStop clears both.
	 */
	private boolean runinitDevice;
	private boolean initDeviceResult;
	private IKC501DataReceiver dataReceiver;

	public IKC501DataReceiver getDataReceiver() {
		return dataReceiver;
	}

	public void setDataReceiver(IKC501DataReceiver dataReceiver) {
		this.dataReceiver = dataReceiver;
	}

	public static UsbDeviceProvider getKC501Provider(Context context) {
		// Builds the provider on the first call only; later calls ignore their context argument
		// and return the same instance. One filter pair, 0x483/0x5740, matches the ids that
		// LegacyVCIDetector's USB checks require.
		if (USB_DEVICE_PROVIDER == null) {
			USB_DEVICE_PROVIDER = new UsbDeviceProvider(context);
			USB_DEVICE_PROVIDER //
                    .addFilter(0x1a86, 0x7523)
                    .addFilter(0x1a86, 0x5523)
                    .addFilter(0x483, 0x5740)
			;
		}
		return USB_DEVICE_PROVIDER;
	}

	public KC501DeviceEx(UsbDeviceProvider kc501Provider,UsbDevice usbDevice) {
		super("KC501DeviceEx");
		this.kc501Provider = kc501Provider;
		this.usbClientChannel = null;
		this.usbDevice = usbDevice;
		this.usbDeviceConnection = null;
		this.syncRoot = null;
		this.isInit = new AtomicBoolean(false);

	}

	public UsbClientChannel getUsbClientChannel() {
		return usbClientChannel;
	}

	public UsbDataBufferedReaderEx getUsbDataBufferedReader() {
		return usbDataBufferedReaderEx;
	}

	protected void onStart() throws Exception {
		// A null connection aborts the start with an exception before any serial object exists.
		this.usbDeviceConnection = kc501Provider.getUsbManager()
				.openDevice(usbDevice);
			if (this.usbDeviceConnection == null) {
				throw new Exception(
						"openDevice failed at KC501DeviceEx.onStart");
			}
		// The serial wrapper is built before super.onStart, so it exists before initDevice or
		// initUSBDevice are called.
		this.serial = UsbSerialDeviceEx.createUsbSerialDevice(this.usbDevice,this.usbDeviceConnection);
		super.onStart();
	}

	/*****************************************
	 * 实现和VCI设备的连接
	 ***********************************************/
	/**
	 * 写数据
	 */
	public boolean write(byte[] data) {
			if (!Connected) {
				return false;
			}
		// Delegates with a default timeout of 1000.
		return write(data, 1000);
	}
	/**
	 * 写入数据到多功能板
	 */
	public boolean write(byte[] data, int timeout) {
		if (!Connected) {
			return false;
		}
		return this.serial.syncWrite(data,timeout);
	}

	public boolean write(byte[] data,int off, int len){
		if (!Connected) {
			return false;
		}
		return this.write(data,off,len,1000);
	}

	/**
	 * 写数据
	 */
	public boolean write(byte[] data, int off, int len, int timeout) {
		if (!Connected) {
			return false;
		}
		return this.serial.syncWrite(data,off,len,timeout);
	}

	/**
	 * 直接从多功能板上读取数据
	 */
	public int read(byte[] data, int off, int len) {
		if (!Connected) {
			return -1;
		}
		// Uses DEFAULT_READ_TIMEOUT (3000); the result is the count that syncRead returns.
		return read(data, off, len, DEFAULT_READ_TIMEOUT);
	}

	/**
	 * 读数据
	 */
	public int read(byte[] data, int off, int len, int timeout) {
		if (!Connected) {
			return -1;
		}
		return this.serial.syncRead(data,off,len,timeout);
	}

	/**
	 * 读取数据
	 */
	public byte[] read() {
		if (!Connected) {
			return new byte[0];
		}
		return read(this.DEFAULT_READ_TIMEOUT);
	}

	/**
	 * 读取数据
	 */
	public byte[] read(int timeout) {
		if (!Connected) {
			return new byte[0];
		}
		if (this.default_read_buf == null) {
			this.default_read_buf = new byte[DEFAULT_READ_BUFFER_SIZE];
		}
		// Example: if syncRead reports 20 bytes, a new 20-byte copy of the start of the buffer is
		// returned, so callers never hold the reused buffer; zero or a negative result gives an
		// empty array.
		int bytes = this.serial.syncRead(this.default_read_buf, timeout);
		if (bytes > 0) {
            byte[] temp = new byte[bytes];
            System.arraycopy(this.default_read_buf, 0, temp, 0, bytes);
			return temp;
		} else {
			return new byte[0];
		}
	}

    /**
     * Logs the first nread bytes as two upper-case hex digits and a space each, so bytes 0x0A and
     * 0xFF give "0A FF ". Nothing is logged for a null or empty array.
     */
    private static void logs(String tag,byte[] resp,int nread){
        if(resp!=null && resp.length>0){
            StringBuilder sb = new StringBuilder(resp.length*3);
            for(int i=0;i<nread;i++){
                sb.append(String.format(Locale.ENGLISH,"%02X ",(resp[i] & 0xff)|0x00));
            }
            Log.d(tag,sb.toString());
        }
    }

	/**
	 * Returns the first interface that matches a class/subclass/protocol triple chosen by vendor
	 * id. Vendors 1155 (0x483) and 10473 (0x28E9) need 10/0/0, and every other vendor needs
	 * 255/1/2. The result is null for a null device or when no interface matches.
	 */
	private UsbInterface findInterface(UsbDevice device) {
		if (device == null) {
			return null;
		}
		for (int index = 0; index < device.getInterfaceCount(); index++) {
			UsbInterface inf = device.getInterface(index);
			if (device.getVendorId() == 1155
					|| device.getVendorId() == 10473) {
				if (inf.getInterfaceClass() == 10
						&& inf.getInterfaceSubclass() == 0
						&& inf.getInterfaceProtocol() == 0) {
					return inf;
				}
			} else {
				if (inf.getInterfaceClass() == 255
						&& inf.getInterfaceSubclass() == 1
						&& inf.getInterfaceProtocol() == 2) {
					return inf;
				}
			}
		}

		return null;
	}

	/**
	 * @return 当前设备是否为多功能板
	 */
	public boolean isDeviceVCI() {
		if (usbDevice == null)
			return false;
		return VciConstant.isV8xUsbDevice(usbDevice) || VciConstant.isV301UsbDevice(usbDevice);
	}

	/**
	 * @return 当前连接的设备类型
	 */
	public DeviceType getDeviceType() {
		if (usbDevice == null) {
			return DeviceType.Unknown;
		}

		// Only the vendor id counts, so both 0x1a86 provider filters (products 0x7523 and 0x5523)
		// map to KC100.
		switch (usbDevice.getVendorId()) {
			case 0x483:
				return DeviceType.KC501;
			case 0x1a86:
				return DeviceType.KC100;
			case 0x28e9:
				return DeviceType.TOYOTA;
			default:
				return DeviceType.Unknown;
		}
	}


	public boolean initDevice(int _bps) {
		if (runinitDevice){
			return this.initDeviceResult;
		}
		this.runinitDevice = true;
		// Precondition: onStart must already have created serial. _bps is passed unchanged to
		// serial.open.
		this.Connected = this.serial.open(_bps);
		this.isInit.set(this.Connected);
		this.initDeviceResult = this.Connected;
		return this.Connected;
	}

    public boolean initUSBDevice(){
        if (runinitDevice){
            return this.initDeviceResult;
        }
        this.runinitDevice = true;
        // Same once-per-start pattern as initDevice, but opens through openUsb, which takes no
        // argument.
        this.Connected = this.serial.openUsb();
        this.isInit.set(this.Connected);
        this.initDeviceResult = this.Connected;
        return this.Connected;
    }

	public void ini8x(){
		this.serial.ini8x();
	}

	public void inikc(){
		this.serial.inikc();
		// A reader is created only when none exists or the previous one has stopped, so repeated
		// inikc calls do not start a second reader on the same serial.
		if(this.usbDataBufferedReaderEx == null || !this.usbDataBufferedReaderEx.isRunning()){
			this.usbDataBufferedReaderEx = new UsbDataBufferedReaderEx(this.serial);
			this.usbDataBufferedReaderEx.start();
		}
	}

	public boolean close(){
		if(this.serial!=null){
            Log.d(TAG,">>>>>>>>>>>>>>>>>>>serial.syncClose");
			// serial is set to null after closing, so a second close does nothing, and later reads
			// and writes stop at the Connected check.
			this.serial.syncClose();
			this.serial = null;
		}
		this.Connected = false;
		return true;
	}

	public boolean isinitDevice(){
		return this.runinitDevice;
	}

	@Override
	protected void handleMessage(Message msg) throws IOException {

	}

	@Override
	protected void onStop() {
		// super.onStop runs first; then the serial port, the client channel and the reader are
		// released in turn.
		super.onStop();
		Log.d(TAG,">>>>>>>>>停止相关服务...");
		this.close();

		if (usbClientChannel != null) {
			usbClientChannel.close();
			usbClientChannel = null;
		}

		if (usbDataBufferedReaderEx != null) {
			usbDataBufferedReaderEx.stop();
			usbDataBufferedReaderEx = null;
		}
		if (usbDevice != null) {
			usbDevice = null;
		}

		if (syncRoot != null) {
			syncRoot = null;
		}

		// Clearing these flags lets initDevice or initUSBDevice open the port again on a later
		// start.
		this.isInit.set(false);

		this.runinitDevice = false;

		this.initDeviceResult = false;

		Log.d(TAG,">>>>>>>>>完成停止...");
	}

}
