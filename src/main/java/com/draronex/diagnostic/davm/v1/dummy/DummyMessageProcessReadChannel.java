/*
 * A Runnable that drains a message reader while its VM is running and hands each message to a
 * processor callback rather than a handler pipeline. It recycles each message after the processor
 * returns. It is the lighter counterpart of DummyMessageReadChannel, using the same loop and the
 * same exit condition.
 */
package com.draronex.diagnostic.davm.v1.dummy;

import android.util.Log;

import com.draronex.diagnostic.davm.IMessage;
import com.draronex.diagnostic.fwcom.AdvanceQueueReader;

public class DummyMessageProcessReadChannel<MessageType extends IMessage> implements Runnable {
    private static final String TAG = "ProcessReadChannel";
    private DummyVM vm;
    private AdvanceQueueReader<MessageType> reader;
    private MessageProcessor<MessageType> processor;

    public DummyMessageProcessReadChannel(DummyVM vm,AdvanceQueueReader<MessageType> messageReader,MessageProcessor<MessageType> processor){
        this.vm = vm;
        this.reader = messageReader;
        this.processor = processor;
    }

    public AdvanceQueueReader<MessageType> getReader(){
        return reader;
    }

    @Override
    public void run() {
        IMessage message;
        Log.i(TAG,"process read channel start.");
        while (vm.isRunning()){
            try {
                // Each pass reads once and then rechecks isRunning, so the loop ends on the first
                // pass after the VM stops.
                message = reader.read(1);
                if(message != null){
                    if(processor != null){
                        processor.handleMessage((MessageType) message);
                    }
                    // The message is recycled even when no processor is set; a processor that
                    // throws skips the recycle, and the exception is printed while the loop goes
                    // on.
                    message.recycle();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.i(TAG,"read channel end.");
    }

    /**
     * Supplied by the owner; it must use the message within the call, because the message is
     * recycled when the call returns.
     */
    interface MessageProcessor<MessageType extends IMessage>{
        void handleMessage(MessageType message);
    }
}
