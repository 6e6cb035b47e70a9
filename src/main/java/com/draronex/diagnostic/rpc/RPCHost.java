/*
 * Base class for a host that owns one client channel, its handler pipeline and an optional
 * background reader, and that serves requests routed by the engine. Starting rebuilds the pipeline
 * from the engine, creates a fresh handler context and channel, opens the channel and announces
 * the open to the handlers. Stopping reverses these steps. Requests dispatch on their action:
 * control and read go to subclass hooks, while write decodes a Base64 data parameter into a buffer
 * and sends it down the output chain. A close control is accepted even when the host is stopped.
 */
package com.draronex.diagnostic.rpc;

import android.text.TextUtils;
import android.util.Base64;

import com.draronex.diagnostic.fwcom.MachineBase;
import com.draronex.diagnostic.rpc.channels.IClientChannel;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public abstract class RPCHost extends MachineBase {
    public static final String PARAMETER_DATA_NAME = "data";

    private ByteBufAllocator allocator;
    private IClientChannel channel;
    private String channelType;
    /**
     * When false, onStart starts no RPCChannelReader, so nothing reads the channel in the
     * background.
     */
    private boolean useChannelReader;
    private RPCHandlerPipeline pipeline;
    /**
     * Replaced on each start, together with the channel; null until the first start.
     */
    private RPCHandlerContext context;
    private RPCContext rpcContext;
    private RPCEngine engine;

    private RPCChannelReader reader;

    public String getChannelType() {
        return channelType;
    }

    public RPCHandlerContext getContext() {
        return context;
    }

    public RPCEngine getEngine() {
        return engine;
    }


    public RPCHandlerPipeline getPipeline() {
        return pipeline;
    }

    /**
     * Defaults to using a background reader.
     */
    protected RPCHost(String channelType, ByteBufAllocator allocator, RPCEngine engine) {
        this(true, channelType, allocator, engine);
    }

    protected RPCHost(boolean useChannelReader, String channelType, ByteBufAllocator allocator, RPCEngine engine) {
        this.channelType = channelType;
        this.allocator = allocator;
        this.useChannelReader = useChannelReader;
        this.pipeline = new RPCHandlerPipeline();
        this.engine = engine;
    }

    public RPCContext getRpcContext() {
        return rpcContext;
    }

    public ByteBufAllocator getAllocator() {
        return allocator;
    }

    public IClientChannel getChannel() {
        return channel;
    }

    public boolean isUseChannelReader() {
        return useChannelReader;
    }

    protected abstract boolean onProcessRead(RPCContext context);

    protected abstract boolean onProcessControl(RPCContext context);

    protected abstract IClientChannel buildChannel();

    /**
     * Only the control action is handled here. For a close, stop() is called before the subclass
     * hook runs; any other action returns false.
     */
    protected boolean processControl(RPCContext context) {
        String contorlName = RPCRequest.ACTION_CONTROL;
        if (context.getRequest().getAction().equals(contorlName)) {
            contorlName = RPCRequest.PARAMETER_CONTROL_NAME;
            String action = context.getRequest().getParameter(contorlName);
            if (!TextUtils.isEmpty(action)) {
                if (action.equals("close")) {
                    stop();
                }
            }
            return onProcessControl(context);
        }
        return false;//未处理
    }

    protected boolean processRead(RPCContext context) {
        return onProcessRead(context);
    }


    /**
     * Returns false only if building or sending the message throws; the buffer is released in
     * every case.
     */
    protected boolean processWrite(RPCContext context) {
        Object msg = null;
        try {
            msg = allocMessage(context.getRequest());
            this.context.writeMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            releaseMessage(msg);
        }
        return true;
    }

    public abstract void setChannelParameter(RPCContext context);

    @Override
    protected void onStart() {
        // The pipeline is rebuilt on every start, discarding the one from the constructor or from
        // an earlier run.
        this.pipeline = new RPCHandlerPipeline();
        engine.buildPipeline(pipeline);
        context = new RPCHandlerContext(this, pipeline, allocator);
        // If the channel is already open, no open event is sent and no reader is started.
        channel = buildChannel();
        try {
            // If open returns false (no such device), the host stops, so the request fails.
            if (!channel.isOpened()) {
                if (channel.open()) {
                    // The reader starts after the handlers receive the open event.
                    context.onChannelOpened();
                    if (useChannelReader) {
                        reader = new RPCChannelReader(context, channel);
                        reader.start();
                    }
                } else {
                    stop();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            stop();
        }
    }

    @Override
    protected void onStop() {
        // The reader is stopped before the channel is closed. Handlers receive the close event
        // only if the channel was open.
        if (reader != null) {
            reader.stop();
        }
        if (channel != null) {
            if (channel.isOpened()) {
                channel.close();
                context.onChannelClosed();
            }
        }
    }

    public boolean processRequest(RPCContext context) {
        // Holds the context of the most recent request; handlers answer through its response.
        rpcContext = context;
        // force marks a close control, the only request allowed through while the host is stopped.
        boolean force = context.getRequest().getAction().equals(RPCRequest.ACTION_CONTROL) && "close".equals(context.getRequest().getParameter(RPCRequest.PARAMETER_CONTROL_NAME));
        if (!isRunning()) {
            if (force) {
                return processControl(context);
            }
            return false;
        }
        switch (context.getRequest().getAction()) {
            case RPCRequest.ACTION_CONTROL:
                return processControl(context);
            case RPCRequest.ACTION_READ:
                return processRead(context);
            case RPCRequest.ACTION_WRITE:
                return processWrite(context);
        }
        return false;
    }

    /**
     * Returns null when the data parameter is absent or empty. Otherwise it returns a buffer sized
     * exactly to the decoded bytes, which the caller must release.
     */
    protected Object allocMessage(RPCRequest request) {
        String s = request.getParameter(PARAMETER_DATA_NAME);
        if (!TextUtils.isEmpty(s)) {
            byte[] buf = Base64.decode(s, Base64.DEFAULT);
            ByteBuf msg = getAllocator().buffer(buf.length);
            msg.writeBytes(buf);
            return msg;
        }
        return null;
    }

    /**
     * Drops one reference, matching the single reference taken in allocMessage.
     */
    protected void releaseMessage(Object msg) {
        if (msg != null) {
            ByteBuf buf = (ByteBuf) msg;
            if (buf != null) {
                buf.release();
            }
        }
    }

}
