/*
 * Deprecated writer that enqueues NativeMessages onto its queue.
 */
package com.draronex.diagnostic.davm;

@Deprecated
public class NativeMessageQueueWriter implements IMessageWriter<NativeMessage> {


    private NativeMessageQueue queue;

    public NativeMessageQueueWriter(NativeMessageQueue toQueue) {
        this.queue = toQueue;
    }

    @Override
    public boolean write(NativeMessage message) {
        if (message != null){
            this.queue.enqueue(message);
            return true;
        }
        return false;
    }

    @Override
    public int writeBatch(NativeMessage[] messages) {
        // Entries, including null ones, are enqueued unchecked, and the full array length is
        // returned; a null or empty array returns 0.
        if(messages != null && messages.length > 0){
            for (NativeMessage m : messages){
                this.queue.enqueue(m);
            }
            return messages.length;
        }
        return 0;
    }

    public NativeMessageQueue getQueue() {
        return queue;
    }
}
