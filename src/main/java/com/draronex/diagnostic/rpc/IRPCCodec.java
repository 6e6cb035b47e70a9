/*
 * Combines encoder and decoder; the pipeline puts such a handler into both codec slots.
 */
package com.draronex.diagnostic.rpc;

public interface IRPCCodec extends IRPCDuplexHandler, IRPCEncoder, IRPCDecoder {
}
