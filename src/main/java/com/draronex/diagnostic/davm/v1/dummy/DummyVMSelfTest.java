/*
 * Runs the self test as a VM. onStart parses the package keywords into numeric test ids and starts
 * a SelfTester, which reports each item through onSelfTestItemResult. While the VM is running,
 * results become NativeMessages on fromNativeQueue, whose reader feeds this VM's read channel and
 * then the pipeline holding DummyRemoteNotifyHandler. When the VM is not running, results go
 * straight to the remote client as a DummyDAVMNotification. Messages the client sends to this VM
 * are ignored.
 */
package com.draronex.diagnostic.davm.v1.dummy;

import android.content.Context;
import android.util.Log;

import com.peldatix.selftest.ISelfTestNotify;
import com.peldatix.selftest.SelfTester;
import com.draronex.diagnostic.davm.NativeMessage;
import com.draronex.diagnostic.davm.handle.DummyRemoteNotifyHandler;
import com.draronex.diagnostic.fwcom.ClientResourceQueue;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import io.netty.util.concurrent.EventExecutorGroup;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class DummyVMSelfTest extends DummyVM<NativeMessage> implements ISelfTestNotify {
    private final static String TAG = "DummyVMSelfTest";

    private SelfTester selfTester;
    /**
     * Keyed on the client id; the constructor makes its reader the read channel's source, so
     * anything enqueued here is handled on the read channel's thread.
     */
    private ClientResourceQueue<NativeMessage> fromNativeQueue;

    /**
     * When set, stopDiagnosticApplication returns without stopping the tester; onStart resets it
     * to false.
     */
    private AtomicBoolean isFailed;

    public DummyVMSelfTest(Context context, long clientId, DiagnosticPackageInfo packageInfo, EventExecutorGroup executors, String[] runParameter){
        super(context,packageInfo,executors, runParameter);
        setClientId(clientId);
        isFailed = new AtomicBoolean(false);
        fromNativeQueue = new ClientResourceQueue<>(clientId);
        setReader(fromNativeQueue.getReader());
        selfTester = new SelfTester(context,this);
    }

    @Override
    protected void stopDiagnosticApplication(boolean isForced) {
        if(isFailed.get()){
            return;
        }
        selfTester.stop();
        Log.i(TAG,"DummyVM(SelfTest) stopping " + (isForced ? "forced" : "normal"));
    }

    @Override
    public void buildPipeline(DummyMessageHandlerPipeline<NativeMessage> pipeline) {
        pipeline.addHandler(new DummyRemoteNotifyHandler());
    }

    @Override
    public void handleMessage(NativeMessage message) {

    }

    @Override
    protected void onStart() throws Exception {
        isFailed.set(false);
        // Clearing before the read channel is submitted drops results left over from an earlier
        // run.
        fromNativeQueue.clear();
        super.onStart();
        // Each keyword must parse as an int: keywords {"3","12"} give ids {3, 12}, while a
        // non-numeric keyword throws NumberFormatException and onStart fails before the tester
        // starts.
        int[] ids = new int[getPackageInfo().getKeywords().length];
        for (int i = 0; i < getPackageInfo().getKeywords().length; ++i) {
            ids[i] = Integer.valueOf(getPackageInfo().getKeywords()[i]);
        }
        selfTester.start(ids,null);
    }

    @Override
    public boolean control(String ctrlCode, String body) {
        Log.d(TAG,ctrlCode + " " + body);
        return super.control(ctrlCode, body);
    }

    /**
     * Queues up to three messages in order: a STATE_New message whose body is the item id (skipped
     * when the id is "data"), a STATE message with body [total, isOK], and an END message once the
     * tester no longer reports a running state. Any exception, including one from a null id, is
     * printed and yields false.
     */
    private boolean notifyTestResult(String str,int total,boolean isOK){
        try{
            NativeMessage putMsg = NativeMessage.newInstance();
            putMsg.setType(NativeMessage.MESSAGE_TYPE_LEGACY_USER);

            if (!str.equals("data")) {
                NativeMessage validateMsg = NativeMessage.newInstance();
                validateMsg.setType(NativeMessage.MESSAGE_TYPE_LEGACY_USER);
                validateMsg.setCode(NativeMessage.LEGACY_MESSAGE_CODE_USER_SELF_TEST_STATE_New);
                // getBytes uses the platform default charset, and the size is the byte count, not
                // the character count.
                validateMsg.setBody(str.getBytes());
                validateMsg.setSize((short) str.getBytes().length);
                fromNativeQueue.enqueue(validateMsg);
            }

            putMsg.setCode(NativeMessage.LEGACY_MESSAGE_CODE_USER_SELF_TEST_STATE);
            // total is cast to a byte, keeping only its low 8 bits, so 300 is sent as 44.
            putMsg.setBody(new byte[]{(byte) total, (byte) (isOK ? 1 : 0)});
            putMsg.setSize((short) 2);
            fromNativeQueue.enqueue(putMsg);

            //end测试
            if (!selfTester.getState()){
                notifySelfTestEnd(str,total,isOK);
            }

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    private void notifyTestResultLow(String str,int total,boolean isOK){
        // The code depends only on whether the tester still reports a running state.
        int messageCode = selfTester.getState() ? 0x05 :0x03;
        DummyDAVMNotification notification = DummyDAVMNotification.newInstance();
        notification.setAppId(getPackageInfo().getApplicationId());
        notification.setMessageTime(new Date());
        notification.setMessageType(0x79);
        notification.setMessageCode(messageCode);
        byte[] messageContent = new byte[]{(byte) total, (byte) (isOK ? 1 : 0)};
        if(messageContent.length > 0){
            notification.setMessageContent(messageContent);
        }else{
            notification.setMessageContent(null);
        }

        try {
            // A missing remote client or a failing notify call is printed and otherwise ignored.
            getRemoteClient().getClient().serviceNotify(notification, "DummyDAVMNotification");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSelfTestItemResult(String id, int progress, boolean result) {
        // Routes by the VM's running state: queued NativeMessages while it runs, a direct
        // notification otherwise.
        if(isRunning()){
            notifyTestResult(id,progress,result);
        }else{
            notifyTestResultLow(id,progress,result);
        }
    }

    /**
     * Queues one END message with an empty body and size 0; any failure is printed and yields
     * false.
     */
    private boolean notifySelfTestEnd(String str,int total,boolean isOK){
        try{
            NativeMessage putMsg = NativeMessage.newInstance();
            putMsg.setType(NativeMessage.MESSAGE_TYPE_LEGACY_USER);
            putMsg.setCode(NativeMessage.LEGACY_MESSAGE_CODE_USER_SELF_TEST_STATE_END);
            putMsg.setBody(new byte[0]);
            putMsg.setSize((short) 0);
            fromNativeQueue.enqueue(putMsg);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
}
