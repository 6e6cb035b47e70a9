/*
 * Detects a legacy VCI over serial, Bluetooth or BLE, USB, Wi-Fi socket or VDI socket, caching one
 * channel object per kind. The constructor registers which port kinds the base detector may try.
 * Each detect hook builds its channel lazily from the settings, returns it if it is already open
 * or else tries to open it, and returns null when nothing is usable. The detector listens to every
 * channel it builds, and onVCIChannelClosed reports the detach and drops the matching cached
 * reference so the next detect starts over.
 */
package com.draronex.legacycore;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.socket.BroadcastResponse;
import com.draronex.diagnostic.fwcom.socket.SocketService;
import com.draronex.diagnostic.fwcom.vci.IVCIChannel;
import com.draronex.diagnostic.fwcom.vci.IVCIChannelStateListener;
import com.draronex.diagnostic.fwcom.vci.VCIChannelImpl;
import com.draronex.diagnostic.fwcom.vci.VCIDetector;
import com.draronex.diagnostic.fwcom.vci.VCIDevice;
import com.draronex.diagnostic.fwcom.wifi.WifiHelper;
import com.draronex.settings.ApplicationSettings;
import com.ralmezo.platform.ConnectState;
import com.ralmezo.platform.MyExport;

public class LegacyVCIDetector extends VCIDetector implements IVCIChannelStateListener {
    private static final String TAG = "LegacyVCIDetector";

    private static final int BLUETOOTH_DETECT_INTERVAL = 5000;

    private TtyLegacyVCIChannel ttyChannel;
    private BluetoothLegacyVCIChannel bluetoothChannel;
    private USBLegacyVCIChannel usbChannel;//usb 通讯端口
	private VDISocketLegacyVCIChannel vdisocketChannel=null;
    private SocketLegacyVCIChannel socketChannel=null;
    private ApplicationSettings applicationSettings;

    public LegacyVCIDetector(Context context,ApplicationSettings applicationSettings) {
        // Integrated VCI devices register no ports here. Otherwise socket, Bluetooth and VDI
        // socket are always added, USB only for non-Wild devices, and BLE only when the model
        // profile flag is true; a null flag counts as off.
        super(context, 0);

        this.applicationSettings = applicationSettings;
        Boolean bleEnable = applicationSettings.getModelProfile().getBleVCI();
        if (!DeviceCompat.isVCIIntegrated(context)) {
            this.addSupportPort(IVCIChannel.CHANNEL_TYPE_SOCKET);
            this.addSupportPort(IVCIChannel.CHANNEL_TYPE_BT);
            if (DeviceCompat.getDeviceType(context) != DeviceCompat.DeviceType.Wild) {
                this.addSupportPort(IVCIChannel.CHANNEL_TYPE_USB);
            }
            this.addSupportPort(IVCIChannel.CHANNEL_TYPE_VDISOCK);
            if(bleEnable != null && bleEnable){
                addSupportPort(IVCIChannel.CHANNEL_TYPE_BLE);
            }
        }
    }

    public ConnectState getConnectState(){
        return MyExport.connectState;
    }

    /**
     * 串口通信
     */
    @Override
    protected VCIChannelImpl doTtyDetect(String paramter) {
        if (ttyChannel == null) {
            // A custom serial port from the model profile takes precedence over the device-series
            // path. With neither, detection stops before any channel is built.
            String serialPort = applicationSettings.getModelProfile().getCustomSerialPort();
            if (TextUtils.isEmpty(serialPort)) {
                serialPort = LegacyVCIChannelParameterBuilder.getTtyParameter(getContext());
                if (TextUtils.isEmpty(serialPort))
                    return null;
            }
            Log.d(TAG,">>>>>>>>>>doTtyDetect:"+serialPort);
            if (TextUtils.isEmpty(serialPort)) {
                return null;
            }
            ttyChannel = new TtyLegacyVCIChannel(getContext(), serialPort);
            // These flags are read only when the channel is created; a changed profile reaches a
            // new channel only after the cached one is cleared on close.
            ttyChannel.setSupportRebootVci(applicationSettings.getApplicationProfile(false).getModelProfile().getSupportRebootVic());
            ttyChannel.setVCIIntegrated(applicationSettings.getApplicationProfile(false).getModelProfile().getVciIntegrated());
            ttyChannel.addStateListener(this);
        }

        //是否打开串口
        if (ttyChannel.isOpened())
        {
            // An open port is reused, but it must pass initializeVCIForDetectingAvailable to count
            // as detected; a closed port is simply opened.
            MyExport.setComm(1);
            return ttyChannel.initializeVCIForDetectingAvailable() ? ttyChannel : null;
        }
        else
        {
            return ttyChannel.open() ? ttyChannel : null;
        }
    }

