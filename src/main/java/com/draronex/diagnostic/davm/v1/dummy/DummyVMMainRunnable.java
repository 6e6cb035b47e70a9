/*
 * Base Runnable for a VM's main work. run records the executing thread, returns early if the VM is
 * no longer running, calls the subclass's doRun, and then clears the record. forceStop, called
 * from another thread, waits briefly for that thread and then calls doStop.
 */
package com.draronex.diagnostic.davm.v1.dummy;

import android.util.Log;

import com.draronex.diagnostic.davm.IMessage;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

public abstract class DummyVMMainRunnable<MessageType extends IMessage> implements Runnable {
    private static final String TAG = "VMMainRunnable";

    private DummyVM<MessageType> vm;
    private DiagnosticPackageInfo packageInfo;
    private String[] parameters;
    /**
     * volatile so that forceStop on another thread sees the id set by run; -1 means no thread is
     * recorded.
     */
    private volatile long threadId;
    private Thread mainThread;

    protected DummyVMMainRunnable(DummyVM<MessageType> vm, String[] parameters){
        this.vm = vm;
        this.packageInfo = vm.getPackageInfo();
        this.parameters = parameters;
        threadId = -1;
        mainThread = null;
    }

    public DummyVM<MessageType> getVm() {
        return vm;
    }

    protected DiagnosticPackageInfo getPackageInfo(){
        return packageInfo;
    }

    protected String[] getParameters(){
        return parameters;
    }

    @Override
    public void run() {
        mainThread = Thread.currentThread();
        threadId = mainThread.getId();
        //如果vm已经是stop状态,那么直接退出.
        if (!vm.isRunning()) {
            return;
        }
        try {
            // doRun's int result is ignored, and any exception it throws is printed, so the thread
            // record is still cleared afterward.
            doRun();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mainThread = null;
        threadId = -1;
    }

    public void forceStop() {
        // A call made on the main thread itself returns without joining the thread or calling
        // doStop.
        if(Thread.currentThread().getId() == threadId){
            return;
        }
        if (mainThread != null) {
            try {
                // Waits at most 100 ms; doStop then runs whether or not the thread has finished.
                mainThread.join(100);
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

    protected abstract int doRun() ;

    protected abstract void doStop();
}
