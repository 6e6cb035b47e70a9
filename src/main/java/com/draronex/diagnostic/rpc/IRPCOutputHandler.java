/*
 * Receives outbound messages; a handler passes a message on by calling writeMessage on the
 * context, which ends in a channel write.
 */
package com.draronex.diagnostic.rpc;

public interface IRPCOutputHandler extends IRPCHandler {
    void onWriteMessage(RPCHandlerContext context, Object msg);
}
