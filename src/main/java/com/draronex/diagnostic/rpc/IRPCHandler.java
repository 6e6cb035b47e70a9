/*
 * Base callbacks for the channel open and close events that the handler context delivers.
 */
package com.draronex.diagnostic.rpc;

public interface IRPCHandler {
    void onChannelOpen(RPCHandlerContext context);
    void onChannelClose(RPCHandlerContext context);
}
