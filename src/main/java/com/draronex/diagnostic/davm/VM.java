/*
 * Holds one diagnostic application's runtime state (context, package info, executor group, run
 * parameters, client id and remote client) and launches it on the executor group. The constructor
 * picks the main runnable from the package schema: exactly "SchemaV1" gives none, and any other
 * schema gives a VMv2MainRunnable. The writer, read channel and remote client are each set at most
 * once, so the first non-null value given by a constructor chain or a subclass wins. onStart
 * submits the read channel and the main runnable if present, and both onStop and forceStop end in
 * the subclass's stopDiagnosticApplication.
 */
package com.draronex.diagnostic.davm;

import android.content.Context;

import com.draronex.diagnostic.fwcom.AdvanceQueueReader;
import com.draronex.diagnostic.fwcom.AdvanceQueueWriter;
import com.draronex.diagnostic.fwcom.ClientInfo;
import com.draronex.diagnostic.fwcom.IClientResource;
import com.draronex.diagnostic.fwcom.MachineBase;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.settings.ApplicationProfile;
import com.draronex.settings.ApplicationSettings;

import io.netty.util.concurrent.EventExecutorGroup;

/**
 * 虚拟机对象
 * <p>
 * 抽象虚拟机类型，用于装载和执行诊断应用
 * </p>
 * <p>
 * 虚拟机类型根据应用的Schema分为两种版本，这里只是进行了部分区分
 * </p>
 *
 */
public abstract class VM<MessageType extends IMessage> extends MachineBase implements IClientResource, IMessageHandlerPipelineBuilder<MessageType > {
    /**
     * Stays 0 unless the client-id constructor or setClientId assigns it.
     */
    private long clientId;
    private Context runtimeContext;
    private DiagnosticPackageInfo packageInfo;
    private ClientInfo remoteClient;
    private EventExecutorGroup executors;
    private String [] runParameters;
    /**
     * onStop passes this flag on. It is true only while forceStop is running, so an onStop that
     * runs inside that call passes true, and any other onStop passes false.
     */
    private boolean isStopForced = false;

    /**
     * Null until setReader runs. onStart then skips submitting it.
     */
    private MessageReadChannel<MessageType > readChannel;
    /**
     * Null for "SchemaV1" packages unless a subclass calls setMainRunnable. onStart does not
     * submit a null runnable.
     */
    private VMMainRunnable<MessageType > mainRunnable;
    private AdvanceQueueWriter<MessageType > writer;

    /**
     * 构造VM对象
     * @param context    运行时Context
     * @param packageInfo  诊断应用包对象
     * @param executors  线程池
     * @param parameters 应用运行参数列表
     */
    protected VM(Context context,DiagnosticPackageInfo packageInfo,EventExecutorGroup executors, String[] parameters){
        this.runtimeContext = context;
        this.packageInfo = packageInfo;
        this.executors = executors;
        this.runParameters = parameters;

        //根据应用的版本来构造不同的可执行运行入口
        if(packageInfo.getSchema().equals("SchemaV1")) {
            this.mainRunnable = null;
        }else{
            // The runnable's constructor reads getPackageInfo on this half-built VM. The field
            // assignments above must therefore come before this branch.
            this.mainRunnable = new VMv2MainRunnable<MessageType>(this,parameters);
        }
    }

    /**
     * 构造VM对象
     * @param context    运行时Context
     * @param packageInfo  诊断应用包对象
     * @param writer   消息队列写入器
     * @param reader    消息队列读取器
     * @param executors  线程池
     * @param parameters 应用运行参数列表
     */
    protected VM(Context context,DiagnosticPackageInfo packageInfo,AdvanceQueueWriter<MessageType > writer, AdvanceQueueReader<MessageType > reader, EventExecutorGroup executors, String[] parameters){
        // Delegating first means the main runnable is chosen before the writer and reader are
        // attached.
        this(context,packageInfo,executors,parameters);

        //初始化Writer和Reader
        setWriter(writer);
        setReader(reader);
    }

