/*
 * Connects a VM to two per-client message queues, one toward the native side and one back from it.
 * The constructor sets the client id, creates both queues, attaches the from-native reader as the
 * read channel and the to-native writer as the VM's writer, and registers a native callback
 * instance. Messages read from the native side pass through system, development and then
 * remote-notify handlers. Stopping writes an exit message toward the native side, and onStart
 * empties both queues before the base class submits its tasks.
 */
package com.draronex.diagnostic.davm;

import android.content.Context;

import com.draronex.diagnostic.davm.handle.DevelopmentMessageHandler;
import com.draronex.diagnostic.davm.handle.RemoteNotifyHandler;
import com.draronex.diagnostic.davm.handle.SystemMessageHandler;
import com.draronex.diagnostic.fwcom.ClientResourceQueue;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import io.netty.util.concurrent.EventExecutorGroup;

/**
 * 新动态宿主版本类型虚拟机
 * </p>
 * <p>
 *     新动态宿主类型虚拟机，使用了新的数据队列接口进行数据传输
 * </p>
 *
 */
public class VMv2 extends VM<NativeMessage>{

    private ClientResourceQueue<NativeMessage> toNativeQueue;
    private ClientResourceQueue<NativeMessage> fromNativeQueue;
    private NativeCallbackInterface callbackInterface;

    /**
     * 构造VMv2对象
     * @param context    运行时Context
     * @param clientId   远程客户端id
     * @param packageInfo  诊断应用包对象
     * @param executors  线程池
     * @param parameters  应用运行参数
     */
    public VMv2(Context context, long clientId, DiagnosticPackageInfo packageInfo, EventExecutorGroup executors, String[] parameters) {
        // This constructor sets neither writer nor reader, so the set-once calls below are the
        // first to assign them.
        super(context, packageInfo, executors, parameters);

        setClientId(clientId);

        //初始化消息队列
        toNativeQueue = new ClientResourceQueue<NativeMessage>(clientId);
        fromNativeQueue = new ClientResourceQueue<NativeMessage>(clientId);

        //初始化消息队列读取通道
        setReader(fromNativeQueue.getReader());

        //初始化消息写入器
        setWriter(toNativeQueue.getWriter());

        //初始化回调接口监听对象
        this.callbackInterface = NativeCallbackInterface.getInstance(this);
        callbackInterface.scratch();
    }

    @Override
    protected void stopDiagnosticApplication(boolean isForced) {
        // isForced is not used. A forced stop and a normal stop both write the same exit message
        // built with 0.
        getWriter().write(NativeMessage.buildExitMessage(0));
    }

    public ClientResourceQueue<NativeMessage> getToNativeQueue() {
        return toNativeQueue;
    }

    public ClientResourceQueue<NativeMessage> getFromNativeQueue() {
        return fromNativeQueue;
    }


    //包含对诊断应用数据消息的处理过程
    // 构建消息处理管道
    @Override
    public void buildPipeline(MessageHandlerPipeline<NativeMessage> pipeline) {
        //添加默认消息处理逻辑
        pipeline.addHandler(new SystemMessageHandler());
        // Order matters. The system and development handlers pass other messages on through the
        // context, and RemoteNotifyHandler passes nothing on, so it must come last to receive
        // whatever the first two leave.
        pipeline.addHandler(new DevelopmentMessageHandler());
        pipeline.addHandler(new RemoteNotifyHandler());
    }

    @Override
    protected void onStart() throws Exception {
        //先清理旧数据
        toNativeQueue.clear();
        // Clears messages left from an earlier run before the read channel and main runnable are
        // submitted.
        fromNativeQueue.clear();

        super.onStart();
    }

}
