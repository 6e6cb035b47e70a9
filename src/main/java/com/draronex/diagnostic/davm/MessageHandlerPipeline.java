/*
 * Ordered, duplicate-free list of handlers walked by a shared cursor. nextHandler advances the
 * atomic index from -1 and returns null past the end, and MessageHandleContext resets it after
 * each dispatch. Add, remove and clear return the pipeline for chaining.
 */
package com.draronex.diagnostic.davm;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class MessageHandlerPipeline<MessageType extends IMessage> {

    private ArrayList<IMessageHandler<MessageType>> handlers;
    private AtomicInteger currentIndex;

    public MessageHandlerPipeline(){
        this.handlers = new ArrayList<>();
        this.currentIndex = new AtomicInteger(-1);
    }

    public MessageHandlerPipeline addHandler(IMessageHandler<MessageType> handler){
        if (handler == null || this.handlers.contains(handler))
            return this;
        this.handlers.add(handler);
        return this;
    }

    public MessageHandlerPipeline removeHandler(IMessageHandler<MessageType> handler){
        if (handler == null || !this.handlers.contains(handler))
            return this;
        this.handlers.remove(handler);
        return this;
    }

    public MessageHandlerPipeline clear(){
        this.handlers.clear();
        return this;
    }

    void resetIndex(){
        this.currentIndex.set(-1);
    }

    IMessageHandler<MessageType> nextHandler(){
        // With two handlers, calls give index 0, then 1, then 2, which returns null.
        int i = this.currentIndex.incrementAndGet();
        if (i >= this.handlers.size())
            return null;
        return this.handlers.get(i);
    }

}
