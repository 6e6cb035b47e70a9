/*
 * Manages a single USB device link for the app through one lazily created instance: init obtains a
 * UsbDeviceProvider from KC501DeviceEx, registers this manager as its receiver and starts it.
 * Attach and detach callbacks from the provider create or tear down a KC501DeviceEx, and also pass
 * the event on to one optional outer receiver. connect builds the device if needed, then starts
 * and initializes it and sets the Connected flag. The read and write calls act only while that
 * flag is set. connect and both callbacks share the class-level lock.
 */
package com.draronex.legacycore;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;

import com.draronex.diagnostic.fwcom.usb.UsbDeviceProvider;
import com.draronex.diagnostic.fwcom.vci.IClientStateListener;

import java.util.Arrays;
import java.util.Locale;

/**
 * 描述：USB设备管理类。实现了USB设备的连接、断开、设备有效化管理等
 */
public class UsbDeviceManager implements UsbDeviceProvider.IUsbDeviceReceiver {
    private static final String TAG = "UsbDeviceManager";
    // 是否已连接
    private boolean Connected;
    /**
     * Null until init runs; getUsbDevice, connect and close dereference it, so init must come
     * first.
     */
    private UsbDeviceProvider usbDeviceProvider;
    /**
     * Replaced on every attach callback and set to null by closeDevice; connect reuses it when it
     * is non-null.
     */
    private KC501DeviceEx kc501Device;
    /**
     * Told state 0 after a connect attempt that got past start, and state 1 on detach.
     */
    private IClientStateListener listener;
    // 当前usb设备
    private UsbDevice currentUsbDevice;
    private UsbDeviceConnection usbDeviceConnection;

    private Context context;

    /**
     * Holds one outer receiver only; each addListener call overwrites the previous one.
     */
    private UsbDeviceProvider.IUsbDeviceReceiver receiver;

    private UsbDeviceManager() {
        Log.e(TAG, ">>>>>>>>>>>>Init UsbDeviceManager....");
    }

    public static UsbDeviceManager getInstance() {
        return UsbDeviceManagerHolder.INSTANCE;
    }

    /**
     * Holds the instance, which is built once when getInstance first loads this class.
     */
    private static final class UsbDeviceManagerHolder {

        private static final UsbDeviceManager INSTANCE = new UsbDeviceManager();

    }

    /**
     * 初始化usb管理类
     *
     * @param context
     */
    public void init(Context context) {
        this.context = context;
        usbDeviceProvider = KC501DeviceEx.getKC501Provider(context);
        // The manager is registered before start, so an attach callback raised once the provider
        // runs reaches this manager.
        usbDeviceProvider.addListener(this);
        usbDeviceProvider.start();
    }

    public void addListener(UsbDeviceProvider.IUsbDeviceReceiver receiver) {
        this.receiver = receiver;
    }

    /**
     * 判断是否存在kc501 设备
     *
     * @return
     */
    public boolean hasUsbDevice() {
        // Reads only the cached device and does not query the provider; a cached device with zero
        // interfaces is logged and counts as absent.
        if (currentUsbDevice != null) {
            if (currentUsbDevice.getInterfaceCount() == 0) {
                Log.e(TAG, ">>>>>>>>>>>>当前设备getInterfaceCount为0 无法进行通讯,请拔插usb....");
            }
        }
        return currentUsbDevice != null && currentUsbDevice.getInterfaceCount() > 0;
    }

    public UsbDevice getUsbDevice() {
        // Asks the provider only when nothing is cached; a null answer is not cached, so the next
        // call asks again.
        if (currentUsbDevice == null) {
            currentUsbDevice = usbDeviceProvider.checkUsbDevice();
        }
        return currentUsbDevice;
    }

    /**
     * USB通道是否准备好了
     *
     * @return
     */
    public boolean isUsbChannelReady() {
        // Unlike getUsbDevice, this asks the provider every time and ignores the cache; it returns
        // false before init.
        if (usbDeviceProvider == null) {
            return false;
        }
        return usbDeviceProvider.checkUsbDevice() != null;
    }