    /**
     * 蓝牙采集
     */
    @Override
    protected VCIChannelImpl doBTDetect(final String paramter) {
        String param = paramter;
        if (bluetoothChannel == null) {
            // The MAC always comes from the builder rather than from the passed parameter.
            param = LegacyVCIChannelParameterBuilder.getBluetoothParameter(getContext(), applicationSettings);
            if (TextUtils.isEmpty(param))
                return null;
            bluetoothChannel = new BluetoothLegacyVCIChannel(getContext(), param);
            Boolean ble = applicationSettings.getModelProfile().getBleVCI();
            bluetoothChannel.supportBle(ble==null?false:ble);
            bluetoothChannel.addStateListener(this);
        }
        else
        {
            // Settings are re-read on every call so a changed device choice is picked up. An open
            // channel to another MAC is closed and rebuilt, and a closed one is just renamed to
            // the new MAC.
            param = LegacyVCIChannelParameterBuilder.getBluetoothParameter(getContext(), applicationSettings);
            if (!TextUtils.isEmpty(param))
            {
                try {
                    if (!param.equals(bluetoothChannel.getName())) {
                        if (bluetoothChannel.isOpened())
                        {
                            bluetoothChannel.close();
                            bluetoothChannel = null;

                            //重新赋值
                            bluetoothChannel = new BluetoothLegacyVCIChannel(getContext(), param);
                            Boolean ble = applicationSettings.getModelProfile().getBleVCI();
                            bluetoothChannel.supportBle(ble==null?false:ble);
                            bluetoothChannel.addStateListener(this);
                        }
                        else
                        {
                            bluetoothChannel.setName(param);
                        }
                    }
                }catch (NullPointerException e){
                    e.printStackTrace();
                }
            }
        }

        if(bluetoothChannel==null){
            return null;
        }

        if (bluetoothChannel.isOpened()) {
            return bluetoothChannel;
        }

        // A failed open keeps the instance cached, so the next call retries the same channel.
        return bluetoothChannel.open() ? bluetoothChannel : null;
    }

    @Override
    protected VCIChannelImpl doBLEDetect(final String paramter) {
        // BLE shares the Bluetooth channel object; whether it runs as BLE is set through
        // supportBle when the channel is created.
        return doBTDetect(paramter);
    }

    @Override
    protected VCIChannelImpl doUSBDetect(String parameter) {
        return doUSBDetect(parameter,true);
    }

    @Override
    protected boolean doCheckUSB(){
        // True only for vendor 0x483 and product 0x5740 with device subclass 2, the same match
        // that doUSBDetect requires.
        UsbDevice usbDevice = UsbDeviceManager.getInstance().getUsbDevice();
        if(usbDevice!=null && UsbDeviceManager.getInstance().hasUsbDevice())
        {
            if(usbDevice.getVendorId()==0x483 && usbDevice.getProductId()==0x5740 && usbDevice.getDeviceSubclass()==2){
                return true;
            }
        }
        return false;
    }

    /**
     * 小锐USB
     */
    @Override
    protected VCIChannelImpl doUSBDetect(String parameter,boolean run){
        UsbDevice usbDevice = UsbDeviceManager.getInstance().getUsbDevice();

        if (usbDevice == null )
        {
            Log.e("---->", ">>>>>>>>> The usb not connected  ");
            return null;
        }
        if(!UsbDeviceManager.getInstance().hasUsbDevice())
            return null;

        // Example: vendor 0x0483, product 0x5740 with subclass 2 goes on; subclass 0, or any other
        // vendor or product, returns null.
        if( usbDevice.getVendorId() == 0x0483 && usbDevice.getProductId() == 0x5740) {
            if (usbDevice.getDeviceSubclass() != 2)
                return null;
        }else{
            return null;
        }

        if (usbChannel == null)
        {
            usbChannel = new USBLegacyVCIChannel(getContext(), parameter);
            usbChannel.addStateListener(this);
        }
        if (usbChannel.isOpened())
        {
            MyExport.setComm(3);
            return usbChannel;
        }
        else
        {
            // With run false the real open is skipped: the channel is marked open, selected and
            // returned as if detection succeeded. With run true it is opened, and a failure drops
            // the cache so the next call builds a new channel.
            if(run){
                if (usbChannel.open()) {
                    return usbChannel;
                }
                usbChannel = null;
                return null;
            }else{
                usbChannel.setStateOpen(true);
                usbChannel.select();
                return usbChannel;
            }
        }
    }


