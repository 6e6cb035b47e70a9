/*
 * Hosts a file channel. setChannelParameter stores the path, buildChannel makes a
 * FileClientChannel on it, and allocMessage turns a Base64 data parameter into a pooled ByteBuf to
 * send. onProcessRead hands the requested byte count to RPCChannelReader. The built channel is
 * kept in myChannel and returned again when a later request gives no path.
 */
package com.draronex.diagnostic.rpc.hosts;

import android.text.TextUtils;
import android.util.Base64;

import com.draronex.diagnostic.rpc.RPCChannelReader;
import com.draronex.diagnostic.rpc.RPCContext;
import com.draronex.diagnostic.rpc.RPCEngine;
import com.draronex.diagnostic.rpc.RPCHost;
import com.draronex.diagnostic.rpc.RPCRequest;
import com.draronex.diagnostic.rpc.channels.FileClientChannel;
import com.draronex.diagnostic.rpc.channels.IClientChannel;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import java.io.File;

public class FileHost extends RPCHost {
    public static final String PARAMETER_FILE_PATH = "path";
    public static final String PARAMETER_DATA_NAME = "data";

    private String filePath;
    private IClientChannel myChannel;

    public FileHost(String name, ByteBufAllocator allocator, RPCEngine engine) {
        super(false, name, allocator, engine);

    }

    @Override
    protected IClientChannel buildChannel() {
        // An empty path skips creation and returns the previous channel, or null if none was built
        // yet.
        if (!TextUtils.isEmpty(filePath)) {
            FileClientChannel channel = new FileClientChannel();
            channel.setFile(new File(filePath));
            myChannel = channel;
        }
        return myChannel;
    }

    @Override
    public void setChannelParameter(RPCContext context) {
        filePath = context.getRequest().getParameter(PARAMETER_FILE_PATH);
    }

    @Override
    protected Object allocMessage(RPCRequest request) {
        String data = request.getParameter(PARAMETER_DATA_NAME);
        if (!TextUtils.isEmpty(data)) {
            // For example, data "AQI=" decodes to the two bytes 1 and 2, which go into a buffer
            // sized exactly to them.
            byte[] binary = Base64.decode(data,Base64.DEFAULT);
            ByteBuf buf = getAllocator().buffer(binary.length);
            buf.writeBytes(binary);
            return buf;
        }
        // Without a data parameter there is no message.
        return null;
    }

    @Override
    protected void releaseMessage(Object message) {
        // This frees the buffer made by allocMessage and skips null messages.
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
        int dataSize;
        // A missing or non-numeric size such as "abc" becomes 0, while "256" gives 256.
        String size = context.getRequest().getParameter("size");
        try {
            dataSize = Integer.valueOf(size);
        } catch (Exception e) {
            dataSize = 0;
        }
        RPCChannelReader.readMessage(getContext(),dataSize);
        // The method returns true after the read has been started through the host context.
        return true;
    }
}
