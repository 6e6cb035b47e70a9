/*
 * Runs a singleton message pump. Producers add Serializable messages to a concurrent queue, and a
 * worker thread started by startListener polls it in a loop, handing each non-null message to the
 * registered IDataStream on that worker thread. close interrupts the worker, clears the queue,
 * waits for the thread to end, then drops the listener and thread. close dereferences the thread
 * field, so it needs a prior startListener.
 */
package com.draronex.appcore.recyclerview.activity;

import android.util.Log;

import java.io.Serializable;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DataStreamUtils implements Runnable {

    private ConcurrentLinkedQueue<Serializable> queue;
    private Thread thread = null;
    private IActivityUserInput input;

    /**
     * Holder idiom: the instance is created on the first getInstance call.
     */
    private static class DataStreamUtilsHolder {
        private static final DataStreamUtils INSTANCE = new DataStreamUtils();
    }

    public DataStreamUtils() {
        queue = new ConcurrentLinkedQueue<>();
    }

    public static DataStreamUtils getInstance() {
        return DataStreamUtilsHolder.INSTANCE;
    }

    public boolean add(Serializable message) {
        return queue.add(message);
    }

    public IActivityUserInput getInput() {
        return input;
    }

    public void setInput(IActivityUserInput input) {
        this.input = input;
    }

    public interface IDataStream {
        public void receive(Serializable message);

        public boolean isDefaultFragment();

        public void finishActiviy();
    }

    private IDataStream iDataStream;

    @Override
    public void run() {
        // Polls without sleeping and stops once the thread field is null or the thread is
        // interrupted; messages queued while no listener is set are polled and discarded.
        while (true) {
            // Local copies: close() may reset the fields from another thread
            Thread currentThread = this.thread;
            if (currentThread == null || currentThread.isInterrupted()) {
                break;
            }
            Serializable serializable = queue.poll();
            IDataStream dataStream = this.iDataStream;
            if (dataStream != null && serializable != null) {
                dataStream.receive(serializable);
            }
        }
        Log.d(DataStreamUtils.class.getName(), ">>>>>>>>>>>>>>>>queue quit");
    }

    public boolean isDefaultFragment() {
        if (iDataStream != null) {
            return iDataStream.isDefaultFragment();
        }
        return false;
    }

    public void finishDataStream() {
        if (iDataStream != null) {
            iDataStream.finishActiviy();
        }
    }

    /**
     * Each call replaces the listener and starts a new worker thread.
     */
    public void startListener(IDataStream iDataStream) {
        this.iDataStream = iDataStream;
        this.thread = new Thread(this);
        this.thread.start();
    }

    public void close() {
        this.thread.interrupt();
        this.queue.clear();
        // Wait until the worker thread has finished
        while (this.thread.isAlive()) {
        }
        this.iDataStream = null;
        this.thread = null;
        Log.d(DataStreamUtils.class.getName(), ">>>>>>>>>>>>>>>>queue quit \uff1aclose");
    }
}