    @Override
    protected VCIChannelImpl doSockDetectEx(String parameter) {
        String ip = null;
        // The port is fixed here, so the parameter becomes "<address>:9999" using the address from
        // the Wi-Fi helper.
        int port = 9999;

        if (socketChannel==null)
        {
            String ipAddress = new WifiHelper(getContext()).getVciIp();
            if (TextUtils.isEmpty(ipAddress)) {
                Log.d(TAG, ">>>>IP address error");
                return null;
            }

            ip = ipAddress +":"+port;

            socketChannel = new SocketLegacyVCIChannel(getContext(), ip);
            socketChannel.setIgnoreDownloadVci(true);
            socketChannel.addStateListener(this);
        }
        if (socketChannel.isOpened())
        {
            MyExport.setComm(6);
            return socketChannel;
        }
        else
        {
            if(socketChannel.open()){
                return socketChannel;
            }
            // A failed open discards the instance, so the next call rebuilds it from the current
            // Wi-Fi address.
            socketChannel = null;
        }

        return null;
    }

    @Override
    protected VCIChannelImpl doVDISockDetect(String parameter) {
        if(vdisocketChannel == null)
        {
            SocketService socketService = SocketService.getInstance();
            // More than one network interface is required before a VDI socket is tried.
            boolean isExists = socketService.getNetworkInterfaces()>1;
            if(!isExists){
                Log.e(TAG,"网卡不支持socket");
                return null;
            }
            // A saved broadcast response with an IP overrides the caller's parameter with port
            // 2021. The final value must contain a colon, as in host:port.
            BroadcastResponse br = applicationSettings.getUserProfile().getBocshResponse();
            if (br!=null){
                if (!TextUtils.isEmpty(br.getIp())) {
                    parameter = br.getIp()+":2021";
                }
            }
            if(TextUtils.isEmpty(parameter) || !parameter.contains(":")){
                return null;
            }
            vdisocketChannel = new VDISocketLegacyVCIChannel(getContext(), parameter);
            vdisocketChannel.setIgnoreDownloadVci(applicationSettings.getModelProfile().getIgnoreDownloadVci());
            vdisocketChannel.addStateListener(this);
        }
        if(vdisocketChannel.isOpened()){
            MyExport.setComm(4);
            return vdisocketChannel;
        }else{
            if(vdisocketChannel.open()){
                return vdisocketChannel;
            }
            vdisocketChannel = null;
        }
        return null;
    }


    /**
     * vciDetached runs for every channel type. Bluetooth and USB references are cleared so the
     * next detect recreates them. Socket and tty references are cleared as well, so the next
     * detect builds a new instance.
     */
    @Override
    public void onVCIChannelClosed(VCIChannelImpl vciChannel, VCIDevice.ChannelCloseReason reason) {
        // The detach is reported before the type checks, so it happens for every channel,
        // including types not matched below.
        vciDetached(vciChannel.getChannelType());
        if (vciChannel instanceof BluetoothLegacyVCIChannel) {
            vciChannel.removeStateListener(this);
            bluetoothChannel = null;
            // bluetoothAvailable is called only after the reference is cleared, so anything it
            // starts finds no cached Bluetooth channel.
            bluetoothAvailable();
            return;
        }
        if (vciChannel instanceof USBLegacyVCIChannel)
        {
            vciChannel.removeStateListener(this);
            usbChannel = null;
            return;
        }
        if (vciChannel instanceof SocketLegacyVCIChannel)
        {
            vciChannel.removeStateListener(this);
            // Only the cached instance is cleared; a close from a socket channel that was already
            // replaced leaves the current one in place.
            if (vciChannel == socketChannel) socketChannel = null;
            return;
        }

        if (vciChannel instanceof TtyLegacyVCIChannel) {
            vciChannel.removeStateListener(this);
            if (vciChannel == ttyChannel) ttyChannel = null;
            // The VDI socket reference is also cleared in this tty branch when it is the closed
            // instance.
            if (vciChannel == vdisocketChannel) vdisocketChannel = null;
        }
    }

    /**
     * Opening needs no bookkeeping here, since the detect methods have already cached the channel.
     */
    @Override
    public void onVCIChannelOpened(VCIChannelImpl vciChannel) {

    }

}
