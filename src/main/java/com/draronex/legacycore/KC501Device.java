/*
 * Drives a USB serial adapter as a ScheduleMachine: the static provider finds matching devices,
 * onStart opens and claims the device and builds a UsbClientChannel, and onStop tears everything
 * down in reverse. Serial setup is done with vendor control transfers in initUart and config,
 * which return early for vendor 1155. Byte reads come from a shared pooled buffer guarded by
 * syncRoot, and writes go straight to the channel. initDevice must run after onStart, and its
 * result is cached until onStop clears the flags. Nested classes hold the control-request codes
 * and bit masks these transfers use.
 */
package com.draronex.legacycore;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Message;
import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.diagnostic.fwcom.usb.UsbDeviceProvider;
import com.draronex.diagnostic.rpc.channels.UsbClientChannel;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class KC501Device extends ScheduleMachine {
    private UsbDeviceProvider kc501Provider;
    private UsbClientChannel usbClientChannel;
    private UsbInterface usbInterface;
    private UsbDevice usbDevice;
    /**
     * Kept apart from usbDevice because onStop nulls usbDevice; onStart copies this back so a
     * stopped instance can be started again.
     */
    private UsbDevice targetDevice;
    private UsbDeviceConnection usbDeviceConnection;
    private UsbDataBufferedReader usbDataBufferedReader;


    private static final String TAG = "KC501Device";
    private DeviceType deviceType;
    /**
     * Timeout for every vendor control transfer in uartControlOut and uartControlIn.
     */
    private int DEFAULT_TIMEOUT = 500;      //默认超时500ms
    private UsbEndpoint epIn;
    private UsbEndpoint epOut;
    /**
     * Holds received bytes for readByte and read; created with 8192 bytes in onStart and released
     * in onStop.
     */
    private ByteBuf globalBuffer;
    /**
     * Lock shared by handleMessage, readByte and read; it exists only between onStart and onStop.
     */
    private Object syncRoot;
    /**
     * Set by initDevice and cleared in onStop; handleMessage checks it before acting on a read
     * event.
     */
    private AtomicBoolean isInit;
    private IKC501DataReceiver dataReceiver;

    public IKC501DataReceiver getDataReceiver() {
        return dataReceiver;
    }

    public void setDataReceiver(IKC501DataReceiver dataReceiver) {
        this.dataReceiver = dataReceiver;
    }


    public UsbClientChannel getUsbClientChannel() {
        return usbClientChannel;
    }

    public UsbDataBufferedReader getUsbDataBufferedReader() {
        return usbDataBufferedReader;
    }

    /**
     * Builds one provider on the first call and shares it; later calls ignore their context. It
     * matches three vendor/product pairs, and each addFilter returns the provider so the calls
     * chain.
     */
    public static UsbDeviceProvider getKC501Provider(Context context) {
        if (null == USB_DEVICE_PROVIDER) {
            USB_DEVICE_PROVIDER = new UsbDeviceProvider(context);
            USB_DEVICE_PROVIDER.addFilter(6790, 29987).addFilter(6790, 21795).addFilter(1155, 22336);
        }

        return USB_DEVICE_PROVIDER;
    }

    @Override
    protected void onStart() throws Exception {
        // Restores the device, which a previous onStop may have nulled.
        usbDevice = targetDevice;
        usbInterface = findInterface(usbDevice);
        if (null == usbInterface) {
            throw new Exception("findInterface failed at KC501Device.onStart");
        }

        usbDeviceConnection = kc501Provider.getUsbManager().openDevice(usbDevice);
        if (null == usbDeviceConnection) {
            throw new Exception("openDevice failed at KC501Device.onStart");
        }

        // A claim failure closes the connection before throwing, so no handle is left open.
        if (!usbDeviceConnection.claimInterface(usbInterface, true)) {
            usbDeviceConnection.close();
            usbDeviceConnection = null;
            throw new Exception("claimInterface failed at KC501Device.onStart");
        }

        // findEndPoints needs both usbInterface and usbDevice set, so it can only run at this
        // point.
        findEndPoints();
        if (null == epIn || null == epOut) {
            usbDeviceConnection.releaseInterface(usbInterface);
            usbDeviceConnection.close();
            usbDeviceConnection = null;
            throw new Exception("findEndPoints failed at KC501Device.onStart");
        }

        usbClientChannel = new UsbClientChannel(usbDeviceConnection, epIn, epOut);
        if (!usbClientChannel.open()) {
            throw new Exception("open UsbClientChannel failed at KC501Device.onStart");
        }

        // The schedule handler is taken over by the parent here, and scheduleRead needs it, so
        // this must come before scheduleRead.
        super.onStart();

        globalBuffer = PooledByteBufAllocator.DEFAULT.buffer(8192);
        syncRoot = new Object();
        // Posts one EVENT_KC501_READ message after 500 ms.
        scheduleRead(500);

        usbDataBufferedReader = new UsbDataBufferedReader(usbClientChannel);
        usbDataBufferedReader.start();
    }

    /**
     * Counts as connected only with an open connection that reports a non-empty serial string.
     */
    public boolean isConnected() {
        return usbDeviceConnection != null &&
                !TextUtils.isEmpty(usbDeviceConnection.getSerial());
    }

    @Override
    protected void onStop() {
        // Stops the parent first, then frees resources in roughly the reverse order that onStart
        // created them.
        super.onStop();

        if (null != usbDataBufferedReader) {
            usbDataBufferedReader.stop();
            usbDataBufferedReader = null;
        }

        if (null != usbClientChannel) {
            usbClientChannel.close();
            usbClientChannel = null;
        }

        if (null != usbDeviceConnection) {
            if (null != usbInterface) {
                usbDeviceConnection.releaseInterface(usbInterface);
                usbInterface = null;
            }

            usbDeviceConnection.close();
            usbDeviceConnection = null;
        }

        if (null != epIn) {
            epIn = null;
        }

        if (null != epOut) {
            epOut = null;
        }

        if (null != usbDevice) {
            usbDevice = null;
        }

        if (null != globalBuffer) {
            // Releases every outstanding reference at once, so the pooled memory returns even if
            // refCnt is above 1.
            globalBuffer.release(globalBuffer.refCnt());
            globalBuffer = null;
        }

        if (null != syncRoot) {
            syncRoot = null;
        }

        // Clearing these flags lets initDevice run again after the next onStart instead of
        // returning the cached result.
        isInit.set(false);
        runinitDevice = false;
        initDeviceResult = false;
    }

    @Override
    protected void handleMessage(Message message) {
        // The buffer checks happen under the same lock as readByte and read, so the indexes cannot
        // move during a read.
        synchronized (syncRoot) {
            if (null == globalBuffer) {
                return;
            }

            if (!globalBuffer.isWritable()) {
                // When the buffer is full, the writer index goes back to the start so later writes
                // have room.
                globalBuffer.resetWriterIndex();
            }

            switch (message.what) {
                case EVENT_KC501_READ:
                    if (isInit.get()) {
                        isRunning();
                    }

                    break;
            }
        }
    }

    /**
     * Returns one unsigned byte from 0 to 255, or 0xFFFF when the machine is not running or no
     * bytes are buffered. 0xFFFF cannot be a byte, so callers can tell the two apart.
     */
    public int readByte() {
        if (!isRunning()) {
            return 0xFFFF;
        }

        int ret;

        synchronized (syncRoot) {
            if (!globalBuffer.isReadable()) {
                // Both indexes go back to zero once empty, so the whole 8192 bytes can be written
                // again.
                globalBuffer.resetReaderIndex();
                globalBuffer.resetWriterIndex();
                return 0xFFFF;
            } else {
                ret = globalBuffer.readByte() & 0xFF;
            }
        }

        return ret;
    }

    /**
     * Copies up to maxRead buffered bytes into buf at offset. It returns the count, 0 when not
     * running or empty, and -1 when buf is too short. Example: maxRead 64 with 10 readable copies
     * 10, then the emptied buffer is rewound.
     */
    public int read(byte[] buf, int offset, int maxRead) {
        int ret;

        if (!isRunning()) {
            return 0;
        }

        if (!globalBuffer.isReadable()) {
            return 0;
        }

        // Range check: for buf length 16, offset 8 and maxRead 10, 18 exceeds 16, so the method
        // returns -1 and copies nothing.
        if (buf.length < offset + maxRead) {
            return -1;
        }

        synchronized (syncRoot) {
            ret = Math.min(maxRead, globalBuffer.readableBytes());
            if (ret > 0) {
                globalBuffer.readBytes(buf, offset, ret);
                if (!globalBuffer.isReadable()) {
                    globalBuffer.resetReaderIndex();
                    globalBuffer.resetWriterIndex();
                }
            }
        }

        return ret;
    }

    /**
     * Copies len bytes from buf at offset into a pooled buffer, hands it to the channel and then
     * drops every reference to it.
     */
    public void write(byte[] buf, int offset, int len) {
        ByteBuf sendBuf = PooledByteBufAllocator.DEFAULT.buffer(len);
        sendBuf.writeBytes(buf, offset, len);
        usbClientChannel.write(sendBuf);
        sendBuf.release(sendBuf.refCnt());
    }

    /**
     * Picks the first interface that fits the vendor. For vendor 1155 it must have class 10,
     * subclass 0 and protocol 0, and other interfaces are skipped. For any other vendor it must
     * have class 255, subclass 1 and protocol 2. It returns null if none match.
     */
    private UsbInterface findInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);

            if (device.getVendorId() == 1155) {
                if (usbInterface.getInterfaceClass() == 10 &&
                        usbInterface.getInterfaceSubclass() == 0 &&
                        usbInterface.getInterfaceProtocol() == 0) {
                    return usbInterface;
                } else {
                    continue;
                }
            }

            if (usbInterface.getInterfaceClass() == 255 &&
                    usbInterface.getInterfaceSubclass() == 1 &&
                    usbInterface.getInterfaceProtocol() == 2) {
                return usbInterface;
            }
        }

        return null;
    }

    /**
     * Scans bulk endpoints only. A later match of the same direction replaces an earlier one, so
     * the last IN and last OUT endpoints win.
     */
    private void findEndPoints() {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint usbEndpoint = usbInterface.getEndpoint(i);

            if (usbEndpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                continue;
            }

            // Vendor 1155 accepts any bulk endpoint. Other devices must be vendor 6790 with a
            // 32-byte max packet size. Example: vendor 6790 with size 64 is skipped.
            if (usbDevice.getVendorId() != 1155 && (usbEndpoint.getMaxPacketSize() != 32 ||
                            usbDevice.getVendorId() != 6790)) {
                continue;
            }

            if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                epIn = usbEndpoint;
            } else if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                epOut = usbEndpoint;
            }
        }
    }

    private final int EVENT_KC501_READ = 1987;       //读取定时消息

    /**
     * A delay of zero or less posts at once, otherwise the message is posted after delay ms.
     * Exceptions from the handler are swallowed.
     */
    private void scheduleRead(int delay) {
        try {
            if (delay <= 0) {
                getScheduleHandler().sendEmptyMessage(EVENT_KC501_READ);
            } else {
                getScheduleHandler().sendMessageDelayed(getScheduleHandler().obtainMessage(EVENT_KC501_READ), delay);
            }
        } catch (Exception e) {

        }

    }

    private static UsbDeviceProvider USB_DEVICE_PROVIDER = null;

    /**
     * Only records the provider and device. All USB resources and syncRoot are created in onStart.
     */
    public KC501Device(UsbDeviceProvider provider, UsbDevice device) {
        super(TAG);
        kc501Provider = provider;
        usbClientChannel = null;
        this.usbDevice = device;
        this.targetDevice = device;
        usbDeviceConnection = null;
        usbInterface = null;
        this.epIn = null;
        this.epOut = null;
        syncRoot = null;
        isInit = new AtomicBoolean(false);
    }

    /**
     * runinitDevice marks that initDevice has run since the last onStop, and initDeviceResult
     * caches what it returned.
     */
    private boolean runinitDevice = false;
    private boolean initDeviceResult = false;

    /**
     * 初始化kc501串口设备,默认8位数据位,1位停止位,不使用校验位,波特率单位bps,如：9600
     *
     * @param usbbaudRate  波特率,单位bps,如：9600,460800
     * @return true:表示串口设备初始化成功
     */
    public boolean initDevice(int usbbaudRate) {
        // A second call returns the first result without touching the device, even if that first
        // attempt failed.
        if (runinitDevice)
            return initDeviceResult;

        runinitDevice = true;
        //KC501设备无需初始化串口参数
        boolean result = isRunning() && initUart() && config(usbbaudRate, (byte) 8, (byte) 1,(byte)0,(byte)0);
        if (result) {
            try {
                // On success the channel input stream is reset. An IOException here is only
                // printed and does not change the result.
                usbClientChannel.getInputStream().reset();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        //初始化完成标识
        isInit.set(result);
        initDeviceResult = result;
        return result;
    }

    /**
     * Reports whether initDevice has been attempted, not whether it succeeded.
     */
    public boolean isinitDevice() {
        return runinitDevice;
    }

    /**
     * 设置读写超时时间
     *
     * @param wTimeout 写超时时间,单位毫秒(ms)
     * @param rTimeout 读超时时间,单位毫秒(ms),小于60000ms时按60000ms设置
     */
    public void setTimeOut(int wTimeout, int rTimeout) {
        // Example: rTimeout 5000 is raised to 60000, while 90000 passes through unchanged.
        // wTimeout is never adjusted.
        if (rTimeout < 60000) {
            rTimeout = 60000;
        }
        usbClientChannel.setTimeout(wTimeout, rTimeout);
    }


    /**
     * Maps by vendor ID only: 6790 gives KC100, 1155 gives KC501, and anything else, or no device,
     * gives Unknown.
     */
    public DeviceType getDeviceType() {
        if (usbDevice == null)
            return DeviceType.Unknown;

        switch (usbDevice.getVendorId()) {
            case 6790:
                return DeviceType.KC100;
            case 1155:
                return DeviceType.KC501;
            default:
                return DeviceType.Unknown;
        }
    }

    private boolean initUart() {
        // 0x483 is 1155 in decimal, so this is the same vendor that config and tiocmset skip.
        if (usbDevice.getVendorId() == 0x483) {
            return true;
        }
        byte buffer[] = new byte[8];

        // Results of the control-out calls are ignored. Only the two control-in reads abort the
        // setup when they return a negative value.
        uartControlOut(UartCmd.VENDOR_SERIAL_INIT, 0, 0);
        if (uartControlIn(UartCmd.VENDOR_VERSION, 0, 0, buffer, 2) < 0) return false;

        uartControlOut(UartCmd.VENDOR_WRITE, 0x1312, 0xd982);
        uartControlOut(UartCmd.VENDOR_WRITE, 0xf2c, 0x0004);
        if (uartControlIn(UartCmd.VENDOR_READ, 0x2518, 0, buffer, 2) < 0) return false;

        uartControlOut(UartCmd.VENDOR_WRITE, 0x2727, 0);
        uartControlOut(UartCmd.VENDOR_MODEM_OUT, 0xff, 0);

        return true;
    }

    /**
     * 串口控制信号
     */
    public final class UartIoBits {
        /**
         * Bits written through VENDOR_MODEM_OUT; tiocmset builds a mask from them, and
         * setHandshake sends that mask inverted.
         */
        public static final int UART_BIT_DTR = 0x20;
        public static final int UART_BIT_RTS = 0x40;
    }

    /**
     * 错误状态信号量
     */
    public final class UartState {
        public static final int UART_STATE = 0x00;
        /**
         * overrun error (read-only)
         */
        public static final int UART_OVERRUN_ERROR = 0x01;
        /**
         * parity error (read-only)
         */
        public static final int UART_PARITY_ERROR = 0x02;
        /**
         * framing error (read-only)
         */
        public static final int UART_FRAME_ERROR = 0x06;
        /**
         * Same value as UART_PARITY_ERROR. The transient mask 0x07 covers the low three error
         * bits.
         */
        public static final int UART_RECV_ERROR = 0x02;
        public static final int UART_STATE_TRANSIENT_MASK = 0x07;
    }

    /**
     * usb 调制解调器状态信号量
     */
    public final class UartModem {
        /**
         * Modem-line flags used as inputs to tiocmset, which acts on TIOCM_DTR and TIOCM_RTS only.
         */
        public static final int TIOCM_LE = 0x001;        /// line enable
        public static final int TIOCM_DTR = 0x002;       /// data terminal ready
        public static final int TIOCM_RTS = 0x004;       /// request to send
        public static final int TIOCM_ST = 0x008;        /// secondary transmit(2nd TxD)
        public static final int TIOCM_SR = 0x010;        /// secondary receive(2nd RxD)
        public static final int TIOCM_CTS = 0x020;       /// clear to send
        public static final int TIOCM_CAR = 0x040;       /// carrier detect
        public static final int TIOCM_CD = 0x040;       /// carrier detect
        public static final int TIOCM_RNG = 0x080;       /// ring indicator
        public static final int TIOCM_RI = 0x080;       /// ring indicator
        public static final int TIOCM_DSR = 0x100;       /// data set ready
        public static final int TIOCM_OUT1 = 0x2000;      /// out1
        public static final int TIOCM_OUT2 = 0x4000;      /// out2
        public static final int TIOCM_LOOP = 0x8000;      /// loop
    }

    public final class UsbType {
        public static final int USB_DIR_OUT = 0;
        public static final int USB_DIR_IN = 0x80;
        /**
         * 0x02 << 5 is 0x40.
         */
        public static final int USB_TYPE_VENDOR = (0x02 << 5);
        public static final int USB_RECIP_DEVICE = 0x00;
    }

    public final class UartCmd {
        public static final int VENDOR_SERIAL_INIT = 0xA1;
        public static final int VENDOR_VERSION = 0x5F;
        public static final int VENDOR_READ = 0x95;
        public static final int VENDOR_WRITE = 0x9A;
        public static final int VENDOR_MODEM_OUT = 0xA4;

        /**
         * Works out to 0x40 | 0x00 | 0x00 = 0x40 for host-to-device vendor requests.
         */
        public static final int VENDOR_WRITE_TYPE =
                (UsbType.USB_TYPE_VENDOR | UsbType.USB_DIR_OUT | UsbType.USB_RECIP_DEVICE);
        /**
         * Works out to 0x40 | 0x80 | 0x00 = 0xC0 for device-to-host vendor requests.
         */
        public static final int VENDOR_READ_TYPE =
                (UsbType.USB_TYPE_VENDOR | UsbType.USB_DIR_IN | UsbType.USB_RECIP_DEVICE);
    }

    /**
     * Packs the line format and the baud divisor into one VENDOR_SERIAL_INIT transfer. Vendor 1155
     * returns true at once. The method returns true even if the transfer fails.
     */
    private boolean config(int bauds, byte data_bit, byte stop_bit, byte parity, byte flow_ctrl) {
        if (usbDevice.getVendorId() == 1155) {
            return true;
        }

        char value, format;
        int temp = 2, index = UartState.UART_STATE, baudrate = 0;

        format = 0x00;
        // Parity codes 1 to 4 set bit 0x08 plus different bits in 0x30. Code 0, or any other
        // value, adds nothing.
        switch (parity) {
            case 1:
                format |= 0x08;
                break;
            case 2:
                format |= 0x18;
                break;
            case 3:
                format |= 0x28;
                break;
            case 4:
                format |= 0x38;
                break;
            default:
                break;
        }
        if (stop_bit == 2) {
            format |= 0x04;
        }
        // Data bits 5 to 7 map to 0x00 to 0x02. Any other value, 8 included, gives 0x03.
        switch (data_bit) {
            case 5:
                format |= 0x00;
                break;
            case 6:
                format |= 0x01;
                break;
            case 7:
                format |= 0x02;
                break;
            default:
                format |= 0x03;
                break;
        }
        format |= 0x80;
        format |= 0x40;
        // baudrate: 分频值, temp: 预分频
        switch (bauds) {
            case 460800:
                baudrate = 0xf3;
                temp = 3;
                break;
            case 921600:
                baudrate = 0xf3;
                temp = 7;
                break;
            case 2000000:
                baudrate = 0xfd;
                temp = 3;
                break;
            case 3000000:
                baudrate = 0xfe;
                temp = 3;
                break;
            case 115200: {
                baudrate = 0xcc;
                temp = 3;
                break;
            }
            case 57600: {
                baudrate = 0x98;
                temp = 3;
                break;
            }
            case 38400: {
                baudrate = 0x64;
                temp = 3;
                break;
            }
            case 19200: {
                baudrate = 0xD9;
                break;
            }
            case 9600: {
                baudrate = 0xb2;
                break;
            }
            case 4800: {
                baudrate = 0x64;
                break;
            }
            case 2400: {
                baudrate = 0xd9;
                temp = 1;
                break;
            }
            case 1200: {
                baudrate = 0xb2;
                temp = 1;
                break;
            }
            case 600: {
                baudrate = 0x64;
                temp = 1;
                break;
            }
            case 1000000: {
                baudrate = 0xFA;
                temp = 3;
                break;
            }
            case 230400: {
                baudrate = 0xE6;
                temp = 3;
                break;
            }
            case 125000: {
                baudrate = 0xCF;
                temp = 3;
                break;
            }
            case 500000: {
                baudrate = 0xF4;
                temp = 3;
                break;
            }
            case 21505: {
                baudrate = (char) 0xde;
                break;
            }
            case 50:
                baudrate = 0x16;
                temp = 0;
                break;
            case 75:
                baudrate = 0x64;
                temp = 0;
                break;
            case 110:
                baudrate = 0x96;
                temp = 0;
                break;
            case 135:
                baudrate = 0xa9;
                temp = 0;
                break;
            case 150:
                baudrate = 0xb2;
                temp = 0;
                break;
            case 300:
                baudrate = 0xd9;
                temp = 0;
                break;
            case 1800:
                baudrate = 0xcc;
                temp = 1;
                break;
            default:
                baudrate = 0xb2;
                break;
        }
        value = format;
        // Worked for 9600 8N1: format is 0x03 | 0x80 | 0x40 = 0xC3, and this gives 0xC39C.
        index = (value << 8) | 0x009c;
        value = (char) baudrate;
        // index is sent as the request value. The request index carries the prescaler, 0x88 and
        // the divisor in the high byte. For 9600 that is 2 | 0x88 | 0xB200 = 0xB28A.
        uartControlOut(UartCmd.VENDOR_SERIAL_INIT, index,
                temp | 0x88 |
                        (value << 8));
        if (flow_ctrl == 1)
        {
            tiocmset(UartModem.TIOCM_DTR | UartModem.TIOCM_RTS, 0);
        }
        return true;
    }

    /**
     * Builds the RTS and DTR control bits. Reset checks come after set checks, so a line named in
     * both ends up cleared. Returns 0 without a transfer for vendor 1155.
     */
    private int tiocmset(int iSet, int iReset) {
        int control = 0;

        if (usbDevice.getVendorId() == 1155) {
            return 0;

        }
        if ((iSet & UartModem.TIOCM_RTS) == UartModem.TIOCM_RTS) {
            control |= UartIoBits.UART_BIT_RTS;
        }
        if ((iSet & UartModem.TIOCM_DTR) == UartModem.TIOCM_DTR) {
            control |= UartIoBits.UART_BIT_DTR;
        }
        if ((iReset & UartModem.TIOCM_RTS) == UartModem.TIOCM_RTS) {
            control &= ~UartIoBits.UART_BIT_RTS;
        }
        if ((iReset & UartModem.TIOCM_DTR) == UartModem.TIOCM_DTR) {
            control &= ~UartIoBits.UART_BIT_DTR;
        }

        // Example: set DTR|RTS with no reset gives control 0x60 (0x20 | 0x40).
        return setHandshake(control);
    }

    private int setHandshake(int control) {
        // The device receives the inverted mask, so ~0x60 is sent for DTR and RTS both set.
        return uartControlOut(UartCmd.VENDOR_MODEM_OUT, ~control, 0);
    }

    //write data
    private int uartControlOut(int cmd, int value, int index) {
        // Vendor OUT control transfer with no data stage. Returns the controlTransfer result,
        // which is negative on failure.
        return usbDeviceConnection.controlTransfer(UartCmd.VENDOR_WRITE_TYPE, cmd, value, index, null, 0, DEFAULT_TIMEOUT);
    }

    //read data
    private int uartControlIn(int cmd, int value, int index, byte[] data, int length) {
        // Vendor IN control transfer that fills up to length bytes of data. A negative result is a
        // failure, and initUart checks for it.
        return usbDeviceConnection.controlTransfer(UartCmd.VENDOR_READ_TYPE, cmd, value, index, data, length, DEFAULT_TIMEOUT);
    }
}
