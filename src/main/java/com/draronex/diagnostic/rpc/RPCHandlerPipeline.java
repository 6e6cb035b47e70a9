/*
 * Holds ordered input and output handler lists, each with a cursor that the handler context
 * advances by one step per call. Slot 0 of each list is reserved for the codec: a decoder or
 * encoder replaces it, while plain handlers are appended after a null placeholder. Input runs from
 * slot 0 forward. Output runs from the last handler back toward slot 0, so an encoder, when set,
 * acts last before the channel.
 */
package com.draronex.diagnostic.rpc;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class RPCHandlerPipeline {

    private ArrayList<IRPCHandler> inputHandlers = new ArrayList<>();
    private ArrayList<IRPCHandler> outputHandlers = new ArrayList<>();
    /**
     * A value of -1 means no handler has been taken yet; each lookup pre-increments the cursor, so
     * the first lookup reads index 0.
     */
    private AtomicInteger inputIndex = new AtomicInteger(-1);
    private AtomicInteger outputIndex = new AtomicInteger(-1);

    /**
     * Example: adding encoder E to [null, A] gives [E, A]; adding E to an empty list gives [E].
     */
    public RPCHandlerPipeline addEncoder(IRPCEncoder encoder) {
        if (encoder != null) {
            if (outputHandlers.size() > 0) {
                outputHandlers.set(0, encoder);
            } else {
                outputHandlers.add(encoder);
            }
        }
        return this;
    }

    public RPCHandlerPipeline addDecoder(IRPCDecoder decoder) {
        if (decoder != null) {
            if (inputHandlers.size() > 0) {
                inputHandlers.set(0, decoder);
            } else {
                inputHandlers.add(decoder);
            }
        }
        return this;
    }

    public RPCHandlerPipeline addHandler(IRPCHandler handler) {
        if (handler != null) {
            boolean isCodec = false;
            if (handler instanceof IRPCEncoder) {
                isCodec = true;
                addEncoder((IRPCEncoder) handler);
            }
            if (handler instanceof IRPCDecoder) {
                isCodec = true;
                addDecoder((IRPCDecoder) handler);
            }
            if (isCodec) {
                return this;
            }
            // A duplex handler lands in both lists. The null placeholder keeps slot 0 free for a
            // codec added later.
            if (handler instanceof IRPCInputHandler) {
                if (inputHandlers.size() == 0) {
                    inputHandlers.add(null);
                }
                inputHandlers.add(handler);
            }
            if (handler instanceof IRPCOutputHandler) {
                if (outputHandlers.size() == 0) {
                    outputHandlers.add(null);
                }
                outputHandlers.add(handler);
            }
        }
        return this;
    }
    public RPCHandlerPipeline clearAll() {
        inputHandlers.clear();
        outputHandlers.clear();
        return this;
    }

    IRPCEncoder getEncoder() {
        IRPCEncoder encoder = null;
        if (outputHandlers.size() > 0) {
            encoder = (IRPCEncoder) outputHandlers.get(0);
        }
        return encoder;
    }

    IRPCDecoder getDecoder() {
        IRPCDecoder decoder = null;
        if (inputHandlers.size() > 1) {
            decoder = (IRPCDecoder) inputHandlers.get(0);
        }
        return decoder;
    }

    void resetEncoderIndex() {
        outputIndex.set(-1);
    }

    void resetDecoderIndex() {
        inputIndex.set(-1);
    }

    /**
     * Skips null placeholders and returns null once the cursor passes the end. Example with [D,
     * A]: successive calls return D, then A, then null.
     */
    IRPCInputHandler nextInputHandler() {
        IRPCInputHandler handler = null;
        while (handler == null) {
            int i = inputIndex.incrementAndGet();
            if (i < inputHandlers.size()) {
                handler = (IRPCInputHandler) inputHandlers.get(i);
            } else {
                break;
            }
        }
        return handler;
    }

    /**
     * Indexes from the end of the list. Example with [E, A, B]: successive calls return B, A, E,
     * then null.
     */
    IRPCOutputHandler nextOutputHandler() {
        IRPCOutputHandler handler = null;
        while (handler == null) {
            int i = outputIndex.incrementAndGet();
            if (i < outputHandlers.size()) {
                handler = (IRPCOutputHandler) outputHandlers.get(outputHandlers.size() - i - 1);
            } else {
                break;
            }
        }
        return handler;
    }
}
