/*
 * Adds items to one AdvanceQueue: write rejects null and reports false, while writeBatch enqueues
 * each element of a non-empty array.
 */
package com.draronex.diagnostic.fwcom;

public class AdvanceQueueWriter<IQueueItem> {
    //目标队列
    private AdvanceQueue<IQueueItem> queue;
    public AdvanceQueue<IQueueItem> getQueue() {
        return queue;
    }
    public AdvanceQueueWriter(AdvanceQueue<IQueueItem> queue) {
        this.queue = queue;
    }

    //往队列写入（成功返回true）
    public boolean write(IQueueItem item) {
        if (item != null) {
            queue.enqueue(item);
            return true;
        }
        return false;
    }

    //批量往队列写入（返回当前写入总数）
    public int writeBatch(IQueueItem[] items) {
        if (items != null && items.length > 0) {
            for (IQueueItem item : items) {
                queue.enqueue(item);
            }
            // The count is the array length, taken without checking what each enqueue returned; a
            // null or empty array gives 0.
            return items.length;
        }
        return 0;
    }
}
