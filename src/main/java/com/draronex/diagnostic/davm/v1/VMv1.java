/*
 * Runs a native diagnostic package through the static MyExport bridge and moves messages between
 * it and the Android side through two ClientResourceQueues. Messages written to the VM land in
 * toNativeQueue; a MessageProcessReadChannel, submitted in onStart, drains them into
 * handleMessage, which restores the bytes into native shared data and unlocks it. Native callbacks
 * such as onNativeMessagePrepared and the firmware progress hooks take a snapshot and enqueue
 * NativeMessages on fromNativeQueue, whose reader is the VM's reader. The first 16 bytes of the
 * last snapshot are kept so the auto-response handler and the unlock control codes can patch and
 * restore them; that handler exists only between onStart and a normal stop.
 */
package com.draronex.diagnostic.davm.v1;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.davm.MessageHandlerPipeline;
import com.draronex.diagnostic.davm.NativeMessage;
import com.draronex.diagnostic.davm.VM;
import com.draronex.diagnostic.davm.handle.RemoteNotifyHandler;
import com.draronex.diagnostic.fwcom.ClientResourceQueue;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.legacycore.SharedMessage;
import com.ralmezo.platform.DiagnosisNativeCallback;
import com.ralmezo.platform.MyExport;
import com.ralmezo.platform.MyExportEnvironment;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.util.concurrent.EventExecutorGroup;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acts as the VM, as the processor for its own to-native read channel, and as the native callback
 * and run-failure callback, so one instance owns both directions of traffic.
 */
public class VMv1 extends VM<NativeMessage> implements DiagnosisNativeCallback, MessageProcessReadChannel.MessageProcessor<NativeMessage>, INativeRunFailureCallback {
    private static final String TAG="VMv1";


    /**
     * Outbound side: its writer becomes the VM writer and its reader feeds
     * toNativeMessageReadChannel.
     */
    private ClientResourceQueue<NativeMessage> toNativeQueue;
    /**
     * Inbound side: every native callback enqueues here, and its reader becomes the VM reader.
     */
    private ClientResourceQueue<NativeMessage> fromNativeQueue;

    //processing call to native queue
    private MessageProcessReadChannel<NativeMessage> toNativeMessageReadChannel;

    //the environment of native diagnostic package
    private MyExportEnvironment nativeEnvironment;

    /**
     * Set once the native library reports its close; onStart resets it, and a normal stop then
     * skips the final shareUnlock.
     */
    private boolean hasTerminated;

    /**
     * Set by onRunFailed; while it is true, stopDiagnosticApplication returns at once and touches
     * no native state.
     */
    private AtomicBoolean isFailed;

    /**
     * Constructor
     * @param context         context
     * @param remoteClientId task id associated with daps
     * @param packageInfo    the information of diagnostic package
     * @param executors
     */
    public VMv1(Context context, long remoteClientId, DiagnosticPackageInfo packageInfo, EventExecutorGroup executors, String[] args) {
        super(context,packageInfo,executors,args);
        // The same client id tags both queues created below.
        setClientId(remoteClientId);

        toNativeQueue = new ClientResourceQueue<>(remoteClientId);
        fromNativeQueue = new ClientResourceQueue<>(remoteClientId);

        setReader(fromNativeQueue.getReader());
        setWriter(toNativeQueue.getWriter());


        // The read channel is only built here; it starts consuming in onStart, so messages written
        // before start wait in the queue.
        toNativeMessageReadChannel=new MessageProcessReadChannel<>(this,toNativeQueue.getReader(), this);


        //the running environment of a diagnostic package
        nativeEnvironment = new MyExportEnvironment(getRuntimeContext());
        nativeEnvironment.addCallback(this);
        // The environment must carry the package info before the main runnable runs, because doRun
        // reads the entry assembly path from it.
        nativeEnvironment.setPackageInfo(getPackageInfo());
        //init MyExport.so variables
        MyExport.setEnvironment(nativeEnvironment);

        //override default main launcher
        VMv1MainRunnable<NativeMessage> mainRunnable = new VMv1MainRunnable<>(this, args, nativeEnvironment);
        mainRunnable.setFailureCallback(this);
        setMainRunnable(mainRunnable);
        isFailed=new AtomicBoolean(false);


    }



