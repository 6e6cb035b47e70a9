/*
 * Output handler kept in the first output slot, so it runs last before the channel write.
 */
package com.draronex.diagnostic.rpc;

public interface IRPCEncoder extends IRPCOutputHandler {
}
