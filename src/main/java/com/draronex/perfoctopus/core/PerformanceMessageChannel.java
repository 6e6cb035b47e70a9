/*
 * Runs a loop on the executor thread that reads messages from the queue reader and hands each
 * non-null one to the handler until stop clears the running flag.
 */
package com.draronex.perfoctopus.core;

import android.util.Log;

import com.draronex.diagnostic.fwcom.AdvanceQueueReader;
import com.draronex.diagnostic.fwcom.servicedriver.perfoctopus.PerformanceMessage;

import java.util.concurrent.atomic.AtomicBoolean;

public class PerformanceMessageChannel implements Runnable {

    private static final String TAG="PerfMessageChannel";

    private AtomicBoolean isRunning = new AtomicBoolean();
    public boolean hasRun() {
        return isRunning.get();
    }
    public void stop() {
        isRunning.set(false);
    }

    private AdvanceQueueReader<PerformanceMessage> reader;
    private PerformanceMessageChannelHandler handler;

    public PerformanceMessageChannel(AdvanceQueueReader<PerformanceMessage> reader,
                                     PerformanceMessageChannelHandler handler) {
        // hasRun stays false until run begins, and OctopusBrain uses it as the running state.
        isRunning.set(false);
        this.reader = reader;
        this.handler = handler;
    }

    @Override
    public void run() {
        Log.i(TAG,"PerformanceMessageChannel start.");

        isRunning.set(true);

        // The flag is checked once per pass, so stop takes effect after the current read returns;
        // exceptions from reading or handling are printed and the loop goes on.
        while (isRunning.get()){
            try {
                PerformanceMessage message=reader.read(20);
                if(null!=message&&null!=handler){
                    handler.handleMessage(message);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        Log.i(TAG,"PerformanceMessageChannel end.");
    }
}
