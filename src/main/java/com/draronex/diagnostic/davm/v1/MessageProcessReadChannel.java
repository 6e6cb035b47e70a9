/*
 * Runs a loop that takes messages from an AdvanceQueueReader and hands each to a MessageProcessor
 * until the given VM stops running. Each pass checks vm.isRunning() first, reads one message,
 * passes it to the processor if one is set, then recycles it. Exceptions inside a pass are printed
 * and the loop goes on, so only the VM stopping ends it.
 */
package com.draronex.diagnostic.davm.v1;

import android.util.Log;

import com.draronex.diagnostic.davm.IMessage;
import com.draronex.diagnostic.davm.VM;
import com.draronex.diagnostic.fwcom.AdvanceQueueReader;

public class MessageProcessReadChannel<MessageType extends IMessage> implements Runnable
{
    private static final String TAG = "ProcessReadChannel";
    /**
     * Receives each message read; it must be done with the message when it returns, because run()
     * recycles it right after.
     */
    interface MessageProcessor<MessageType extends IMessage>
    {
        void handleMessage(MessageType message);
    }

    private VM  vm;
    private AdvanceQueueReader<MessageType> reader;
    private MessageProcessor<MessageType> processor;
    public MessageProcessReadChannel(VM vm, AdvanceQueueReader<MessageType> reader, MessageProcessor<MessageType> processor)
    {
        this.vm = vm;
        this.reader = reader;
        this.processor = processor;
    }

    public AdvanceQueueReader<MessageType> getReader()
    {
        return reader;
    }

    @Override
    public void run()
    {
        Log.i(TAG, "process read channel start.");
        while (true)
        {
            if (!vm.isRunning())
            {
                break;
            }

            try
            {
                final IMessage message = reader.read(2);
                if(message!=null) {
                    // Reading the field once into a local makes the null check and the call use
                    // the same reference.
                    MessageProcessor<MessageType> processor = this.processor;
                    if (processor != null) {
                        // The cast is unchecked; the message is trusted to be of the reader's
                        // element type.
                        processor.handleMessage((MessageType) message);
                    }
                    message.recycle();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        Log.i(TAG, "read channel end.");
    }
}
