/*
 * Input handler that the pipeline keeps in the first input slot, ahead of other handlers.
 */
package com.draronex.diagnostic.rpc;

public interface IRPCDecoder extends IRPCInputHandler {
}
