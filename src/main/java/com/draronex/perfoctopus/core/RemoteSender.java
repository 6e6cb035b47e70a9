/*
 * Collects messages into a batch and flushes it on the schedule handler. send adds a message under
 * syncroot and posts a non-forced Batch message. handleMessage flushes when the batch reaches
 * batchSize or when the forced Timer message arrives, and a Timer message reschedules the next
 * tick. onStart posts the first tick, and send, sendWeak and schedule do nothing while the machine
 * is not running.
 */
package com.draronex.perfoctopus.core;

import android.os.Bundle;
import android.os.Message;

import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.diagnostic.fwcom.servicedriver.perfoctopus.PerformanceMessage;

import java.util.ArrayList;

public class RemoteSender extends ScheduleMachine {

    private static final String FROM="from";
    private static final String FORCE="force_send";

    /**
     * Shared by send and handleMessage; every access to it goes through syncroot.
     */
    private ArrayList<PerformanceMessage> batchMessages=new ArrayList<>();
    private Object syncroot=new Object();

    /**
     * With the default 10, the tenth send triggers a flush, while a timer tick flushes any smaller
     * batch, such as 3 messages.
     */
    private int batchSize=10;

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    /**
     * Defaults to 0, so until setInterval is called each tick is posted with no delay.
     */
    private int interval;

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    private Message timerMesssage = null;
    /**
     * A new Message object is obtained for every tick. FORCE true makes handleMessage flush whatever
     * the batch size.
     */
    private synchronized Message fetchTimerScheduleMessage() {
        if (timerMesssage == null) {
            try {
                timerMesssage = getScheduleHandler().obtainMessage(0);
                Bundle data = new Bundle();
                data.putBoolean(FORCE, true);
                data.putString(FROM, "Timer");
                timerMesssage.setData(data);
            } catch (Exception e) {

            }
        }
        return timerMesssage;
    }

    private synchronized  void schedule(){
        if (!isRunning()) {
            return;
        }

        try {
            // Clearing first forces a fresh Message, because the previous one has already been
            // handed to the handler.
            timerMesssage = null;
            fetchTimerScheduleMessage();
            if(null!=timerMesssage){
                getScheduleHandler().sendMessageDelayed(timerMesssage, interval);
            }

        } catch (Exception e) {

        }
    }

    private Message batchMessage = null;
    /**
     * Message for batch checks, obtained anew for each send. FORCE false means it flushes only
     * once batchSize is reached.
     */
    private synchronized Message fetchBatchMessage() {
        if (batchMessage == null) {
            try {
                batchMessage = getScheduleHandler().obtainMessage(0);
                Bundle data = new Bundle();
                data.putBoolean(FORCE, false);
                data.putString(FROM, "Batch");
                batchMessage.setData(data);
            } catch (Exception e) {
            }
        }
        return batchMessage;
    }
    private synchronized void notifyMessageArrived() {
        if (!isRunning()) {
            return;
        }

        try {
            batchMessage = null;
            fetchBatchMessage();
            if(null!=batchMessage){
                getScheduleHandler().sendMessage(batchMessage);
            }
        } catch (Exception e) {
        }
    }



    @Override
    protected void onStart() throws Exception {
        super.onStart();

        schedule();
    }


    /**
     * Returns without storing the message when not running, so messages sent before start or after
     * stop are lost.
     */
    public void send(PerformanceMessage message)throws Exception{

        if (!isRunning()) {
            return ;
        }

        synchronized (syncroot){
            batchMessages.add(message);
        }

        notifyMessageArrived();
    }

    /**
     * Sends the given list directly, bypassing the batch and its lock.
     */
    public boolean sendWeak(ArrayList<PerformanceMessage> messages) {

        if (!isRunning()) {
            return false;
        }

        return doSend(messages);
    }

    private boolean doSend(){
        return doSend(batchMessages);
    }

    // 上传尚未实现，始终视为发送成功
    private boolean doSend(ArrayList<PerformanceMessage> messages){

        if(messages==null||messages.size()==0){
            return true;
        }else {
            return true;
        }

    }

    private void doPersist(){

    }

    @Override
    protected void handleMessage(Message msg) {

        Bundle data=  msg.getData();
        if(null==data){
            return;
        }

        // Holding syncroot makes send wait during a flush, so no message is added between doSend
        // and clear.
        synchronized (syncroot){
            try {
                // A missing key reads as false, so such a message counts as a batch check: 4
                // queued messages with batchSize 10 cause no flush.
                boolean forceSend = data.getBoolean(FORCE);
                if (forceSend || batchMessages.size() >= batchSize) {
                    if(doSend()) {
                        //发送成功，移除已发送成功的消息
                        batchMessages.clear();
                    }else{
                        doPersist();
                    }
                }
            } catch (Exception e) {

            } finally {
                // Rescheduling in finally keeps the timer going even if a flush throws; Batch
                // messages never reschedule.
                String from=data.getString(FROM);
                if("Timer".equals(from)){
                    schedule();
                }
            }
        }


    }

}
