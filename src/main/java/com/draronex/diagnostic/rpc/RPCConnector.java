/*
 * Client-side entry point. It turns a URI string into a pooled request and runs it through the
 * engine, using a context whose response points back to this connector. Any response message is
 * then routed to the registered callbacks. One context is reused for every request, so its request
 * field is set only for the duration of a call.
 */
package com.draronex.diagnostic.rpc;

import android.text.TextUtils;

public class RPCConnector {
    public interface IRPCConnectorCallbacks {
        void onResponse(RPCConnector connector, Object msg);
    }

    private RPCEngine engine;
    private String channelType;
    private RPCContext context;
    private IRPCConnectorCallbacks callbacks;

    public IRPCConnectorCallbacks getCallbacks() {
        return callbacks;
    }

    public void setCallbacks(IRPCConnectorCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public RPCConnector(String channelType, RPCEngine engine) {
        this.engine = engine;
        this.context = new RPCContext();
        context.setResponse(new RPCResponse(this));
        this.channelType = channelType;
    }

    public boolean processRequest(String uri) {
        if (engine == null) {
            return false;
        }
        RPCRequest request = RPCRequest.newInstance(uri);
        if (request == null) {
            return false;
        }
        context.setRequest(request);
        context.setUri(uri);
        // The request is cleared and recycled after the engine returns, so a handler that keeps a
        // reference to it later finds its fields null.
        boolean result = engine.processRequest(context);
        context.setRequest(null);
        request.recycle();
        return result;
    }

    public void processResponse(Object msg) {
        if (callbacks != null) {
            try {
                callbacks.onResponse(this, msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isMatch(String uri) {
        if (TextUtils.isEmpty(uri)) {
            return false;
        }
        int i = uri.indexOf(RPCRequest.PROTOCOL_SPLIT_STRING);
        if (i < 0) {
            return false;
        }
        i += RPCRequest.PROTOCOL_SPLIT_STRING.length();
        int iChannel = uri.indexOf("/", i);
        if (iChannel < 0) {
            return false;
        }
        String channelType = uri.substring(i, iChannel);
        if (TextUtils.isEmpty(channelType)) {
            return false;
        }
        return channelType.startsWith(this.channelType);
    }
}
