/*
 * Hosts a classic Bluetooth connection. setChannelParameter resolves the device from the request's
 * name or mac parameter, and buildChannel wraps that device in a BTClientChannel. If no device is
 * held, building opens the Bluetooth settings screen and returns null. Control and read requests
 * return false.
 */
package com.draronex.diagnostic.rpc.hosts;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.bt.BluetoothManager;
import com.draronex.diagnostic.rpc.RPCContext;
import com.draronex.diagnostic.rpc.RPCEngine;
import com.draronex.diagnostic.rpc.RPCHost;
import com.draronex.diagnostic.rpc.channels.BTClientChannel;
import com.draronex.diagnostic.rpc.channels.IClientChannel;

import io.netty.buffer.ByteBufAllocator;

public class BTHost extends RPCHost{
    public static final String PARAMETER_NAME_NAME = "name";
    public static final String PARAMETER_MAC_NAME = "mac";

    private BluetoothManager bluetoothManager;
    private BluetoothDevice hostedDevice;

    public BTHost(String name, ByteBufAllocator allocator, RPCEngine engine) {
        super(true, name, allocator, engine);
        bluetoothManager = BluetoothManager.getInstance();
    }

    @Override
    protected IClientChannel buildChannel() {
        // Only setChannelParameter sets hostedDevice, so it must run before a channel can be
        // built.
        if (hostedDevice == null) {
            bluetoothManager.openBluetoothSettingWindow();
            return null;
        }
        return new BTClientChannel(hostedDevice);
    }

    @Override
    public void setChannelParameter(RPCContext context) {
        String nameParam = context.getRequest().getParameter(PARAMETER_NAME_NAME);
        String macParam = context.getRequest().getParameter(PARAMETER_MAC_NAME);
        // With no name and no mac, the connected device is taken. Otherwise the mac is preferred
        // over the name, as in BLEHost.
        if (TextUtils.isEmpty(nameParam) && TextUtils.isEmpty(macParam))  {
            hostedDevice = bluetoothManager.getConnectedDevice();
        } else if (!TextUtils.isEmpty(macParam)) {
            hostedDevice = BluetoothManager.findBoundDeviceByMac(macParam);
        } else {
            hostedDevice = BluetoothManager.findBoundDeviceByName(nameParam);
        }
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
