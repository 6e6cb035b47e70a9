/*
 * Hosts a serial port channel. setChannelParameter reads the device path and baud rate from the
 * request, and buildChannel creates a SerialPortClientChannel from them. allocMessage decodes a
 * Base64 data parameter into a ByteBuf for sending, and releaseMessage frees it. The last built
 * channel stays in myChannel and is returned when the current parameters are not usable.
 */
package com.draronex.diagnostic.rpc.hosts;

import android.text.TextUtils;
import android.util.Base64;

import com.draronex.diagnostic.rpc.RPCContext;
import com.draronex.diagnostic.rpc.RPCEngine;
import com.draronex.diagnostic.rpc.RPCHost;
import com.draronex.diagnostic.rpc.RPCRequest;
import com.draronex.diagnostic.rpc.channels.IClientChannel;
import com.draronex.diagnostic.rpc.channels.SerialPortClientChannel;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public class SerialPortHost extends RPCHost {
    public static final String PARAMETER_DEVICE_NAME = "dev";
    public static final String PARAMETER_BAUDRATE_NAME = "rate";
    public static final String PARAMETER_DATA_NAME = "data";
    private String deviceFilePath;
    private int baudrate;
    private IClientChannel myChannel;
    public SerialPortHost(String channelType,
                          ByteBufAllocator allocator,
                          RPCEngine rpcEngine) {
        super(channelType, allocator, rpcEngine);
    }

    @Override
    protected IClientChannel buildChannel() {
        // These are the same limits SerialPortClientChannel checks on open: a non-empty path and
        // at least 9600 baud. If either fails, no new channel is made.
        if (!TextUtils.isEmpty(deviceFilePath)
                && baudrate >= 9600) {
            SerialPortClientChannel channel = new SerialPortClientChannel();
            channel.setBaudrate(baudrate);
            channel.setDevicePath(deviceFilePath);
            myChannel = channel;
        }
        return myChannel;
    }


    @Override
    public void setChannelParameter(RPCContext context) {
        RPCRequest request = context.getRequest();
        deviceFilePath = request.getParameter(PARAMETER_DEVICE_NAME);
        if (!TextUtils.isEmpty(deviceFilePath)) {
            // A bare device name gets the /dev/ prefix, so "ttyS1" becomes "/dev/ttyS1", while
            // "/dev/ttyUSB0" is kept as given.
            if (deviceFilePath.indexOf("/") < 0) {
                deviceFilePath = "/dev/" + deviceFilePath;
            }
        }
        // The rate is reset on each call, so an absent rate means 115200 and not the previous
        // request's value.
        baudrate = 115200;
        String rate = request.getParameter(PARAMETER_BAUDRATE_NAME);
        if (!TextUtils.isEmpty(rate)) {
            try {
                baudrate = Integer.valueOf(rate);
            } catch (Exception e) {
                e.printStackTrace();
                // A non-numeric rate such as "fast" also falls back to 115200.
                baudrate = 115200;
            }
        }
    }

    @Override
    protected Object allocMessage(RPCRequest request) {
        String data = request.getParameter(PARAMETER_DATA_NAME);
        if (!TextUtils.isEmpty(data)) {
            // The data is decoded with Base64.DEFAULT into a buffer from the host allocator, sized
            // to the decoded length.
            byte[] binary = Base64.decode(data,Base64.DEFAULT);
            ByteBuf buf = getAllocator().buffer(binary.length);
            buf.writeBytes(binary);
            return buf;
        }
        return null;
    }

    @Override
    protected void releaseMessage(Object message) {
        if (message != null) {
            ByteBuf buf = (ByteBuf) message;
            if (buf != null) {
                buf.release();
            }
        }
    }


    @Override
    protected boolean onProcessControl(RPCContext context) {
        return false;
    }

    @Override
    protected boolean onProcessRead(RPCContext context) {
        // The method returns true without starting any read.
        return true;
    }
}