    @Override
    protected void stopDiagnosticApplication(boolean force) {


        // After a native run failure the whole stop is skipped: no unlock, no thread cleanup and
        // no library close.
        if(isFailed.get()) return;
        if(!force){
            // Unlocks shared data only while the library has not reported its close.
            if(!hasTerminated){
                MyExport.shareUnlock();
            }
            if(autoResponseHandlerThread !=null){
                autoResponseHandlerThread.quit();
                try {
                    // The join is capped at 500 ms so a stuck looper cannot hold up the stop.
                    autoResponseHandlerThread.join(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                autoResponseHandlerThread =null;
            }
            // With the handler cleared, later unchanged-progress snapshots no longer schedule
            // auto-responses.
            autoReponseHandler =null;

            Log.i(TAG,"VMv1 stopped "+(force?"forced":"normal"));
            return;
        }

        // A forced stop closes the library and detaches this callback; the end notification comes
        // from onCloseDynamicLibraryCompleted when that runs.
        Log.i(TAG,"VMv1 stopping forced,waiting PT_END....");
        MyExport.CloseDynamicLibrary();
        nativeEnvironment.removeCallback(this);
    }

    public ClientResourceQueue<NativeMessage> getToNativeQueue() {
        return toNativeQueue;
    }

    public ClientResourceQueue<NativeMessage> getFromNativeQueue() {
        return fromNativeQueue;
    }

    @Override
    public void buildPipeline(MessageHandlerPipeline<NativeMessage> pipeline) {
        // RemoteNotifyHandler is the only handler this VM adds to the pipeline.
        pipeline.addHandler(new RemoteNotifyHandler());
    }

    @Override
    protected void onStart() throws Exception {
        // Flags and both queues are reset before super.onStart, so a restarted VM begins with no
        // stale messages or terminated state.
        isFailed.set(false);
        toNativeQueue.clear();
        fromNativeQueue.clear();
        hasTerminated=false;
        super.onStart();
        //start to native read channel
        getExecutors().submit(toNativeMessageReadChannel);



        // The auto-response thread is created on each start; a thread left by an earlier run is
        // quit first.
        if(autoResponseHandlerThread !=null){
            // A looper left from an earlier start is quit before a new one replaces it.
            autoResponseHandlerThread.quit();
        }
        autoResponseHandlerThread =new HandlerThread("vmv1autoresp");
        autoResponseHandlerThread.start();
        // Handles every message the same way: writes 0xff and 0xf9 into bytes 7 and 8 of the saved
        // head, restores it into native data and unlocks. It is only posted after
        // onNativeMessagePrepared has filled the head, so the array is set by then.
        autoReponseHandler=new Handler(autoResponseHandlerThread.getLooper()){

            @Override
            public void handleMessage(Message msg) {
                //fake a response from the lower computer so the diagnostic package can continue
                VMv1.this.lastSharedMessageFixedHead[7]=(byte)0xff;
                VMv1.this.lastSharedMessageFixedHead[8]=(byte)0xf9;


                MyExport.restoreFromData(VMv1.this.lastSharedMessageFixedHead);
                MyExport.shareUnlock();
            }
        };



    }

    @Override
    public void handleMessage(NativeMessage message) {
        // Only the two legacy types are dispatched; any other type is dropped without a log.
        switch (message.getType()){
            case NativeMessage.MESSAGE_TYPE_LEGACY_BASE:{
                //legacy message sent to the native diagnostic package
                handleLegacyMessage(message);
                break;
            }
            case NativeMessage.MESSAGE_TYPE_LEGACY_USER:{
                handleLegacyUserMessage(message);
                break;
            }
        }
    }

    private void handleLegacyUserMessage(NativeMessage message) {

    }

    /**
     * use <code>MyExport.restoreFromData</code> to send legacy message.
     * note that this is a message from android to native, diagnostic package will handle this message.
     * @param message
     */
    private void handleLegacyMessage(NativeMessage message) {
        // A null or empty body skips the restore but still unlocks; any exception is logged and
        // swallowed, so the read channel keeps going.
        try {
            switch (message.getType()) {
                case NativeMessage.MESSAGE_TYPE_LEGACY_BASE: {
                    //process message from android
                    byte[] content = message.getBody();
                    if (content != null && content.length > 0) {
                        MyExport.restoreFromData(content);
                    }
                    //all set progress update flags
                    MyExport.shareUnlock();
                    break;
                }
            }
        } catch (Exception ex) {
            Log.d(TAG, "handleLegacyMessage failed:" + ex.getMessage());
            ex.printStackTrace();
        }

    }

    /**
     * Hex dump with a trailing space per byte; for example {0x0A, -1} gives "0A FF ".
     */
    private String print(byte[] data){
        StringBuilder sb=new StringBuilder();
        for (byte b :
                data) {
            sb.append(String.format(Locale.ENGLISH,"%02X ",b&0xff));
        }

        return sb.toString();
    }

    /**
     * Copy of the first 16 bytes of the latest native snapshot; null until the first snapshot
     * arrives.
     */
    private byte[] lastSharedMessageFixedHead;
    /**
     * Starts at 0, so a first progress snapshot whose value is 0 already counts as unchanged and
     * is not forwarded.
     */
    private int lastProgressValue;
    private Handler autoReponseHandler;
    private HandlerThread autoResponseHandlerThread;

    @Override
    public void onNativeMessagePrepared() {
        // The snapshot must hold at least 16 bytes, or the copy into the saved head throws.
        byte[] saved = MyExport.saveToData();
        if(!isRunning()) Log.d(TAG,"<----- messsage up after machine stopped.");
        if (saved != null) {

            if(lastSharedMessageFixedHead==null) lastSharedMessageFixedHead=new byte[16];
            System.arraycopy(saved,0,lastSharedMessageFixedHead,0,16);

            /**
             * Auto send back automatically
             * When the progress value does not change, the diagnostic package is waiting;
             * an <b>auto-reponse</b> message fakes the lower computer return value.
             */
            if(saved[0]==0x04 && saved[10]==0x0E){
                // Progress is read big-endian from bytes 3 and 4; for example 0x01, 0x2C gives
                // 300.
                int curProgressValue=((saved[3]&0xff)<<8)|(saved[4]&0xff);

                // An unchanged value is not forwarded; a message is posted to the auto-response
                // thread with a 1 ms delay instead, and nothing is sent if that handler is gone.
                if(curProgressValue==lastProgressValue) {

                    //trigger auto response
                    Handler handler = autoReponseHandler;
                    if(handler != null) {
                        Message message = handler.obtainMessage(1987);
                        handler.sendMessageDelayed(message, 1);
                    }
                    return;
                }
                lastProgressValue=curProgressValue;

            }else{
                // No 16-bit progress value can equal -1, so the next matching snapshot is always
                // treated as a change.
                lastProgressValue=-1;
            }

            //send saved properties.
            NativeMessage nativeMessage = NativeMessage.newInstance();
            nativeMessage.setType(NativeMessage.MESSAGE_TYPE_LEGACY_BASE);
            nativeMessage.setCode(NativeMessage.LEGACY_MESSAGE_CODE_DEFAULT);
            nativeMessage.setBody(saved);
            nativeMessage.setSize((short)saved.length);
            fromNativeQueue.enqueue(nativeMessage);
        }
    }




    @Override
    public void onVCIFirmwareUpgradeProgressChanged(int i) {

        Log.d(TAG,"Firmware Upgrade:"+i);

        // The body is the decimal text of the value; for example 45 becomes the two bytes "4" and
        // "5".
        byte[] val = String.valueOf(i).getBytes();

        NativeMessage nativeMessage = NativeMessage.newInstance();
        nativeMessage.setType(NativeMessage.MESSAGE_TYPE_LEGACY_BASE);
        nativeMessage.setCode(NativeMessage.LEGACY_MESSAGE_CODE_FIRMWARE_PROGRESS);
        nativeMessage.setBody(val);
        nativeMessage.setSize((short)val.length);
        fromNativeQueue.enqueue(nativeMessage);
    }

    @Override
    public void onZooFirmwareUpgradeProgressChanged(int i) {

        Log.d(TAG,"Zoo Firmware Upgrade:"+i);
        // Same layout as the VCI progress message; only the code differs.
        byte[] val = String.valueOf(i).getBytes();
        NativeMessage nativeMessage = NativeMessage.newInstance();
        nativeMessage.setType(NativeMessage.MESSAGE_TYPE_LEGACY_BASE);
        nativeMessage.setCode(NativeMessage.LEGACY_MESSAGE_CODE_ZOO_PROGRESS);
        nativeMessage.setBody(val);
        nativeMessage.setSize((short)val.length);
        fromNativeQueue.enqueue(nativeMessage);
    }



    @Override
    public void onCloseDynamicLibraryCompleted() {

        // Sending the end notice straight to the remote client means it does not depend on anyone
        // reading fromNativeQueue.
        hasTerminated=true;
        //unbind this callback
        nativeEnvironment.removeCallback(this);
        //notify the client that the diagnostic package has ended
        sendDiagnosticPackageEndNotificationLow("force stop");
    }


    @Override
    public boolean control(String controlCode,String content) {
        // Returns true for every code handled here, except GET_DIAGNOSTIC_PATH, which returns the
        // path helper's result; unknown codes go to the superclass.
        Log.d(TAG,controlCode+" "+content);
        boolean result=true;
        switch (controlCode){
            case "UNLOCK_USED_BY_CDS_ACT":{
                // Needs a prior native snapshot. Content is "sel|index|focus", for example
                // "2|0|1"; only a NumberFormatException is caught, so a string with fewer than
                // three parts throws past this method.
                if(lastSharedMessageFixedHead!=null &&lastSharedMessageFixedHead.length>0) {
                    try{
                        String[] ops=content.split("\\|");
                        MyExport.shareSetSel(Integer.parseInt(ops[0]));
                        MyExport.shareSetIndex(Integer.parseInt(ops[1]));
                        MyExport.shareSetFocus(Integer.parseInt(ops[2]));
                        MyExport.shareUnlock();
                    }catch (NumberFormatException e){
                        e.printStackTrace();
                    }
                }

                break;
            }
            case "UNLOCK_WITH_SELECTED_KEY":{
                if(lastSharedMessageFixedHead!=null &&lastSharedMessageFixedHead.length>0){

                    try{
                        // The key code is split into bytes 7 and 8 of the saved head; for example
                        // 4660 (0x1234) stores 0x12 and 0x34.
                        int keyCode=Integer.parseInt(content);
                        lastSharedMessageFixedHead[7]=(byte)((keyCode&0xff00)>>8);
                        lastSharedMessageFixedHead[8]=(byte)(keyCode&0xff);
                        MyExport.restoreFromData(lastSharedMessageFixedHead);
                        MyExport.shareUnlock();
                    }catch (NumberFormatException e){
                        e.printStackTrace();
                    }

                }
                break;
            }
            case "GET_DIAGNOSTIC_PATH":{
                result= processCtrl_Get_Diagnostic_Path();
                break;
            }
            case "START_LOW_LINK_DATA_LOG":{

                // The two path logs only report locations; the log itself is started by startLog.
                MyExport.startLog(content);
                Log.d(TAG,"trace data path:"+MyExport.getLogPath());
                Log.d(TAG,"diagnose path:"+MyExport.getDiagPath(MiscUtils.reverseCulture(getPackageInfo().getSelectedCulture())));
                break;
            }
            case "STOP_LOW_LINK_DATA_LOG":{
                MyExport.endLog();
                break;
            }
            default:{
                result=super.control(controlCode, content);
            }
        }
        return result;
    }

    private boolean processCtrl_Get_Diagnostic_Path(){
        // Enqueues the diagnostic path as a UTF-8 body of a user-type message, with an empty body
        // when there is no path; returns false only when an exception is thrown.
        boolean result=false;
        try {
            String path = MyExport.getDiagPath(
                    MiscUtils.reverseCulture(
                            getPackageInfo().getSelectedCulture()
                    ));

            NativeMessage nativeMessage = NativeMessage.newInstance();
            nativeMessage.setType(NativeMessage.MESSAGE_TYPE_LEGACY_USER);
            nativeMessage.setCode(NativeMessage.LEGACY_MESSAGE_CODE_USER_DIAGNOSTIC_PATH);
            byte[] body=new byte[0];
            if(!TextUtils.isEmpty(path)){
                try {
                    body=path.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            nativeMessage.setBody(body);
            nativeMessage.setSize((short)body.length);
            fromNativeQueue.enqueue(nativeMessage);
            result=true;
        }catch (Exception ex){
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Force-feeding SharedMessage, then pushing to legacy diagnostic package to verify response
     */
    private void testSendNativeMessage() {
        // Enqueues ten identical serialized SharedMessages on fromNativeQueue from a new thread,
        // one per second.
        new Thread(new Runnable() {
            @Override
            public void run() {

                for (int i = 0; i < 10; i++) {
                    SharedMessage.Header shareHeader = new SharedMessage.Header();
                    shareHeader.setState(1);
                    shareHeader.setButton(1);
                    shareHeader.setTotal(1L);
                    shareHeader.setMark(1);
                    shareHeader.setFlag(1);
                    shareHeader.setSelectedIndex(1);
                    shareHeader.setFocusIndex(1);
                    shareHeader.setItemIndex(1);
                    shareHeader.setItemCount(1);
                    shareHeader.setType(1);




                    SharedMessage.MessageHeader messageHeader = new SharedMessage.MessageHeader();
                    messageHeader.setSize(283L);
                    messageHeader.setTitle("a b c d e f g 1 2 3 4");
                    messageHeader.setFixedHeader(shareHeader);

                    SharedMessage sharedMessage=new SharedMessage();
                    sharedMessage.setBody(new byte[]{0x01,0x02,0x03,0x04,0x05,0x06,0x07});
                    sharedMessage.setHeader(messageHeader);

                    ByteBuf buffer= PooledByteBufAllocator.DEFAULT.buffer(16*1024);
                    sharedMessage.writeBuffer(buffer);

                    byte[] data = ByteBufUtil.getBytes(buffer,buffer.readerIndex(),buffer.readableBytes());
                    if (data != null) {
                        NativeMessage nativeMessage = NativeMessage.newInstance();
                        nativeMessage.setType(NativeMessage.MESSAGE_TYPE_LEGACY_BASE);
                        nativeMessage.setCode(NativeMessage.LEGACY_MESSAGE_CODE_DEFAULT);
                        nativeMessage.setBody(data);
                        nativeMessage.setSize((short)data.length);
                        fromNativeQueue.enqueue(nativeMessage);
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }
        }).start();
    }

    @Override
    public void onRunFailed() {


        // The flag is set before notifying, so a stop that follows leaves native state alone; the
        // notice goes through the queue rather than directly to the client.
        isFailed.set(true);
        //send stop handle
        sendDiagnosticPackageEndNotification("native failed");

    }

    /**
     * Builds an end notification (type 0x0E) and puts it into the from-native queue.
     * @param msg title of the notification
     */
    private void sendDiagnosticPackageEndNotification(String msg) {
        // The bytes are copied out of the pooled buffer before it is released by its full
        // reference count, so the message never refers to freed memory.
        SharedMessage sharedMessage=new SharedMessage();
        SharedMessage.Header fixHeader=new SharedMessage.Header();
        fixHeader.setType(0x0E);

        SharedMessage.MessageHeader messageHeader=new SharedMessage.MessageHeader();
        messageHeader.setFixedHeader(fixHeader);
        messageHeader.setTitle(msg);
        messageHeader.setInfo("");
        messageHeader.setSize(276);

        sharedMessage.setHeader(messageHeader);
        sharedMessage.setBody(new byte[]{});

        ByteBuf buffer= PooledByteBufAllocator.DEFAULT.buffer(1024);
        sharedMessage.writeBuffer(buffer);

        NativeMessage legacyNotifyMessage = NativeMessage.newInstance();
        legacyNotifyMessage.setType(NativeMessage.MESSAGE_TYPE_LEGACY_BASE);
        legacyNotifyMessage.setCode(NativeMessage.LEGACY_MESSAGE_CODE_DEFAULT);
        legacyNotifyMessage.setBody(ByteBufUtil.getBytes(buffer));
        legacyNotifyMessage.setSize((short)legacyNotifyMessage.getBody().length);
        buffer.release(buffer.refCnt());
        fromNativeQueue.enqueue(legacyNotifyMessage);
    }

    /**
     * Builds the same serialized end message as the queued variant but sends it directly to the
     * remote client as a hex string through serviceNotify; a RemoteException is only logged, and
     * the notification is recycled either way.
     */
    private void sendDiagnosticPackageEndNotificationLow(String msg) {
        SharedMessage sharedMessage=new SharedMessage();
        SharedMessage.Header fixHeader=new SharedMessage.Header();
        fixHeader.setType(0x0E);

        SharedMessage.MessageHeader messageHeader=new SharedMessage.MessageHeader();
        messageHeader.setFixedHeader(fixHeader);
        messageHeader.setTitle(msg);
        messageHeader.setInfo("");
        messageHeader.setSize(276);

        sharedMessage.setHeader(messageHeader);
        sharedMessage.setBody(new byte[]{});

        ByteBuf buffer= PooledByteBufAllocator.DEFAULT.buffer(1024);
        sharedMessage.writeBuffer(buffer);

        NativeMessage legacyNotifyMessage = NativeMessage.newInstance();
        legacyNotifyMessage.setType(NativeMessage.MESSAGE_TYPE_LEGACY_BASE);
        legacyNotifyMessage.setCode(NativeMessage.LEGACY_MESSAGE_CODE_DEFAULT);
        legacyNotifyMessage.setBody(ByteBufUtil.getBytes(buffer));
        legacyNotifyMessage.setSize((short)legacyNotifyMessage.getBody().length);
        buffer.release(buffer.refCnt());


        DAVMNotification notif = DAVMNotification.newInstance();
        notif.setAppId(getPackageInfo().getApplicationId());
        notif.setMessageCode(legacyNotifyMessage.getCode());

        // An empty body gives a null content instead of an empty hex string.
        if(legacyNotifyMessage.getSize()>0){
            notif.setMessageContent(MiscUtils.byteArrayToHexString(legacyNotifyMessage.getBody(),0,legacyNotifyMessage.getBody().length));
        }else{
            notif.setMessageContent(null);
        }
        notif.setMessageTime(new Date());
        notif.setMessageType(legacyNotifyMessage.getType());

        try {
            getRemoteClient().getClient().serviceNotify(notif.toCustomizedString());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        notif.recycle();
    }
}
