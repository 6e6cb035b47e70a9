/*
 * Wraps a ConcurrentLinkedQueue and adds a dequeue that polls until a timeout. Each queue also
 * hands out a single reader and a single writer, created lazily on first request. The type
 * parameter IQueueItem is a plain type variable. Readers call dequeue(timeout), and writers call
 * enqueue.
 */
package com.draronex.diagnostic.fwcom;

import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AdvanceQueue<IQueueItem> {
    //队列原子时(ms)
    private static final int ATOMIC_TIME_MS = 1;

    //使用线程安全的队列
    private Queue<IQueueItem> queue = new ConcurrentLinkedQueue<IQueueItem>();
    protected Queue<IQueueItem> getQueue() {
        return queue;
    }

    //队列通道id
    private int queueId = new Random().nextInt();
    public int getQueueId() {
        return queueId;
    }

    //入列
    public boolean enqueue(IQueueItem parameter) {
        // ConcurrentLinkedQueue is unbounded, so offer returns true for any non-null item and
        // throws NullPointerException for null.
        return this.queue.offer(parameter);
    }

    //出列
    public IQueueItem dequeue() {
        // poll returns null when the queue is empty, so null always means nothing was read.
        return queue.poll();
    }

    //出列，超时（若超时值不大于0则不等待）
    public IQueueItem dequeue(int timeoutMilliseconds) {
        // A timeout of zero or less makes a single non-blocking poll.
        boolean enableTimeout = timeoutMilliseconds > 0;
        if (!enableTimeout) {
            return dequeue();
        } else {
            timeoutMilliseconds = Math.max(0, timeoutMilliseconds);
            //换算一下
            int retryCount = Math.max(1, timeoutMilliseconds) / ATOMIC_TIME_MS;
            IQueueItem item = null;
            while (true) {
                //读取数据
                item = dequeue();
                if (item != null) {
                    break;
                } else {
                    //nothing can be read 休息一下再试
                    try {
                        Thread.sleep(ATOMIC_TIME_MS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // The interrupt flag is restored, and null is returned right away without
                        // using up the remaining retries.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                if (!enableTimeout) {
                    continue;
                }  // ignore retryCount
                else if (--retryCount > 0) {
                    continue;
                }  // reach timeout
                else {
                    break;
                }
            }
            return item;
        }
    }

    //查询队首
    public IQueueItem peek() {
        return queue.peek();
    }

    //队列含量
    public int size() {
        return queue.size();
    }

    //队列是否空闲
    public boolean isEmpty() {
        return queue.isEmpty();
    }

    //尝试查找某元素
    public boolean contains(IQueueItem parameter) {
        return queue.contains(parameter);
    }

    //清空队列
    public void clear() {
        queue.clear();
    }

    //队列读取器是唯一的
    private AdvanceQueueReader<IQueueItem> reader;
    /**
     * synchronized, so callers racing on first use still share one reader; getWriter below works
     * the same way.
     */
    public synchronized AdvanceQueueReader<IQueueItem> getReader() {
        if (reader == null) {
            reader = new AdvanceQueueReader<IQueueItem>(this);
        }
        return reader;
    }

    //队列写入器是唯一的
    private AdvanceQueueWriter<IQueueItem> writer;
    public synchronized AdvanceQueueWriter<IQueueItem> getWriter() {
        if (writer == null) {
            writer = new AdvanceQueueWriter<IQueueItem>(this);
        }
        return writer;
    }
}
