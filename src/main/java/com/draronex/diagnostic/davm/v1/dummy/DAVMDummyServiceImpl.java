/*
 * Runs at most one diagnostic VM at a time for clients of the dummy service. doInvoke sends four
 * service names to run, stop, send and ctrl. The fields vm and packageInfo together describe the
 * current run: run sets both, a normal stop clears both, and send and ctrl refuse to act unless
 * both are set. Each VM receives the two-thread executor group made in the constructor, which
 * dispose shuts down after force-stopping any active run. A client that unregisters stops the run
 * only when it owns the VM.
 */
package com.draronex.diagnostic.davm.v1.dummy;

import android.content.Context;
import android.text.TextUtils;

import com.draronex.diagnostic.davm.NativeMessage;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMParameter;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyClientContainer;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyClientInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyServiceImplBase;

import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.EventExecutorGroup;

public class DAVMDummyServiceImpl extends DummyServiceImplBase{
    private static final String TAG = "DAVMDummyServiceImpl";

    private DummyVM<NativeMessage> vm;
    private DiagnosticPackageInfo packageInfo;
    private Context context;
    /**
     * Shared by every VM this object creates; a VM's onStart submits its read channel and main
     * runnable here.
     */
    private EventExecutorGroup executors;

    public DiagnosticPackageInfo getPackageInfo() {
        return packageInfo;
    }

    public DAVMDummyServiceImpl(Context context, DummyClientContainer clientContainer){
        super(clientContainer);
        this.context = context;
        // Two threads, so one VM's read channel and its main runnable can loop at the same time.
        executors = new DefaultEventExecutorGroup(2);
    }

    @Override
    protected void onRegistered(DummyClientInfo info) {
        info.setUserState(this);
    }

    @Override
    protected void onUnregister(DummyClientInfo info) {
        // Only the client whose id matches the VM's stored client id ends the run by
        // unregistering; other clients leave it running.
        if(packageInfo != null && vm != null && vm.getClientId() == info.getId()){
            stop(packageInfo.getApplicationId(),false);
        }
    }

    @Override
    protected boolean doInvoke(DummyClientInfo info, String service, Object parameter, String requestId) {
        switch (service) {
            case "draronex.davm.run": {
                //请求新的运行需要先检查之前的运行是否已经结束.
                if(packageInfo != null && !stop(packageInfo.getApplicationId(), false)){
                    return false;
                }
                // The new package replaces the old one before run, and run clears it again if VM
                // creation or start throws.
                packageInfo = (DiagnosticPackageInfo) parameter;
                if(packageInfo == null){
                    return false;
                }
                return run(info,packageInfo);
            }
            case "draronex.davm.stop": {
                // Expects "applicationId,flag", where flag "1" forces the stop; "LXH_SELFTEST,1"
                // force-stops, "LXH_SELFTEST,0" stops normally, and a value with no comma or with
                // two commas is rejected.
                String[] paras = parameter.toString().split(",");
                if(paras == null || paras.length != 2){
                    return false;
                }
                return stop(paras[0],paras[1].equals("1"));
            }
            case "draronex.davm.send":
                return send(info, (DAVMParameter) parameter);
            case "draronex.davm.ctrl": {
                // Expects "command" or "command,content"; "cmd" alone yields content "", and any
                // text after a second comma is dropped.
                String[] paras = parameter.toString().split(",");
                if(paras == null || paras.length == 0){
                    return false;
                }
                return ctrl(paras[0],paras.length > 1 ? paras[1] : "");
            }
        }
        return false;
    }

    private boolean run(DummyClientInfo info, DiagnosticPackageInfo packageInfo){
        if(packageInfo != null){
            try {
                // Only non-SchemaV2 packages get a new VM here, chosen by application id; for
                // SchemaV2 the vm field keeps whatever it already held.
                if(!packageInfo.getSchema().equals("SchemaV2")) {
                    if(packageInfo.getApplicationId().equals("LXH_VINSCAN")) {
                        vm = new DummyVMVinScaner(context, info.getId(), packageInfo, executors, null);
                        ((DummyVMVinScaner)vm).setLogFile(packageInfo.getEntryAssembly());
                    }else if(packageInfo.getApplicationId().equals("LXH_SELFTEST"))
                    {
                        vm = new DummyVMSelfTest(context,info.getId(),packageInfo, executors, null);
                    }
                    else {
                        vm = new DummyVMv1(context,info.getId(),packageInfo, executors, null);
                    }
                }
                // The requesting client becomes the VM's remote client before start runs.
                vm.setRemoteClient(info);
                return vm.start();
            } catch (Exception e) {
                e.printStackTrace();
                // After a failure vm may still point at the VM that was created, but packageInfo
                // is null, so send, ctrl and stop refuse until the next successful run.
                this.packageInfo = null;
            }
        }
        return false;
    }

    private boolean stop(String applicationId, boolean isForced){
        try {
            // Proceeds only when a run is active and its application id is null or equals the
            // requested one; an active "LXH_VINSCAN" with a request for "LXH_SELFTEST" returns
            // false.
            if(vm == null || packageInfo == null ||
                    !(packageInfo.getApplicationId() == null && applicationId == null
                            || packageInfo.getApplicationId() == null
                            || packageInfo.getApplicationId().equals(applicationId))){
                return false;
            }
            // A forced stop keeps vm and packageInfo, so the run still counts as active; only a
            // normal stop clears them.
            if(isForced){
                vm.forceStop();
            }else{
                vm.stop();
                vm = null;
                packageInfo = null;
            }
            return true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    private boolean send(DummyClientInfo info, DAVMParameter parameter){
        if(parameter == null || vm == null || packageInfo == null){
            return false;
        }
        int size = 0;
        byte[] body = parameter.getMessageContent();
        NativeMessage message = NativeMessage.newInstance();
        message.setBody(body);
        message.setCode((byte) parameter.getMessageCode());
        // The size field is a short, so the cast truncates a body length above 32767; a null body
        // gets size 0.
        if(body != null){
            message.setSize((short) body.length);
        }else{
            message.setSize((short) size);
        }
        message.setType((byte) parameter.getMessageType());
        message.setVersion(NativeMessage.VERSION_1_0);
        vm.handleMessage(message);
        // The message is recycled as soon as handleMessage returns, so a VM must finish with it,
        // or copy it, within that call.
        message.recycle();
        return true;
    }

    private boolean ctrl(String command, String content){
        if(!TextUtils.isEmpty(command) && vm != null && packageInfo != null){
            return vm.control(command, content);
        }
        return false;
    }

    void dispose() {
        if(packageInfo != null){
            stop(packageInfo.getApplicationId(),true);
        }
        // Shuts the group down once; a repeat dispose finds it shutting down or terminated and
        // skips this step.
        if(!executors.isShutdown() && !executors.isShuttingDown() && !executors.isTerminated()){
            executors.shutdownGracefully();
        }
    }
}
