/*
 * Base for dummy diagnostic VMs, built on MachineBase's lifecycle. onStart submits the read
 * channel and, when one is set, the main runnable to the shared executor group, and onStop
 * delegates to the subclass's stopDiagnosticApplication. Messages from the reader pass through the
 * pipeline the VM builds for itself as its own pipeline builder. Messages from the client arrive
 * through handleMessage instead. Subclasses decide how a stop is carried out and whether a forced
 * stop differs from a normal one.
 */
package com.draronex.diagnostic.davm.v1.dummy;

import android.content.Context;

import com.draronex.diagnostic.davm.IMessage;
import com.draronex.diagnostic.fwcom.AdvanceQueueReader;
import com.draronex.diagnostic.fwcom.IClientResource;
import com.draronex.diagnostic.fwcom.MachineBase;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyClientInfo;
import com.draronex.settings.ApplicationProfile;
import com.draronex.settings.ApplicationSettings;

import io.netty.util.concurrent.EventExecutorGroup;

public abstract class DummyVM<MessageType extends IMessage> extends MachineBase implements IClientResource, IDummyMessageHandlerPipelineBuilder<MessageType> {
    private long clientId;
    private DummyClientInfo remoteClient;
    private Context runtimeContext;
    private DiagnosticPackageInfo packageInfo;
    private EventExecutorGroup executors;
    private DummyMessageReadChannel<MessageType> readChannel;
    private String[] runParameters;
    private DummyVMMainRunnable<MessageType> mainRunnable;
    /**
     * True only while forceStop is inside its stopDiagnosticApplication call, so an onStop reached
     * during that call reports a forced stop.
     */
    private boolean isStopForced = false;

    //region constructor & clientId

    protected DummyVM(Context context,DiagnosticPackageInfo packageInfo,EventExecutorGroup executors,String[] runParameters){
        this.runtimeContext = context;
        this.packageInfo = packageInfo;
        this.executors = executors;
        this.runParameters = runParameters;
        // For SchemaV1 the main runnable stays null, so onStart submits only the read channel.
        if(packageInfo.getSchema().equals("SchemaV1")){
            //如果mainRunnable是null,那么VM由外界控制运行状态.
            mainRunnable = null;
        }
    }

    protected DummyVM(Context context, DiagnosticPackageInfo packageInfo, AdvanceQueueReader<MessageType> reader, EventExecutorGroup executors, String[] runParameters){
        this(context,packageInfo,executors,runParameters);
        // This chain calls setReader, and so the subclass's buildPipeline, before the subclass
        // constructor body runs; buildPipeline must not depend on fields assigned there.
        setReader(reader);
    }

    protected DummyVM(Context context,long remoteClientId,DiagnosticPackageInfo packageInfo,AdvanceQueueReader<MessageType> reader,EventExecutorGroup executors, String[] runParameters){
        this(context,packageInfo,reader,executors, runParameters);
        this.clientId = remoteClientId;
    }

    //endregion

    //region properties

    protected void setReader(AdvanceQueueReader<MessageType> reader){
        // Only the first reader is used; later calls are ignored, so a VM keeps one read channel
        // for its life.
        if(readChannel == null){
            // The VM passes itself as the pipeline builder, so its buildPipeline fills the
            // channel's pipeline here.
            readChannel = new DummyMessageReadChannel<>(this,reader,this);
        }
    }

    protected DummyMessageReadChannel<MessageType> getReadChannel(){
        return readChannel;
    }

    public DiagnosticPackageInfo getPackageInfo() {
        return packageInfo;
    }

    @Override
    public long getClientId() {
        return clientId;
    }

    @Override
    public void setClientId(long id) {
        clientId = id;
    }

    public DummyClientInfo getRemoteClient() {
        return remoteClient;
    }

    public void setRemoteClient(DummyClientInfo remoteClient) {
        // Once a client is set, later calls change nothing.
        if (this.remoteClient == null) {
            this.remoteClient = remoteClient;
        }
    }

    public Context getRuntimeContext(){
        return runtimeContext;
    }

    public DummyVMMainRunnable<MessageType> getMainRunnable() {
        return mainRunnable;
    }

    protected void setMainRunnable(DummyVMMainRunnable<MessageType> mainRunnable) {
        this.mainRunnable = mainRunnable;
    }

    public String[] getRunParameters() {
        return runParameters;
    }

    public ApplicationProfile getApplicationProfile(){
        return ApplicationSettings.getInstance(getRuntimeContext()).getApplicationProfile(true);
    }

    public EventExecutorGroup getExecutors() {
        return executors;
    }

    //endregion

    @Override
    protected void onStart() throws Exception {
        // The read channel loops until isRunning turns false and holds one executor thread for the
        // whole run.
        if(readChannel != null) {
            executors.submit(readChannel);
        }
        if(mainRunnable != null){
            executors.submit(mainRunnable);
        }
    }

    @Override
    protected void onStop() {
        stopDiagnosticApplication(isStopForced);
    }

    /**
     * Calls stopDiagnosticApplication directly in forced mode, without going through stop.
     */
    public void forceStop(){
        isStopForced = true;
        stopDiagnosticApplication(true);
        isStopForced = false;
    }

    /**
     * By default every control command is rejected; subclasses override this to accept some.
     */
    public boolean control(String ctrlCode,String body){
        return false;
    }

    /**
     * Entry point for messages sent by the remote client through the service's send; the caller
     * recycles the message as soon as this returns.
     */
    public abstract void handleMessage(MessageType message);

    protected abstract void stopDiagnosticApplication(boolean isForced);
}
