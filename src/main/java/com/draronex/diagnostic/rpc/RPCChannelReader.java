/*
 * Runs a repeating read loop on its own scheduler. Each step reads from the client channel into a
 * buffer, hands the data to the context's input chain, and then posts another step while the
 * reader is running. A buffer that still holds unread bytes is kept for the next read, so a
 * partial message can be completed later. A negative read result releases the buffer and stops the
 * host. The static readMessage methods instead do one synchronous read, and they free the buffer
 * right after dispatch.
 */
package com.draronex.diagnostic.rpc;

import android.os.Message;

import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.diagnostic.rpc.channels.IClientChannel;

import io.netty.buffer.ByteBuf;

public class RPCChannelReader extends ScheduleMachine {
    /**
     * Initial capacity requested from the allocator for each read buffer.
     */
    public static final int MESSAGE_BUFFER_SIZE = 8192;
    private RPCHandlerContext context;
    private IClientChannel channel;
    /**
     * Buffer carried between steps while it still has unread bytes; null when no buffer is held.
     */
    private ByteBuf currentBuf;

    public RPCChannelReader(RPCHandlerContext context, IClientChannel channel) {
        super("RPCChnReader$1");
        this.context = context;
        this.channel = channel;
        this.currentBuf = null;
    }

    private void scheduleRead() {
        try {
            getScheduleHandler().sendEmptyMessage(1987);
        } catch (Exception e) {
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        if (currentBuf == null) {
            this.currentBuf = context.getBufAllocator().buffer(MESSAGE_BUFFER_SIZE);
        }
        // A zero result reposts the step without dispatching anything; a negative result ends the
        // loop and stops the host.
        int r = channel.read(this.currentBuf);
        if (r > 0) {
            context.readMessage(currentBuf);
            if (!currentBuf.isReadable()) {
                // release(refCnt()) drops every reference at once, so the buffer is freed even if
                // a handler retained it.
                currentBuf.release(currentBuf.refCnt());
                currentBuf = null;
            }
            if (isRunning()) {
                scheduleRead();
            }
        } else {
            // The buffer is freed on failure so that nothing is left held once the loop stops.
            if (r < 0 && currentBuf != null) {
                currentBuf.release(currentBuf.refCnt());
                currentBuf = null;
            }
            if (r < 0) {
                if (context.getHost().isRunning()) {
                    context.getHost().stop();
                }
            } else if (isRunning()) {
                scheduleRead();
            }
        }
    }

    @Override
    protected void onStart() throws Exception {
        super.onStart();
        scheduleRead();
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            if (currentBuf != null) {
                currentBuf.release(currentBuf.refCnt());
                currentBuf = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void readMessage(RPCHandlerContext context) {
        readMessage(context, MESSAGE_BUFFER_SIZE);
    }

    /**
     * A zero size falls back to 8192. Any bytes the handlers leave unread are lost, because the
     * buffer is released after this single dispatch.
     */
    public static void readMessage(RPCHandlerContext context, int bufferSize) {
        if (bufferSize == 0) {
            bufferSize = MESSAGE_BUFFER_SIZE;
        }
        ByteBuf buf = context.getBufAllocator().buffer(bufferSize);
        int r = context.getHost().getChannel().read(buf);
        if (r > 0) {
            context.readMessage(buf);
        }
        buf.release(buf.refCnt());
        if (r < 0 && context.getHost().isRunning()) {
            context.getHost().stop();
        }
    }
}
