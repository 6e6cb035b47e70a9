/*
 * A Runnable that pulls messages from a reader while its VM is running and pushes each one through
 * a handler pipeline. The constructor creates an empty pipeline, lets the builder fill it (in
 * DummyVM the builder is the VM itself), and binds a context to the VM and that pipeline. Each
 * message is recycled once the pipeline has finished with it.
 */
package com.draronex.diagnostic.davm.v1.dummy;

import android.util.Log;

import com.draronex.diagnostic.davm.IMessage;
import com.draronex.diagnostic.fwcom.AdvanceQueueReader;

public class DummyMessageReadChannel<MessageType extends IMessage> implements Runnable {
    private static final String TAG = "DummyMessageReadChannel";
    private DummyVM vm;
    private AdvanceQueueReader<MessageType> reader;
    private DummyMessageHandleContext<MessageType> context;
    private DummyMessageHandlerPipeline<MessageType> pipeline;

    public DummyMessageReadChannel(DummyVM vm,AdvanceQueueReader<MessageType> messageReader,IDummyMessageHandlerPipelineBuilder<MessageType> pipelineBuilder){
        this.vm = vm;
        this.reader = messageReader;
        pipeline = new DummyMessageHandlerPipeline<>();
        // The pipeline is built only here; the class does not expose it afterward, only the
        // context bound to it.
        pipelineBuilder.buildPipeline(pipeline);
        context = new DummyMessageHandleContext<>(vm, pipeline);
    }

    public DummyMessageHandleContext<MessageType> getContext() {
        return context;
    }

    public AdvanceQueueReader<MessageType> getReader(){
        return reader;
    }

    @Override
    public void run() {
        IMessage message;
        Log.i(TAG,"read channel start.");
        while (vm.isRunning()){
            try {
                message = reader.read(1);
                if(message != null){
                    context.handleMessage((MessageType) message);
                    // Recycled only after the whole pipeline returns; if a handler throws, the
                    // exception is printed, the recycle is skipped, and the loop continues.
                    message.recycle();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.i(TAG,"read channel end.");
    }
}
