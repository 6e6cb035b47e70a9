/*
 * Reads items from one AdvanceQueue: read() makes a single non-blocking poll, read(timeout) waits
 * through dequeue, and both return null when there is no queue or no item.
 */
package com.draronex.diagnostic.fwcom;

public class AdvanceQueueReader<IQueueItem> {
    //目标队列
    private AdvanceQueue<IQueueItem> queue;
    public AdvanceQueue<IQueueItem> getQueue() {
        return queue;
    }
    public AdvanceQueueReader(AdvanceQueue<IQueueItem> queue) {
        this.queue = queue;
    }

    //从队列读取
    public IQueueItem read() {
        return read(0);
    }
    public IQueueItem read(int timeoutMilliseconds) {
        return queue == null ? null : queue.dequeue(timeoutMilliseconds);
    }

}
