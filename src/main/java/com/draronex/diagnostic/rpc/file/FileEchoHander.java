/*
 * Pipeline handler that echoes file data. Each read message is logged as UTF-8 text and written
 * back through the host context's response. Writes, opens and closes are logged and then passed on
 * through the handler context.
 */
package com.draronex.diagnostic.rpc.file;

import android.util.Log;

import com.draronex.diagnostic.rpc.IRPCDuplexHandler;
import com.draronex.diagnostic.rpc.RPCHandlerContext;

import io.netty.buffer.ByteBuf;

public class FileEchoHander implements IRPCDuplexHandler {
    private static final String TAG = "FileEchoHander";
    @Override
    public void onReadMessage(RPCHandlerContext context, Object msg) {
        ByteBuf buf = (ByteBuf) msg;
        // A decoding failure is only logged, so the message is still echoed below.
        try {
            // Decoding by absolute index leaves the reader index unchanged, so the echoed buffer
            // still holds every readable byte.
            String text = buf.toString(buf.readerIndex(), buf.readableBytes(), java.nio.charset.StandardCharsets.UTF_8);
            Log.i(TAG,"read data from file:" + text);
        } catch (Exception e) {
            e.printStackTrace();
        }
        context.getHost().getRpcContext().getResponse().write(msg);
    }

    @Override
    public void onWriteMessage(RPCHandlerContext context, Object msg) {
        Log.i(TAG,"write data into file.");
        context.writeMessage(msg);
    }

    @Override
    public void onChannelOpen(RPCHandlerContext context) {
        Log.i(TAG, "file channel opened.");
        context.onChannelOpened();
    }

    @Override
    public void onChannelClose(RPCHandlerContext context) {
        Log.i(TAG, "file channel closed.");
        context.onChannelClosed();
    }
}
