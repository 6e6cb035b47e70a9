/*
 * Carries one message down a VM's handler pipeline: each handler continues the chain by calling
 * handleMessage on this context again, while sendMessage feeds a message back into the VM.
 */
package com.draronex.diagnostic.davm.v1.dummy;

import com.draronex.diagnostic.davm.IMessage;

public class DummyMessageHandleContext<MessageType extends IMessage> {
    private DummyVM<MessageType> vm;
    private DummyMessageHandlerPipeline pipeline;

    DummyMessageHandleContext(DummyVM<MessageType> vm, DummyMessageHandlerPipeline pipeline){
        this.vm = vm;
        this.pipeline = pipeline;
    }

    public void handleMessage(MessageType message){
        IDummyMessageHandler<MessageType> _next = pipeline.nextHandler();
        if(_next != null) {
            try {
                _next.handleMessage(this, message);
            } finally {
                // Runs even when a handler throws, so the next message starts again at the first
                // handler.
                pipeline.resetIndex();
            }
        }
    }

    public void sendMessage(MessageType message){
        vm.handleMessage(message);
    }

    public DummyVM<MessageType> getVm(){
        return vm;
    }
}
