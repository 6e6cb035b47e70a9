/*
 * Receives inbound messages; a handler passes a message on by calling readMessage on the given
 * context.
 */
package com.draronex.diagnostic.rpc;

public interface IRPCInputHandler extends IRPCHandler {
    void onReadMessage(RPCHandlerContext context, Object msg);
}
