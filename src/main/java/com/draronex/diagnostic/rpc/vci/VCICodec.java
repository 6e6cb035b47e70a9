/*
 * Forwards every read, write, open and close event to the handler context unchanged, so messages
 * pass through this stage of the pipeline without any encoding or decoding.
 */
package com.draronex.diagnostic.rpc.vci;

import com.draronex.diagnostic.rpc.IRPCCodec;
import com.draronex.diagnostic.rpc.RPCHandlerContext;

public class VCICodec implements IRPCCodec {
    @Override
    public void onReadMessage(RPCHandlerContext ctx, Object message) {
        ctx.readMessage(message);
    }

    @Override
    public void onWriteMessage(RPCHandlerContext ctx, Object message) {
        ctx.writeMessage(message);
    }

    @Override
    public void onChannelOpen(RPCHandlerContext ctx) {
        ctx.onChannelOpened();
    }

    @Override
    public void onChannelClose(RPCHandlerContext ctx) {
        ctx.onChannelClosed();
    }
}
