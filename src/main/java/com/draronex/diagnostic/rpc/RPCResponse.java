/*
 * Passes a message written by a handler to the owning connector's callbacks; with no connector,
 * the message is dropped.
 */
package com.draronex.diagnostic.rpc;

public class RPCResponse {
    private RPCConnector connector;
    public RPCResponse(RPCConnector connector) {
        this.connector  = connector;
    }

    public void write(Object msg) {
        if(connector !=null) {
            connector.processResponse(msg);
        }
    }
}
