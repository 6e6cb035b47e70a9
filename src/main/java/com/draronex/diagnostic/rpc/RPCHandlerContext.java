/*
 * Per-host handle that passes events and messages along the host's handler pipeline. Each entry
 * point asks the pipeline for the next handler and calls it. A handler passes a message on by
 * calling the same method on this context again. Once the outer call returns, the chain's cursor
 * is reset. When the output chain runs out of handlers, the message is written to the host's
 * channel as a ByteBuf.
 */
package com.draronex.diagnostic.rpc;

import android.util.Log;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public class RPCHandlerContext {
    private ByteBufAllocator bufAllocator;
    private RPCHandlerPipeline pipeline;
    private RPCHost host;
    private static final String TAG = "HandlerContext";

    public RPCHandlerContext(RPCHost host, RPCHandlerPipeline pipeline, ByteBufAllocator bufAllocator) {
        this.pipeline = pipeline;
        this.bufAllocator = bufAllocator;
        this.host = host;
    }

    /**
     * Open and close events go only down the input chain, so output-only handlers never receive
     * them.
     */
    public void onChannelOpened() {
        if (pipeline == null) {
            return;
        }
        IRPCInputHandler handler = pipeline.nextInputHandler();
        if (handler != null) {
            handler.onChannelOpen(this);
            pipeline.resetDecoderIndex();
        }
    }

    public void onChannelClosed() {
        if (pipeline == null) {
            return;
        }
        IRPCInputHandler handler = pipeline.nextInputHandler();
        if (handler != null) {
            handler.onChannelClose(this);
            pipeline.resetDecoderIndex();
        }
    }

    public void writeMessage(Object msg) {
        if (pipeline == null) {
            return;
        }
        IRPCOutputHandler handler = pipeline.nextOutputHandler();
        if (handler == null) {
            if (msg instanceof ByteBuf) {
                // A negative write result stops the host, and stopping the host closes the
                // channel.
                if (host.getChannel().write((ByteBuf) msg) < 0 && host.isRunning()) {
                    host.stop();
                }
            } else {
                Log.e(TAG, "message type error,must be ByteBuf.");
            }
        } else {
            handler.onWriteMessage(this, msg);
            pipeline.resetEncoderIndex();
        }

    }

    public void readMessage(Object msg) {
        if (pipeline == null) {
            return;
        }
        IRPCInputHandler handler = pipeline.nextInputHandler();
        // When no handler is left, the message is dropped without any effect.
        if (handler != null) {
            handler.onReadMessage(this, msg);
            pipeline.resetDecoderIndex();
        }
    }

    public ByteBufAllocator getBufAllocator() {
        return bufAllocator;
    }

    public RPCHost getHost() {
        return host;
    }
}