    /**
     * 初始化设备
     *
     * @param address
     * @return
     */
    public boolean connect(String address) {
        // Takes the same lock as the attach and detach callbacks, so device creation and teardown
        // cannot interleave with a connect. The address argument is not read.
        synchronized (UsbDeviceManager.class) {
        Log.d(TAG, "开始连接USB设备..." + (kc501Device == null));
        // A device left by an earlier attach callback is reused, and the outer receiver is
        // notified only when the device is built here.
        if (kc501Device == null) {
            if (currentUsbDevice == null) {
                currentUsbDevice = getUsbDevice();
            }
            if (currentUsbDevice != null) {
                kc501Device = new KC501DeviceEx(usbDeviceProvider, currentUsbDevice);
                if (receiver != null) {
                    receiver.onUsbDeviceEnabled(usbDeviceProvider, currentUsbDevice);
                }
            }
        }
        boolean success;
        Log.d(TAG, "重新获取一次USB挂载设备驱动..." + (kc501Device == null));

        // If start fails, Connected is left as it was and false is returned.
        if (kc501Device != null && kc501Device.start()) {
            // ini8x runs only after initDevice succeeds with 921600.
            if (kc501Device.initDevice(921600)) {
                kc501Device.ini8x();
                Connected = true;
                Log.e(TAG, "USB初始化成功。。。");
            } else {
                Log.e(TAG, "USB初始化失败。。。");
                Connected = false;
            }
            // Fires with state 0 on both init success and init failure.
            if (listener != null){
                listener.onDeviceState(0,null);
            }
            success = Connected;
        } else {
            success = false;
        }

        return success;
        }
    }

    public UsbDeviceProvider getUsbDeviceProvider() {
        return usbDeviceProvider;
    }

    public KC501DeviceEx getKc501Device() {
        return kc501Device;
    }

    /**
     * Returns -1 when not connected, otherwise whatever the device read returns.
     */
    public int read(byte[] buffer, int offset, int length) {
        if (Connected && kc501Device != null) {
            return kc501Device.read(buffer, offset, length);
        }
        return -1;
    }

    /**
     * 读取one流的方式读取数据。
     *
     * @param buffer  读取
     * @param offset  的数据放入
     * @param length  指定的buffer中，长度限定
     * @param timeout 表示超时时间
     * @return
     */
    public int read(byte[] buffer, int offset, int length, int timeout) {
        if (Connected && kc501Device != null) {
            return kc501Device.read(buffer, offset, length, timeout);
        }
        return -1;
    }

    /**
     * 以十六进制输出数据
     *
     * @param type
     * @param buffer
     * @param length
     */
    private static final void logs(String type, byte[] buffer, int length) {
        // Formats the first length bytes as uppercase hex pairs, each followed by a space; for
        // example {0x0A, 0xFF} with length 2 gives "0A FF ". length must not exceed buffer.length.
        if (buffer != null && buffer.length > 0) {
            StringBuilder trace = new StringBuilder(buffer.length * 3);
            for (int i = 0; i < length; i++)
                trace.append(String.format(Locale.ENGLISH, "%02X ",
                        (buffer[i] & 0xff)));
            Log.d(type, trace.toString());
        }
    }

    /**
     * 一流一流的获取数据。 一次读一流
     *
     * @return 返回的是流中的字节数据
     */
    public byte[] read() {
        // Returns an empty array rather than null when not connected.
        if (Connected && kc501Device != null) {
            return kc501Device.read();
        }
        return new byte[0];
    }

    /**
     * 写入流的方式写入数据
     *
     * @param buffer
     * @param timeout
     * @return
     */
    public boolean write(byte[] buffer, int timeout) {
        if (!Connected)
            return false;

        // Relies on kc501Device being non-null whenever Connected is true, which connect and
        // closeDevice maintain together.
        if (!kc501Device.write(buffer, 0, buffer.length, timeout)) {
            Log.e(TAG, "................写入失败:\n" + new Throwable().toString());
            return false;
        }
        return true;
    }

