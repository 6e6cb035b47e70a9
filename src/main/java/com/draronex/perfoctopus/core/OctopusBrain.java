/*
 * Connects a message queue to RemoteSender. write puts messages on the queue, and a
 * PerformanceMessageChannel on an executor thread reads them and calls back handleMessage, which
 * passes each to the sender for batching. start submits the channel and starts the sender, stop
 * ends both, and setSettings copies batch size and interval into the sender.
 */
package com.draronex.perfoctopus.core;

import com.draronex.diagnostic.fwcom.AdvanceQueue;
import com.draronex.diagnostic.fwcom.servicedriver.perfoctopus.PerformanceMessage;
import com.draronex.diagnostic.fwcom.servicedriver.perfoctopus.Settings;

import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.EventExecutorGroup;

public class OctopusBrain implements PerformanceMessageChannelHandler {

    private AdvanceQueue<PerformanceMessage> messageQueue;
    private PerformanceMessageChannel channel;
    private EventExecutorGroup executors;
    private RemoteSender sendEngine;
    private boolean started;

    private Settings settings;
    public Settings getSettings() {
        return settings;
    }

    public void setSettings(Settings settings) {
        this.settings = settings;

        configSendEngine();
    }

    public OctopusBrain() {
        messageQueue = new AdvanceQueue<>();
        channel = new PerformanceMessageChannel(messageQueue.getReader(), this);
        // Three threads are created, while start submits one task, the channel.
        executors = new DefaultEventExecutorGroup(3);
        sendEngine = new RemoteSender();
    }

    public synchronized void start(){
        if(started || channel.hasRun()){
            return;
        }

        started = true;
        // The channel sets its running flag only once the executor runs it, so write may drop
        // messages for a short time after start returns.
        executors.submit(channel);

        sendEngine.start();
    }

    public synchronized void stop(){

        if(!channel.hasRun()){
            return;
        }

        channel.stop();
        started = false;

        sendEngine.stop();
    }

    public void write(PerformanceMessage message){
        // Messages written while the channel loop is not running are discarded rather than queued.
        if(!channel.hasRun()){
            return;
        }
        messageQueue.getWriter().write(message);
    }

    @Override
    public void handleMessage(PerformanceMessage message) {
        try {
            sendEngine.send(message);
        }catch (Exception e){

        }
    }

    private void configSendEngine() {

        if(settings==null||sendEngine==null){
            return;
        }

        sendEngine.setBatchSize(settings.getBatchSize());
        sendEngine.setInterval(settings.getSendInterval());
    }
}
