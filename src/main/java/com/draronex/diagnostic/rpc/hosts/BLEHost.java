/*
 * Hosts a Bluetooth Low Energy connection. setChannelParameter picks the target device and the
 * service, read and write characteristic UUIDs from request parameters. buildChannel later turns
 * that stored state into a BLEClientChannel. The two calls share hostedDevice and the UUID fields,
 * so the parameters must be set before the channel is built. Without a device, building opens the
 * system Bluetooth settings and yields no channel, and control and read requests return false.
 */
package com.draronex.diagnostic.rpc.hosts;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.bt.BluetoothManager;
import com.draronex.diagnostic.rpc.RPCContext;
import com.draronex.diagnostic.rpc.RPCEngine;
import com.draronex.diagnostic.rpc.RPCHost;
import com.draronex.diagnostic.rpc.channels.BLEClientChannel;
import com.draronex.diagnostic.rpc.channels.IClientChannel;

import io.netty.buffer.ByteBufAllocator;

public class BLEHost extends RPCHost {
    /**
     * These are the request parameter keys that setChannelParameter reads.
     */
    public static final String PARAMETER_SERVICE_NAME = "service";
    public static final String PARAMETER_READ_NAME = "read";
    public static final String PARAMETER_WRITE_NAME = "write";
    public static final String PARAMETER_NAME_NAME = "name";
    public static final String PARAMETER_MAC_NAME = "mac";
    private String serviceUUID;
    private String readCharacteristicUUID;
    private String writeCharacteristicUUID;

    private BluetoothManager bluetoothManager;
    private BluetoothDevice hostedDevice;

    public String getServiceUUID() {
        return serviceUUID;
    }

    public void setServiceUUID(String serviceUUID) {
        this.serviceUUID = serviceUUID;
    }

    public String getReadCharacteristicUUID() {
        return readCharacteristicUUID;
    }

    public void setReadCharacteristicUUID(String readCharacteristicUUID) {
        this.readCharacteristicUUID = readCharacteristicUUID;
    }

    public String getWriteCharacteristicUUID() {
        return writeCharacteristicUUID;
    }

    public void setWriteCharacteristicUUID(String writeCharacteristicUUID) {
        this.writeCharacteristicUUID = writeCharacteristicUUID;
    }

    public BLEHost(String name, ByteBufAllocator allocator, RPCEngine engine) {
        super(true, name, allocator, engine);
        bluetoothManager = BluetoothManager.getInstance();
    }

    @Override
    protected IClientChannel buildChannel() {
        if (hostedDevice == null) {
            bluetoothManager.openBluetoothSettingWindow();
            return null;
        }
        // The channel gets the server's context through the engine's service.
        BLEClientChannel channel = new BLEClientChannel(hostedDevice, getEngine().getService().getServer().getContext());
        // Only non-empty UUIDs are applied. A missing one leaves the channel's own value in place.
        if (!TextUtils.isEmpty(readCharacteristicUUID)) {
            channel.setReadCharacteristicUUID(readCharacteristicUUID);
        }
        if (!TextUtils.isEmpty(writeCharacteristicUUID)) {
            channel.setWriteCharacteristicUUID(writeCharacteristicUUID);
        }

        if (!TextUtils.isEmpty(serviceUUID)) {
            channel.setServiceUUID(serviceUUID);
        }
        return channel;
    }

    @Override
    public void setChannelParameter(RPCContext context) {
        String nameParam = context.getRequest().getParameter(PARAMETER_NAME_NAME);
        String macParam = context.getRequest().getParameter(PARAMETER_MAC_NAME);
        String serve = context.getRequest().getParameter(PARAMETER_SERVICE_NAME);
        String read = context.getRequest().getParameter(PARAMETER_READ_NAME);
        String write = context.getRequest().getParameter(PARAMETER_WRITE_NAME);
        // With neither name nor mac, the currently connected device is used. A mac wins over a
        // name when both are given, so a request with name X and mac Y looks up the device by Y.
        if (TextUtils.isEmpty(nameParam) && TextUtils.isEmpty(macParam))  {
            hostedDevice = bluetoothManager.getConnectedDevice();
        } else if (!TextUtils.isEmpty(macParam)) {
            hostedDevice = BluetoothManager.findBoundDeviceByMac(macParam);
        } else {
            hostedDevice = BluetoothManager.findBoundDeviceByName(nameParam);
        }
        // These fields are overwritten on every call, so a UUID absent from this request becomes
        // null instead of keeping an earlier value.
        serviceUUID = serve;
        readCharacteristicUUID = read;
        writeCharacteristicUUID = write;
    }

    @Override
    protected boolean onProcessControl(RPCContext context) {
        return false;
    }

    @Override
    protected boolean onProcessRead(RPCContext context) {
        return false;
    }
}
