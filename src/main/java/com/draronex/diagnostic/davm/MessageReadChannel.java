/*
 * Runnable loop that feeds queued messages through a handler pipeline while the VM runs. The
 * constructor lets the builder populate a new pipeline and creates a handle context that writes
 * through the VM's writer. That writer is captured once, at construction.
 */
package com.draronex.diagnostic.davm;

import android.util.Log;

import com.draronex.diagnostic.fwcom.AdvanceQueueReader;

public class MessageReadChannel<MessageType extends IMessage> implements Runnable{

    private static final String TAG = "MessageReadChannel";

    private AdvanceQueueReader<MessageType> reader;
    private VM vm;
    private MessageHandlerPipeline<MessageType> pipeline;
    private MessageHandleContext<MessageType> context;

    public MessageReadChannel(VM vm, AdvanceQueueReader<MessageType> reader, IMessageHandlerPipelineBuilder<MessageType> builder){
        this.vm = vm;
        this.reader = reader;

        this.pipeline = new MessageHandlerPipeline<>();

        builder.buildPipeline(this.pipeline);

        this.context = new MessageHandleContext<>(vm,this.pipeline,this.vm.getWriter());
    }


    public AdvanceQueueReader<MessageType> getReader() {
        return reader;
    }

    @Override
    public void run() {
        Log.i(TAG,"read channel start.");
        while (vm.isRunning()){
            try {
                // Polls with a timeout of 2 so isRunning is rechecked regularly; a thrown
                // exception is printed, skips that message's recycle, and the loop goes on.
                MessageType message = this.reader.read(2);
                if (message != null){
                    this.context.handleMessage(message);
                    message.recycle();
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }
        Log.i(TAG,"read channel end.");
    }
}
