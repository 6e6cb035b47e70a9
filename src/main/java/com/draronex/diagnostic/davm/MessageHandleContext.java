package com.draronex.diagnostic.davm;

import com.draronex.diagnostic.fwcom.AdvanceQueueWriter;

public class MessageHandleContext<MessageType extends IMessage>  {

    private AdvanceQueueWriter<MessageType> writer;
    private VM<MessageType> vm;
    private MessageHandlerPipeline pipeline;

    MessageHandleContext(VM<MessageType> vm, MessageHandlerPipeline pipeline, AdvanceQueueWriter<MessageType> writer){
        this.vm = vm;
        this.pipeline = pipeline;
        this.writer = writer;
    }

    /**
     * Handlers share one index per pipeline, so a pipeline processes one message at a time. The
     * index resets after the handler returns or throws.
     */
    public void handleMessage(MessageType message){
        IMessageHandler<MessageType> handler = pipeline.nextHandler();
        if (handler == null) return;
        try {
            handler.handleMessage(this,message);
        } finally {
            pipeline.resetIndex();
        }
    }

    /**
     * Writes to the VM writer that the read channel supplied.
     */
    public void sendMessage(MessageType message){
        this.writer.write(message);
    }

    public VM<MessageType> getVm() {
        return vm;
    }


}
