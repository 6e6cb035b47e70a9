/*
 * Delivers queued items to one listener on whichever thread calls run. run reads items from a
 * reader on the queue and passes each non-null item to the listener. It sleeps delay milliseconds
 * between reads when delay is positive, and loops until close sets the stop flag. It then clears
 * the queue and marks the channel as not running. enqueue keeps only the newest item by clearing
 * the queue first, while enqueueNormal appends.
 */
package com.draronex.appcore.diagnosis;

import com.draronex.appcore.INotificationListener;
import com.draronex.diagnostic.fwcom.AdvanceQueue;
import com.draronex.diagnostic.fwcom.AdvanceQueueReader;

import java.util.concurrent.atomic.AtomicBoolean;

public class NotificationChannel<TQueueItem> implements Runnable {

    private AtomicBoolean hasCloseRequested;
    private AtomicBoolean isRunning;
    private INotificationListener<TQueueItem> listener;
    private int delay;
    private AdvanceQueue<TQueueItem> queue;

    public NotificationChannel(INotificationListener<TQueueItem> listener, int delay) {
        isRunning = new AtomicBoolean(false);
        hasCloseRequested = new AtomicBoolean(false);
        queue = new AdvanceQueue<TQueueItem>();
        this.listener = listener;
        // A zero or negative delay means no sleep between reads.
        if (delay <= 0){
        	this.delay = 0;
        }else{
        	this.delay = delay;
        }
    }

    public boolean isWorking() {
        return isRunning.get();
    }

    public void close() {
        queue.clear();
        hasCloseRequested.set(true);
    }

    public boolean enqueue(TQueueItem message) {
        queue.clear();
        return queue.enqueue(message);
    }
    
    public boolean enqueueNormal(TQueueItem message) {
        return queue.enqueue(message);
    }

    public void clear() {
        queue.clear();
    }

    public int queueSize() {
        return queue.size();
    }

    public void dequeue() {
        queue.dequeue();
    }

    public void run() {
        TQueueItem message = null;

        // A second run while one is already active returns at once, without reading.
        if (isRunning.get() || queue == null)
            return;

        isRunning.set(true);
        // This flag is reset on entry, so a close called before run does not stop the new loop.
        hasCloseRequested.set(false);
        AdvanceQueueReader<TQueueItem> reader = queue.getReader();

        while (!hasCloseRequested.get()) {
            try {
                message = reader.read();
                if (message != null) {
                    if (listener != null && isRunning.get()) {
                        listener.onNotification(message);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (delay > 0) {
            	try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {

				}
			}
        }

        queue.clear();
        isRunning.set(false);
    }
}