    public boolean write(byte[] buffer) {
        if (!Connected)
            return false;
        return write(buffer, 1000);
    }

    public boolean batchwrite(byte[] buffer, int timeout) {
        if (buffer == null)
            return false;
        // Splits buffers over 16384 bytes into chunks of that size. For example, 40000 bytes gives
        // 40000/16384 = 2 with remainder 7232, so 3 chunks: [0,16384), [16384,32768) and
        // [32768,40000).
        int MAX_PACKET_SIZE = 16 * 1024;
        boolean written = false;
        if (buffer.length > MAX_PACKET_SIZE) {
            int packetcount = buffer.length / MAX_PACKET_SIZE;
            // Rounds the chunk count up so the remainder gets its own chunk.
            if (buffer.length % MAX_PACKET_SIZE != 0)
                packetcount = packetcount + 1;
            for (int i = 0; i < packetcount; i++) {
                byte[] data;
                if (i == (packetcount - 1)) {

                    data = Arrays.copyOfRange(buffer, i * MAX_PACKET_SIZE, buffer.length);
                } else {
                    data = Arrays.copyOfRange(buffer, i * MAX_PACKET_SIZE, (i + 1) * MAX_PACKET_SIZE);
                }
                // Stops at the first failed chunk and returns false; chunks already written are
                // not undone.
                if (!write(data, timeout)) {
                    written = false;
                    break;
                } else {
                    written = true;
                    continue;
                }
            }
        } else {
            written = write(buffer, timeout);
        }
        return written;

    }

    public boolean batchwrite(byte[] buffer) {
        return batchwrite(buffer, 1000);
    }

    /**
     * Stops and drops the device but keeps the cached UsbDevice and the running provider, so a
     * later connect can rebuild from the cache.
     */
    public boolean closeDevice() {
        if (kc501Device != null) {
            Log.d(TAG, ">>>>>>>>>kc501Device 停止服务.....");
            kc501Device.stop();
            kc501Device = null;
        }
        Connected = false;
        return true;
    }

    public boolean close() {
        closeDevice();
        // Also stops the provider, so events stop until init runs again.
        usbDeviceProvider.stop();
        return true;
    }

    public boolean isConnected() {
        return Connected;
    }

    /**
     * Clears the flag and the cached device but leaves kc501Device alive, so the next connect
     * reuses it.
     */
    public void setDisConnected() {
        Log.d(TAG, ">>>>>>>>>>>>>setDisConnected");
        Connected = false;
        currentUsbDevice = null;
    }

    public void setClientStateListener(IClientStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onUsbDeviceEnabled(UsbDeviceProvider provider, UsbDevice device) {
        synchronized (UsbDeviceManager.class) {
            Log.d(TAG, ">>>>>>>>>>>>>>>>>发现USB设备。。。。");
            currentUsbDevice = device;
            // Replaces any existing KC501DeviceEx without stopping it and leaves Connected as it
            // was; connect must run to start the new one.
            kc501Device = new KC501DeviceEx(usbDeviceProvider, device);
            if (receiver != null) {
                receiver.onUsbDeviceEnabled(provider, device);
            }
        }
    }

    @Override
    public void onUsbDeviceDisabled(UsbDeviceProvider provider, UsbDevice device) {
        Log.d(TAG, ">>>>>>>>>>>>>>>>>USB设备关闭。。。");
        synchronized (UsbDeviceManager.class) {
            // Teardown runs under the lock before the listener and the receiver are told, so they
            // see a closed, disconnected manager.
            closeDevice();
            currentUsbDevice = null;
            if (listener != null) {
                listener.onDeviceState(1,null);
            }
            if (receiver != null) {
                receiver.onUsbDeviceDisabled(provider, device);
            }
        }
    }
}
