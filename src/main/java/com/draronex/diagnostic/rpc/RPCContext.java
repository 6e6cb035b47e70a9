package com.draronex.diagnostic.rpc;

/**
 * State of one RPC call as it passes from the connector through the engine to a host: the parsed
 * request, the response that hands results back to the caller, and the raw request URI.
 */
public class RPCContext {
    private RPCRequest request;
    private RPCResponse response;
    private String uri;

    public RPCRequest getRequest() {
        return request;
    }

    public void setRequest(RPCRequest request) {
        this.request = request;
    }

    public RPCResponse getResponse() {
        return response;
    }

    public void setResponse(RPCResponse response) {
        this.response = response;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
