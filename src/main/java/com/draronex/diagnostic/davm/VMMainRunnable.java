/*
 * Runs a diagnostic application's entry on whichever executor thread picks it up, and records that
 * thread so another thread can stop it. run calls doRun only while the VM reports running,
 * swallows its exceptions and then clears the thread record. forceStop called from another thread
 * waits up to 100 ms for the recorded thread and then calls doStop. Called from the running thread
 * itself, forceStop does nothing.
 */
package com.draronex.diagnostic.davm;

import android.util.Log;

import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

/**
 * 虚拟机内执行诊断应用的执行体封装对象
 * </p>
 * <p>
 *     该对象作为一种标准接口，虚拟机可以通过该接口的实现来执行诊断应用。
 *     不同的虚拟机版本，需要通过实现本接口来执行诊断应用
 * </p>
 *
 */
public abstract class VMMainRunnable<MessageType extends IMessage> implements Runnable {
    private static final String TAG = "VMMainRunnable";

    /** 虚拟机对象 */
    private VM<MessageType> vm;
    private DiagnosticPackageInfo packageInfo;
    /** 应用运行参数 */
    private String [] parameters;
    /**
     * -1 means no run is in progress. It is volatile so that forceStop on another thread sees the
     * id written by run.
     */
    private volatile long threadId;
    private Thread mainThread;

    protected VMMainRunnable(VM<MessageType> vm, String[] parameters){
        this.vm = vm;
        this.packageInfo = vm.getPackageInfo();
        this.parameters = parameters;
        this.threadId = -1;
        this.mainThread = null;
    }

    public VM<MessageType> getVm() {
        return this.vm;
    }

    protected DiagnosticPackageInfo getPackageInfo(){
        return this.packageInfo;
    }

    protected String[] getParameters() {
        return this.parameters;
    }

    @Override
    public void run() {
        mainThread = Thread.currentThread();
        threadId = mainThread.getId();

        //执行虚拟机中的应用
        if(vm.isRunning()) {
            try {
                // doRun's int result is discarded.
                doRun();
            } catch (Exception e) {
                e.printStackTrace();
            }

            mainThread = null;
            threadId = -1;
        }
    }

    public void forceStop(){
        long currentThreadId = Thread.currentThread().getId();
        // The id check keeps the running thread from joining itself. From that thread the whole
        // call, doStop included, is skipped.
        if(currentThreadId != threadId) {
            Thread thread = mainThread;
            if(thread != null){
                try {
                    // join(100) waits at most 100 ms. The record is cleared and doStop is called
                    // even if the thread is still alive.
                    thread.join(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mainThread = null;
                threadId = -1;
            }

            try {
                doStop();
            } catch (Exception e) {
                e.printStackTrace();
            }

            Log.i(TAG,"vm main thread end forced.");
        }
    }

    protected abstract int doRun();
    protected abstract void doStop();
}
