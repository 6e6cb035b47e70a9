/*
 * Runs self-test items through a SelfTester and reports each item result to the remote client. In
 * the constructor the VM is bound to a ClientResourceQueue whose reader is handed to the base VM,
 * and buildPipeline adds a RemoteNotifyHandler. When the tester calls onSelfTestItemResult, a
 * running VM enqueues a NativeMessage on that queue; a VM that is not running sends a
 * DAVMNotification straight to the remote client with serviceNotify. onStart clears the queue
 * before the base start and only then starts the tester, so every result of a run lands in an
 * empty queue.
 */
package com.draronex.diagnostic.davm.v1;

import android.content.Context;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.peldatix.selftest.ISelfTestNotify;
import com.peldatix.selftest.SelfTester;
import com.draronex.diagnostic.davm.MessageHandlerPipeline;
import com.draronex.diagnostic.davm.NativeMessage;
import com.draronex.diagnostic.davm.VM;
import com.draronex.diagnostic.davm.handle.RemoteNotifyHandler;
import com.draronex.diagnostic.fwcom.ClientResourceQueue;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import io.netty.util.concurrent.EventExecutorGroup;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class VMSelfTest extends VM<NativeMessage> implements ISelfTestNotify {

    private final static String TAG = "VMSelfTest";

    private ClientResourceQueue<NativeMessage> fromNativeQueue;
    private SelfTester selfTester;
    /**
     * Checked by stopDiagnosticApplication; while true, stopping skips the tester stop and the log
     * line.
     */
    private AtomicBoolean isFailed;

    public VMSelfTest(Context context,long remoteClientId, DiagnosticPackageInfo packageInfo, EventExecutorGroup viewsExecutors, String[] args) {
        super(context,packageInfo, viewsExecutors, args);
        setClientId(remoteClientId);
        isFailed = new AtomicBoolean(false);

        fromNativeQueue = new ClientResourceQueue<>(remoteClientId);
        setReader(fromNativeQueue.getReader());

        selfTester = new SelfTester(context, this);
    }

    @Override
    protected void stopDiagnosticApplication(boolean isForced) {
        if(isFailed.get()){
            return;
        }


        selfTester.stop();
        Log.i(TAG, "VM(SelfTest) stopping " + (isForced ? "forced" : "normal"));
    }

    @Override
    public void buildPipeline(MessageHandlerPipeline<NativeMessage> pipeline) {
        pipeline.addHandler(new RemoteNotifyHandler());
    }

    @Override
    protected void onStart() throws Exception {
        // Reset and clear before super.onStart so a new run does not begin with the flag or
        // messages left from an earlier one.
        isFailed.set(false);
        fromNativeQueue.clear();
        super.onStart();

        // package keywords hold the numeric ids of the items to test
        int[] testIds = new int[getPackageInfo().getKeywords().length];
        // Each keyword is parsed as an int, e.g. "12" gives 12; a non-numeric keyword throws
        // NumberFormatException out of onStart before the tester starts.
        for(int i=0;i<getPackageInfo().getKeywords().length;++i){
            testIds[i] = Integer.valueOf(getPackageInfo().getKeywords()[i]);
        }
        selfTester.start(testIds,null);

    }

    @Override
    public boolean control(String name, String param)
    {
        Log.d(TAG,""+ name+" "+param);
        return super.control(name,param);
    }

    /**
     * Queues the item result and, once getState() reports false, also queues the end message, so
     * the in-VM path sends two messages for the last item; returns false if building or queueing
     * throws.
     */
    private boolean notifyTestResult(int itemID, boolean isSuccess){
        try {
            NativeMessage message = NativeMessage.newInstance();
            message.setType(NativeMessage.MESSAGE_TYPE_LEGACY_USER);
            message.setCode(NativeMessage.LEGACY_MESSAGE_CODE_USER_SELF_TEST_STATE);
            // Body is two bytes, item id then 1 for pass or 0 for fail, e.g. item 5 passed gives
            // {5, 1}; the cast keeps only the low 8 bits of the id, so 300 becomes 44.
            message.setBody(new byte[]{(byte) itemID, (byte) (isSuccess ? 1 : 0)});
            message.setSize(Short.valueOf((short) 2));
            fromNativeQueue.enqueue(message);
            if(!selfTester.getState()){
                notifySelfTestEnd(itemID,isSuccess);
            }
            return true;
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return false;
    }

    // used when the VM is not running: notifies the remote client directly
    private void notifyTestResultLow(int itemID, boolean isSuccess){
        NativeMessage message = NativeMessage.newInstance();
        message.setType(NativeMessage.MESSAGE_TYPE_LEGACY_USER);
        // Here a single message carries both the result and the end: getState() true picks the
        // state code, false picks the end code.
        message.setCode(selfTester.getState() ? NativeMessage.LEGACY_MESSAGE_CODE_USER_SELF_TEST_STATE : NativeMessage.LEGACY_MESSAGE_CODE_USER_SELF_TEST_STATE_END);
        message.setBody(new byte[]{(byte) itemID, (byte) (isSuccess ? 1 : 0)});
        message.setSize(Short.valueOf((short) 2));

        DAVMNotification notification = DAVMNotification.newInstance();
        notification.setAppId(getPackageInfo().getApplicationId());
        notification.setMessageTime(new Date());
        notification.setMessageType(message.getType());
        notification.setMessageCode(message.getCode());
        // Base64 covers the first getSize() bytes of the body; with size 0 the content is null.
        if(message.getSize() > 0) {
            notification.setMessageContent(Base64.encodeToString(message.getBody(), 0,message.getSize(), Base64.DEFAULT));
        }
        else{
            notification.setMessageContent(null);
        }

        // A RemoteException is only printed, so both objects below are still recycled.
        try {
            getRemoteClient().getClient().serviceNotify(notification.toJson());
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        notification.recycle();
        message.recycle();
    }

    @Override
    public void onSelfTestItemResult(String itemName, int itemID, boolean isSuccess) {
        // Chooses the path by VM state: queue through the pipeline while running, otherwise notify
        // the remote client directly.
        if(isRunning()){
            notifyTestResult(itemID,isSuccess);
        }
        else{
            notifyTestResultLow(itemID,isSuccess);
        }
    }

    /**
     * Queues an end message with an empty body and size 0; returns false if queueing throws.
     */
    private boolean notifySelfTestEnd(int itemID, boolean isSuccess)
    {
        try {
            NativeMessage message = NativeMessage.newInstance();
            message.setType(NativeMessage.MESSAGE_TYPE_LEGACY_USER);
            message.setCode(NativeMessage.LEGACY_MESSAGE_CODE_USER_SELF_TEST_STATE_END);
            message.setBody(new byte[]{});
            message.setSize(Short.valueOf((short) 0));
            fromNativeQueue.enqueue(message);
            return true;
        }catch (Exception ex){
            ex.printStackTrace();

        }
        return false;
    }
}
