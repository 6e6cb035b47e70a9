/*
 * Holds an ordered list of message handlers with no duplicates, plus a cursor. nextHandler
 * advances the cursor and returns the handler at that position, or null once past the end, and
 * resetIndex rewinds it for the next message. The cursor belongs to the pipeline, so only one
 * message can be walked through it at a time.
 */
package com.draronex.diagnostic.davm.v1.dummy;

import com.draronex.diagnostic.davm.IMessage;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class DummyMessageHandlerPipeline<MessageType extends IMessage>{
    private ArrayList<IDummyMessageHandler<MessageType>> handlers;
    private AtomicInteger currentIndex;

    public DummyMessageHandlerPipeline(){
        handlers = new ArrayList<>();
        // -1 means no handler has been taken yet, so the first incrementAndGet yields index 0.
        currentIndex = new AtomicInteger(-1);
    }

    public DummyMessageHandlerPipeline addHandler(IDummyMessageHandler<MessageType> handler){
        if(handler != null && !handlers.contains(handler)){
            handlers.add(handler);
        }
        return this;
    }

    public DummyMessageHandlerPipeline removeHandler(IDummyMessageHandler<MessageType> handler){
        if(handler != null && handlers.contains(handler)){
            handlers.remove(handler);
        }
        return this;
    }

    public DummyMessageHandlerPipeline clear(){
        handlers.clear();
        return this;
    }

    void resetIndex() {
        currentIndex.set(-1);
    }

    IDummyMessageHandler<MessageType> nextHandler() {
        int next = currentIndex.incrementAndGet();
        // With two handlers, successive calls return index 0, then 1, then null at 2; the cursor
        // keeps rising until resetIndex.
        if(next >= handlers.size()){
            return null;
        }else{
            return handlers.get(next);
        }
    }
}
