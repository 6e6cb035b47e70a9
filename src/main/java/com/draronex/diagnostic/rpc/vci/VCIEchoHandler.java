/*
 * Logs each pipeline event, then handles it. A read is sent back as a reply through the host's RPC
 * context response rather than being passed along the pipeline. Writes, opens and closes are
 * forwarded to the context unchanged.
 */
package com.draronex.diagnostic.rpc.vci;

import android.util.Log;

import com.draronex.diagnostic.rpc.IRPCDuplexHandler;
import com.draronex.diagnostic.rpc.RPCHandlerContext;

public class VCIEchoHandler implements IRPCDuplexHandler {
    private static final String TAG = "VCIEchoHandler";

    @Override
    public void onReadMessage(RPCHandlerContext ctx, Object message) {
        Log.i(TAG, "read a message");
        // The incoming message becomes the reply itself, so nothing after this handler sees the
        // read.
        ctx.getHost().getRpcContext().getResponse().write(message);
    }

    @Override
    public void onWriteMessage(RPCHandlerContext ctx, Object message) {
        Log.i(TAG, "write a message");
        ctx.writeMessage(message);
    }

    @Override
    public void onChannelOpen(RPCHandlerContext ctx) {
        Log.i(TAG, "channel opened.");
        ctx.onChannelOpened();
    }

    @Override
    public void onChannelClose(RPCHandlerContext ctx) {
        Log.i(TAG, "channel closed.");
        ctx.onChannelClosed();
    }
}
