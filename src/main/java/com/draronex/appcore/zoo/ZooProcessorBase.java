package com.draronex.appcore.zoo;

import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.IRunnerMessageNotifier;
import com.draronex.appcore.diagnosis.ProcessorContext;
import com.draronex.appcore.diagnosis.message.ZooMessage;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.legacycore.SharedMessage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the handlers for one PT_ZOO frame. A new instance serves each frame: process() keeps the
 * frame, builds a ZooMessage for it (zooType is the header flag) and hands the body to doProcess.
 * Work that must not block the diagnosis thread goes to the shared executor; the answer goes back
 * through the message notifier.
 */
public abstract class ZooProcessorBase {
    private static final ExecutorService EXECUTORS = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "ZooProcessor");
        thread.setDaemon(true);
        return thread;
    });

    /** State byte of the frame header. */
    protected int state;
    private ApplicationContext context;
    private IRunnerMessageNotifier messageNotifier;
    private ProcessorContext processorContext;
    private SharedMessage currentSharedMessage;
    private ZooMessage currentZooMessage;

    public void setState(int state) {
        this.state = state;
    }

    public ApplicationContext getContext() {
        return context;
    }

    public void setContext(ApplicationContext context) {
        this.context = context;
    }

    public IRunnerMessageNotifier getMessageNotifier() {
        return messageNotifier;
    }

    public void setMessageNotifier(IRunnerMessageNotifier messageNotifier) {
        this.messageNotifier = messageNotifier;
    }

    public ProcessorContext getProcessorContext() {
        return processorContext;
    }

    public void setProcessorContext(ProcessorContext processorContext) {
        this.processorContext = processorContext;
    }

    protected SharedMessage getCurrentSharedMessage() {
        return currentSharedMessage;
    }

    protected ZooMessage getCurrentZooMessage() {
        return currentZooMessage;
    }

    protected ExecutorService getExecutors() {
        return EXECUTORS;
    }

    public void process(SharedMessage sharedMessage) {
        this.currentSharedMessage = sharedMessage;
        this.currentZooMessage = new ZooMessage();
        this.currentZooMessage.zooType = sharedMessage.getHeader().getFixedHeader().getFlag();

        ByteUtils.Finder finder = new ByteUtils.Finder();
        finder.setSource(sharedMessage.getBody(), sharedMessage.getBodyIndex());
        doProcess(finder);
    }

    /**
     * Reads the frame body from finder and answers the frame.
     */
    protected abstract void doProcess(ByteUtils.Finder finder);
}
