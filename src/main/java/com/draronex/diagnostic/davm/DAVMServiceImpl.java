/*
 * Dispatches client invocations for the diagnostic VM: doInvoke routes the run, stop, send and
 * ctrl names to handlers that share one current VM and its package info. Run stops any loaded
 * package, then picks a VM class by schema and application id and starts it. Send wraps a
 * parameter in a pooled NativeMessage for the VM's writer, and ctrl forwards a command. A
 * non-silent stop clears both fields, and dispose force-stops the VM and shuts down the executor
 * group.
 */
package com.draronex.diagnostic.davm;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.davm.v1.VMSelfTest;
import com.draronex.diagnostic.davm.v1.VMVinScaner;
import com.draronex.diagnostic.davm.v1.VMv1;
import com.draronex.diagnostic.fwcom.AdvanceQueueWriter;
import com.draronex.diagnostic.fwcom.ClientContainer;
import com.draronex.diagnostic.fwcom.ClientInfo;
import com.draronex.diagnostic.fwcom.ServiceImplBase;
import com.draronex.diagnostic.fwcom.ServiceInvokeNotificationQueueManager;
import com.draronex.diagnostic.fwcom.ServiceInvokeNotificationSchedulerManager;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMParameter;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.EventExecutorGroup;

public class DAVMServiceImpl extends ServiceImplBase {

    private static final String TAG = "DAVMServiceImpl";

    /**
     * Invocation names matched in doInvoke; stop expects "applicationId,flag", ctrl expects
     * "command[,params]", and run and send take JSON.
     */
    public static final String SERVICE_API_RUN = "draronex.davm.run";
    public static final String SERVICE_API_STOP = "draronex.davm.stop";
    public static final String SERVICE_API_SEND = "draronex.davm.send";
    public static final String SERVICE_API_CTRL = "draronex.davm.ctrl";

    private Context context;
    /**
     * Three-thread group passed to each VM created here and shut down in dispose.
     */
    private EventExecutorGroup executors;
    private VM<NativeMessage> vm;
    /**
     * Set as soon as run's JSON parses, before the VM starts.
     */
    private DiagnosticPackageInfo packageInfo;

    public DiagnosticPackageInfo getPackageInfo() {
        return packageInfo;
    }

    public DAVMServiceImpl(Context context, ClientContainer clients, ServiceInvokeNotificationQueueManager queueManager,ServiceInvokeNotificationSchedulerManager smManager) {
        super(clients, queueManager, smManager);
        this.context = context;
        executors = new DefaultEventExecutorGroup(3);
    }

    @Override
    protected void onRegistered(ClientInfo clientInfo) {
        clientInfo.setUserState(this);
    }

    @Override
    protected void onUnregister(ClientInfo clientInfo) {
        // Only the client that launched the current VM stops it when unregistering.
        if (this.packageInfo == null || this.vm == null) return;
        if (this.vm.getClientId() == clientInfo.getId())
            stop(this.packageInfo.getApplicationId(), false);

    }

    @Override
    protected boolean doInvoke(ClientInfo clientInfo, String service, String params, String invokeId) {
        switch (service) {
            case SERVICE_API_RUN: {
                // A recorded package is stopped first; if stop returns false, for example because
                // no VM is held, the run is refused.
                if (this.packageInfo != null && !stop(this.packageInfo.getApplicationId(), false)) {
                    return false;
                }
                // A null parse also clears the field before the call returns false.
                DiagnosticPackageInfo packageInfo = this.packageInfo = DiagnosticPackageInfo.parseJSON(params);
                if (packageInfo == null) {
                    break;
                }
                return run(clientInfo,packageInfo);
            }
            case SERVICE_API_CTRL:{
                // Text after a second comma is dropped: "cmd,x,y" gives ("cmd", "x") and "cmd"
                // gives ("cmd", "").
                String [] ps = params.split(",");
                if(ps == null || ps.length == 0) break;
                return ctrl(ps[0],ps.length > 1 ? ps[1] : "");
            }
            case SERVICE_API_STOP: {
                // Exactly two fields are required; only "1" means silent, so "pkg,1" force-stops
                // and "pkg,0" stops and clears.
                String[] ps = params.split(",");
                if(ps == null || ps.length != 2) break;
                return stop(ps[0],ps[1].equals("1"));
            }
            case SERVICE_API_SEND:{
                // A null parse still reaches send, which then returns false.
                DAVMParameter parameter = DAVMParameter.parseFromJson(params);
                return send(clientInfo,parameter);
            }
        }
        return false;
    }