    /**
     * 构造VM对象
     * @param context    运行时Context
     * @param remoteClientId 远程客户端id
     * @param packageInfo  诊断应用包对象
     * @param writer   消息队列写入器
     * @param reader    消息队列读取器
     * @param executors  线程池
     * @param parameters 应用运行参数列表
     */
    protected VM(Context context, long remoteClientId,DiagnosticPackageInfo packageInfo,AdvanceQueueWriter<MessageType > writer, AdvanceQueueReader<MessageType > reader, EventExecutorGroup executors, String[] parameters){
        // The client id is assigned only after the whole chain, including the reader setup, has
        // run.
        this(context,packageInfo,writer,reader,executors,parameters);

        //设置远程客户端id
        this.clientId = remoteClientId;
    }

    /**
     * 设置Writer
     * @param writer Writer
     */
    protected void setWriter(AdvanceQueueWriter<MessageType > writer){
        // A later call has effect only while the writer is still null. Passing null therefore
        // leaves it open for a later call.
        if(this.writer == null) {
            //初始化信息写入消息写入器
            this.writer = writer;
        }
    }

    /**
     * 设置Reader
     * @param reader Reader
     */
    protected void setReader(AdvanceQueueReader<MessageType > reader){
        // A channel is built from whatever reader is given, including null. After that, later
        // calls are ignored.
        if(this.readChannel == null) {
            //初始化信息接收消息队列读取通道
            this.readChannel = new MessageReadChannel<MessageType >(this, reader,this);
        }
    }

    /**
     * 获取Reader
     * @return Reader
     */
    protected MessageReadChannel<MessageType > getReadChannel(){
        return this.readChannel;
    }

    /**
     * 获取诊断应用包信息
     * @return 诊断应用包信息
     */
    public DiagnosticPackageInfo getPackageInfo() {
        return packageInfo;
    }

    @Override
    public long getClientId() {
        return clientId;
    }

    @Override
    public void setClientId(long clientId) {
        this.clientId = clientId;
    }

    public ClientInfo getRemoteClient() {
        return remoteClient;
    }

    public void setRemoteClient(ClientInfo remoteClient) {
        // Only the first non-null client is kept. Later calls cannot replace it.
        if(this.remoteClient == null) {
            //仅setup一次
            this.remoteClient = remoteClient;
        }
    }

    public Context getRuntimeContext() {
        return runtimeContext;
    }

    public AdvanceQueueWriter<MessageType > getWriter() {
        return writer;
    }

    public VMMainRunnable<MessageType > getMainRunnable(){
        return this.mainRunnable;
    }

    protected void setMainRunnable(VMMainRunnable<MessageType > runner){
        this.mainRunnable = runner;
    }

    public String[] getRunParameters() { return this.runParameters; }

    /**
     * 获取ApplicationProfile对象实例
     * @return ApplicationProfile对象实例
     */
    public ApplicationProfile getApplicationProfile(){
        // Looks the profile up through the settings singleton for the runtime context on every
        // call. Nothing is cached here.
        return ApplicationSettings.getInstance(getRuntimeContext()).getApplicationProfile(true);
    }

    public EventExecutorGroup getExecutors(){
        return this.executors;
    }

    @Override
    protected void onStart() throws Exception {
        // The read channel is submitted before the main runnable. Neither task is waited on, so
        // onStart returns while both may still be queued.
        if(null != readChannel) {
            executors.submit(readChannel);
        }

        //提交VM执行
        if(null != mainRunnable) {
            executors.submit(mainRunnable);
        }
    }

    @Override
    protected void onStop() {
        stopDiagnosticApplication(isStopForced);
    }

    public void forceStop(){
        isStopForced = true;
        stopDiagnosticApplication(true);
        // Reset so that a later ordinary onStop passes false again.
        isStopForced = false;
    }

    /**
     * 通知执行退出
     * @param isForced 是否强制退出
     */
    protected abstract void stopDiagnosticApplication(boolean isForced);

    /**
     * 控制命令接口
     * @param cmd    控制命令
     * @param params 控制命令参数
     * @return 始终返回false
     */
    public boolean control(String cmd, String params){
        return false;
    }
}
