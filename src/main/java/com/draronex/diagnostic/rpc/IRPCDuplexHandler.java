/*
 * Handler that receives both inbound and outbound traffic through its two parent interfaces.
 */
package com.draronex.diagnostic.rpc;

public interface IRPCDuplexHandler extends IRPCInputHandler, IRPCOutputHandler {
}