    private boolean run(ClientInfo clientInfo,DiagnosticPackageInfo packageInfo){
        if (packageInfo != null){
            // If start throws, vm keeps the new unstarted VM and the call returns false.
            try {

                // A VMv2 is assigned without the running-VM check used for other schemas.
                if(packageInfo.getSchema().equals("SchemaV2")){

                    this.vm = new VMv2(context,clientInfo.getId(),packageInfo,executors,null);
                }else{
                    // stop acts here only if the old VM's id matches the recorded packageInfo.
                    if (this.vm != null && vm.isRunning()){
                        Log.d(TAG,"previous vm is running,force stop it now.");
                        this.stop(this.vm.getPackageInfo().getApplicationId(),false);
                    }
                    if (packageInfo.getApplicationId().equals("LXH_VINSCAN")){
                        this.vm = new VMVinScaner(context,clientInfo.getId(),packageInfo,executors,null);
                    }else if (packageInfo.getApplicationId().equals("LXH_SELFTEST")){
                        this.vm = new VMSelfTest(context,clientInfo.getId(),packageInfo,executors,null);
                    }else{
                        this.vm = new VMv1(context,clientInfo.getId(),packageInfo,executors,null);
                    }
                }

                this.vm.setRemoteClient(clientInfo);
                Log.i(TAG,"launching diagnostic package from thread[" + Thread.currentThread().getId() + "]");
                return this.vm.start();
            }catch (Exception e){
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Acts when the recorded id is null or equals packageName; silent mode only force-stops and
     * keeps both fields, while normal mode stops and clears them. Returns true only when a VM was
     * acted on.
     */
    private boolean stop(String packageName,boolean isSilence){
        try {

            if(this.vm != null
                    && this.packageInfo != null
                    && ((this.packageInfo.getApplicationId() == null && packageName == null)
                    || this.packageInfo.getApplicationId() == null
                    || this.packageInfo.getApplicationId().equals(packageName))){
                if (isSilence)
                    this.vm.forceStop();
                else {
                    this.vm.stop();
                    this.vm = null;
                    this.packageInfo = null;
                }
                return true;
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    private boolean send(ClientInfo clientInfo,DAVMParameter parameter){
        if(parameter != null && this.vm != null && this.packageInfo != null){
                byte [] content = parameter.getMessageContent();
                NativeMessage message = NativeMessage.newInstance();
                message.setBody(content);
                message.setCode((byte)parameter.getMessageCode());
                // The body length is cast to short, so 40000 bytes gives -25536; a null body gives
                // 0.
                message.setSize(content == null ? (short) 0 : (short)content.length);
                message.setType((byte)parameter.getMessageType());
                message.setVersion(NativeMessage.VERSION_1_0);
                // Recycled only after every field has been read into the message.
                parameter.recycle();

                AdvanceQueueWriter<NativeMessage> writer = vm.getWriter();
                if (writer == null){
                    Log.d(TAG,"vm writer is null.");
                    return false;
                }
                return writer.write(message);
        }
        return false;
    }

    private boolean ctrl(String ctrl,String params){
        // Needs a non-empty command plus a loaded VM and package.
        if (TextUtils.isEmpty(ctrl)
                || this.vm == null
                || this.packageInfo == null)
            return false;
        return this.vm.control(ctrl,params);
    }

    /**
     * Force-stops silently, then shuts the group down unless shutdown has already begun or
     * finished.
     */
    void dispose(){
        if (this.packageInfo != null)
            stop(this.packageInfo.getApplicationId(),true);
        if (!this.executors.isShutdown() && !this.executors.isShuttingDown() && !this.executors.isTerminated())
            this.executors.shutdownGracefully();
    }
}
