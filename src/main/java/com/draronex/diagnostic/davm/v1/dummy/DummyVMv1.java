/*
 * Runs a diagnostic program held in a native library and passes on the messages it produces. The
 * constructor registers this object as a callback on the process-wide native environment and hands
 * a DummyVMv1MainRunnable to the base class. onStart then starts a handler thread; in direct post
 * mode, incoming messages, control commands and stop requests all run in order on that thread.
 * Native callbacks such as onNativeMessagePrepared read the shared data area and then either
 * enqueue a NativeMessage on fromNativeQueue, whose reader the base class uses, or notify the
 * remote client at once. A progress page whose value has not changed is answered locally by
 * replaying the last 16-byte header and is not forwarded.
 */
package com.draronex.diagnostic.davm.v1.dummy;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.davm.NativeMessage;
import com.draronex.diagnostic.davm.handle.DummyRemoteNotifyHandler;
import com.draronex.diagnostic.davm.v1.INativeRunFailureCallback;
import com.draronex.diagnostic.fwcom.ClientResourceQueue;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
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
 * v1的DummyVM
 * <br/>
 * 通过native动态库运行诊断程序
 */
public class DummyVMv1 extends DummyVM<NativeMessage> implements DiagnosisNativeCallback, INativeRunFailureCallback {
    private static final String TAG = "DummyVMv1";
    /**
     * Message codes for autoReponseHandler: replay the last header, handle a cloned NativeMessage,
     * run a control command read from a Bundle, and stop using the Boolean held in obj.
     */
    private static final int WHAT_AUTO_RESPONSE = 0;
    private static final int WHAT_COMM_RESPONSE = 1;
    private static final int WHAT_DO_CONTROL = 2;
    private static final int WHAT_DO_STOP = 3;
    /**
     * Holds the messages produced here for the base class to read; the constructor installs its
     * reader and onStart clears it.
     */
    private ClientResourceQueue<NativeMessage> fromNativeQueue;
    /**
     * Copy of the first 16 bytes of the latest native data. It stays null until
     * onNativeMessagePrepared first sees data, and while it is null both unlock commands in
     * doControl do nothing.
     */
    private byte[] lastSharedMessageFixedHead;
    /**
     * Progress read from bytes 3 and 4 of the last progress page. It is set to -1 after any other
     * page; no 16-bit value can equal -1, so the next progress page is always forwarded.
     */
    private int lastProgressValue;
    private MyExportEnvironment nativeEnvironment;
    /**
     * Set once the native library reports that it was unloaded, so a normal stop no longer calls
     * shareUnlock; onStart resets it.
     */
    private boolean hasTerminated;
    /**
     * Created in onStart and torn down by exitHandlerThread; the handler is null outside that
     * span, and handleMessage, control and onNativeMessagePrepared drop their work while it is
     * null.
     */
    private HandlerThread autoResponseHandlerThread;
    private Handler autoReponseHandler;
    /**
     * Set by onRunFailed when loading fails; while it is set, both stop paths return without
     * touching the native side.
     */
    private AtomicBoolean isFailed;
    // 是否使用直接投递模式，
    // 即在JNI回调中直接投送响应消息到Client/Server发送队列中
    // 此措施不必要的线程切换与消息入链操作
    // 以减少消息延迟，提升响应速度。
    private boolean useDirectPostMode;
    /**
     * Set by the handler thread once a WHAT_DO_STOP message has been processed; a normal stop
     * spins on it.
     */
    private AtomicBoolean doStopCompleted;
    /**
     * Lets a forced stop take effect once per run; onStart clears it.
     */
    private AtomicBoolean isForceStopRequest;

    /**
     * The native environment must exist before the main runnable is built, because the runnable
     * reads the package info from it when it runs.
     */
    public DummyVMv1(Context context, long parentClientId, DiagnosticPackageInfo packageInfo, EventExecutorGroup executorGroup, String[] mainArgs) {
        super(context, packageInfo, executorGroup, mainArgs);
        setClientId(parentClientId);
        fromNativeQueue = new ClientResourceQueue<>(parentClientId);
        setReader(fromNativeQueue.getReader());

        initNativeEnvironment();
        final DummyVMv1MainRunnable v1MainRunnable = new DummyVMv1MainRunnable<>(this, mainArgs, nativeEnvironment);
        v1MainRunnable.setFailureCallback(this);

        super.setMainRunnable(v1MainRunnable);

        isFailed = new AtomicBoolean(false);
        // With this true, handleMessage, control and stop go through autoReponseHandler, and most
        // native output is sent straight to the remote client instead of through fromNativeQueue.
        useDirectPostMode = true;

        doStopCompleted = new AtomicBoolean(false);
        isForceStopRequest = new AtomicBoolean(false);
    }

    /**
     * 初始化native运行环境
     */
    private void initNativeEnvironment() {
        // Reuses the environment already stored in MyExport, so several VMs in one process share
        // it; if none is stored, a new one is created and stored there.
        nativeEnvironment = MyExport.getEnvironment();
        if (nativeEnvironment == null) {
            nativeEnvironment = new MyExportEnvironment(getRuntimeContext());
            nativeEnvironment.addCallback(this);
            nativeEnvironment.setPackageInfo(getPackageInfo());
            MyExport.setEnvironment(nativeEnvironment);
        } else {
            // Removing before adding keeps this VM registered only once, even when INIT_NATIVE_ENV
            // or UNLOCK_WITH_SELECTED_KEY calls this again; the package info is refreshed on
            // either branch.
            nativeEnvironment.removeCallback(this);
            nativeEnvironment.addCallback(this);
            nativeEnvironment.setPackageInfo(getPackageInfo());
        }
    }


    @Override
    protected void stopDiagnosticApplication(boolean isForce) {
        // Without direct post mode, the stop runs on the calling thread.
        if (!useDirectPostMode) {
            doStopDiagnosticApplication(isForce);
            if (!isForce) {
                exitHandlerThread();
                nativeEnvironment.removeCallback(this);
            }
        } else {
            // In direct post mode the stop runs on the handler thread, after any messages and
            // commands already queued there. doStopCompleted is cleared first so that the wait
            // below sees only this request.
            doStopCompleted.set(false);
            Message message = autoReponseHandler.obtainMessage(WHAT_DO_STOP);
            message.obj = isForce;
            autoReponseHandler.sendMessage(message);

            // A forced stop returns at once and keeps the handler thread and the callback. A
            // normal stop waits until the handler has run the stop, then quits the thread and
            // unregisters from the environment.
            if (!isForce) {
                while (!doStopCompleted.get()) {
                }
                exitHandlerThread();
                nativeEnvironment.removeCallback(this);
            }
        }
    }

    private void doNormalStop() {
        // After a load failure there is nothing to release; once the library has been unloaded,
        // shareUnlock is skipped as well.
        if (isFailed.get()) {
            return;
        }
        if (!hasTerminated) {
            MyExport.shareUnlock();
        }
        Log.i(TAG, "DummyVMv1 stopped normal");
    }

    private void doForceStop() {
        if (isFailed.get()) {
            return;
        }
        // A second forced stop in the same run is logged and ignored, so CloseDynamicLibrary is
        // called at most once per run from here.
        if (isForceStopRequest.get()) {
            Log.i(TAG, "DummyVMv1 stopping forced has requested,ignored.");
            return;
        }
        isForceStopRequest.set(true);
        Log.i(TAG, "DummyVMv1 stopping forced,waiting PT_END....");
        MyExport.CloseDynamicLibrary();
    }

    /**
     * 停止当前运行在本虚机上的诊断程序
     *
     * @param isForced boolean 是否为强制停止
     */
    private void doStopDiagnosticApplication(boolean isForced) {
        if (isForced) {
            doForceStop();
        } else {
            doNormalStop();
        }
    }

    private void exitHandlerThread() {
        // Looper quit discards any pending messages, so work still queued on the handler is
        // dropped.
        if (autoResponseHandlerThread != null) {
            autoResponseHandlerThread.quit();
            autoResponseHandlerThread = null;
        }
        autoReponseHandler = null;
    }

    /**
     * 获取来自动态库的响应消息队列
     *
     * @return ClientResourceQueue
     */
    public ClientResourceQueue<NativeMessage> getFromNativeQueue() {
        return fromNativeQueue;
    }

    @Override
    public void buildPipeline(DummyMessageHandlerPipeline<NativeMessage> pipeline) {
        // Adds a DummyRemoteNotifyHandler as the only handler this class puts into the pipeline.
        pipeline.addHandler(new DummyRemoteNotifyHandler());
    }

    @Override
    protected void onStart() throws Exception {
        // Resets the per-run state so the VM can start again after a failed or forced run.
        isFailed.set(false);
        fromNativeQueue.clear();
        hasTerminated = false;
        isForceStopRequest.set(false);

        // The handler comes first: the program started by super.onStart() may send its first page
        // at once, and the answer to it goes through this handler.
        exitHandlerThread();
        autoResponseHandlerThread = new HandlerThread("vmv1autoresp");
        autoResponseHandlerThread.start();

        autoReponseHandler = new Handler(autoResponseHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    case WHAT_AUTO_RESPONSE:
                        // 以上一条消息头自动应答
                        lastSharedMessageFixedHead[7] = (byte) 0xFF;
                        lastSharedMessageFixedHead[8] = (byte) 0xF9;
                        MyExport.restoreFromData(lastSharedMessageFixedHead);
                        MyExport.shareUnlock();
                        break;
                    case WHAT_COMM_RESPONSE:
                        // This is the clone posted by handleMessage; it is recycled here once
                        // handled.
                        NativeMessage respMessage = (NativeMessage) msg.obj;
                        doHandleMessage(respMessage);
                        respMessage.recycle();
                        break;
                    case WHAT_DO_CONTROL:
                        Bundle bundle = msg.getData();
                        doControl(bundle.getString("name"), bundle.getString("parameter"));
                        break;
                    case WHAT_DO_STOP:
                        // obj holds the isForce flag as a boxed Boolean, set by
                        // stopDiagnosticApplication.
                        boolean isForced = (Boolean) msg.obj;
                        doStopDiagnosticApplication(isForced);
                        // Releases the normal-stop wait in stopDiagnosticApplication.
                        if (doStopCompleted != null)
                            doStopCompleted.set(true);
                        break;
                }
            }
        };
        super.onStart();
    }

    @Override
    public void handleMessage(NativeMessage message) {
        // 模拟模拟解析消息处理消息，存放入收发队列
        if (!useDirectPostMode) {
            doHandleMessage(message);
        } else {
            if (autoReponseHandler != null) {
                // The message is cloned field by field and the clone is queued, so the handler
                // thread works on its own NativeMessage; nothing is queued while the handler is
                // not running.
                NativeMessage clone = NativeMessage.newInstance();
                clone.setBody(message.getBody());
                clone.setCode(message.getCode());
                clone.setSize(message.getSize());
                clone.setType(message.getType());
                clone.setVersion(message.getVersion());
                Message msg = autoReponseHandler.obtainMessage(WHAT_COMM_RESPONSE);
                msg.obj = clone;
                autoReponseHandler.sendMessage(msg);
            }
            // 由于消息引用的原因，本处不必要回收
            // 使用完毕后，自动回收。
        }
    }

    private void doHandleMessage(NativeMessage message) {
        // Only the two legacy types are handled; any other type is ignored.
        switch (message.getType()) {
            case NativeMessage.MESSAGE_TYPE_LEGACY_BASE:
                handleLegacyMessage(message);
                break;
            case NativeMessage.MESSAGE_TYPE_LEGACY_USER:
                handleLegacyUserMessage(message);
                break;
        }
    }

    private void handleLegacyMessage(NativeMessage message) {
        try {
            if (message.getType() == NativeMessage.MESSAGE_TYPE_LEGACY_BASE) {
                byte[] data = message.getBody();
                // A null or empty body skips the restore but still calls shareUnlock; any
                // exception is logged and swallowed.
                if (data != null && data.length > 0) {
                    MyExport.restoreFromData(data);
                }
                MyExport.shareUnlock();
            }
        } catch (Exception e) {
            Log.d(TAG, "handleLegacyMessage failed:" + e.getMessage());
            e.printStackTrace();
        }
    }

    private void handleLegacyUserMessage(NativeMessage message) {
        // TODO:在此对NATIVE的用户消息进行处理
        // 根据ID进行分handler处理
    }

    private String print(byte[] data) {
        // Formats each byte as two uppercase hex digits followed by a space, e.g. {0x0A, (byte)
        // 0xFF} gives "0A FF ".
        StringBuilder dataString = new StringBuilder();
        for(byte b : data)
            dataString.append(String.format(Locale.ENGLISH, "%02X ", b&0xFF));

        return dataString.toString();
    }

    @Override
    public void onNativeMessagePrepared() {
        // Reads the native shared data; a null result means nothing is forwarded and the stored
        // header is kept.
        byte[] respData = MyExport.saveToData();

        isRunning();

        if (respData != null) {
            if (lastSharedMessageFixedHead == null)
                lastSharedMessageFixedHead = new byte[16];

            // Keeps the first 16 bytes for WHAT_AUTO_RESPONSE to replay and for the unlock
            // commands; respData must hold at least 16 bytes or arraycopy throws.
            System.arraycopy(respData, 0, lastSharedMessageFixedHead, 0, 16);

            if (respData[0] == 0x04) {
                switch (respData[10]) {
                    case 0x0E:  // 进度未变化时，发送自动响应消息
                        // Progress is the big-endian 16-bit value in bytes 3 and 4, so it ranges
                        // from 0 to 65535; e.g. 0x01 and 0x2C give 300.
                        int progressValue = 0x0000FFFF & (((respData[3] & 0xFF) << 8) | (respData[4] & 0x000000FF));
                        // The progress matches the previous page, so the page is answered locally
                        // 1 ms later by replaying the stored header and is not forwarded.
                        if (lastProgressValue == progressValue) {
                            Handler handler = autoReponseHandler;
                            if (handler != null) {
                                Message msg = handler.obtainMessage(WHAT_AUTO_RESPONSE);
                                handler.sendMessageDelayed(msg, 1);
                            }
                            return;
                        }
                        lastProgressValue = progressValue;
                        break;
                    default:
                        lastProgressValue = -1;
                        break;
                }
            } else {
                lastProgressValue = -1;
            }

            // 0x0E类型的消息经由队列发送，其余消息直接投递
            if (!useDirectPostMode || respData[0] == 0x0E) {
                NativeMessage respMsg = NativeMessage.newInstance();
                respMsg.setType(NativeMessage.MESSAGE_TYPE_LEGACY_BASE);
                respMsg.setCode(NativeMessage.LEGACY_MESSAGE_CODE_DEFAULT);
                respMsg.setBody(respData);
                respMsg.setSize((short) respData.length);
                fromNativeQueue.enqueue(respMsg);
            } else {
                sendDiagnosticMessageNotificationDirectly(respData);
            }
        }
    }

    @Override
    public void onVCIFirmwareUpgradeProgressChanged(int progress) {
        // Progress is sent as its decimal digits, e.g. 42 becomes the two bytes "42"; direct mode
        // sends it as type 120, code 1.
        byte[] progressBytes = String.valueOf(progress).getBytes();
        if (!useDirectPostMode) {
            NativeMessage vciProgressChangeMessage = NativeMessage.newInstance();
            vciProgressChangeMessage.setType(NativeMessage.MESSAGE_TYPE_LEGACY_BASE);
            vciProgressChangeMessage.setCode(NativeMessage.LEGACY_MESSAGE_CODE_FIRMWARE_PROGRESS);
            vciProgressChangeMessage.setBody(progressBytes);
            vciProgressChangeMessage.setSize((short) progressBytes.length);
            fromNativeQueue.enqueue(vciProgressChangeMessage);
        } else {
            sendDiagnosticMessageNotificationDirectly(1, progressBytes);
        }
    }

    @Override
    public void onZooFirmwareUpgradeProgressChanged(int progress) {
        // Same encoding as the VCI progress; direct mode sends it as type 120, code 2.
        byte[] progressBytes = String.valueOf(progress).getBytes();
        if (!useDirectPostMode) {
            NativeMessage zooProgressChangeMessage = NativeMessage.newInstance();
            zooProgressChangeMessage.setType(NativeMessage.MESSAGE_TYPE_LEGACY_BASE);
            zooProgressChangeMessage.setCode(NativeMessage.LEGACY_MESSAGE_CODE_ZOO_PROGRESS);
            zooProgressChangeMessage.setBody(progressBytes);
            zooProgressChangeMessage.setSize((short) progressBytes.length);
            fromNativeQueue.enqueue(zooProgressChangeMessage);
        } else {
            sendDiagnosticMessageNotificationDirectly(2, progressBytes);
        }
    }

    @Override
    public void onCloseDynamicLibraryCompleted() {
        Log.d(TAG, "onCloseDynamicLibraryCompleted.");
        // 当前运行的动态库已被卸载
        hasTerminated = true;
        // Unregisters and reports the end straight to the remote client, not through
        // fromNativeQueue.
        nativeEnvironment.removeCallback(this);
        sendDiagnosticPackageEndNotificationLow("force stop");
    }

    @Override
    public boolean control(String cmd, String param) {
        // In direct mode the command runs later on the handler thread, so the returned true does
        // not reflect doControl's result; the command is dropped while the handler is not running.
        if (!useDirectPostMode) {
            return doControl(cmd, param);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("name", cmd);
            bundle.putString("parameter", param);
            if (autoReponseHandler != null) {
                Message message = autoReponseHandler.obtainMessage(WHAT_DO_CONTROL);
                message.setData(bundle);
                autoReponseHandler.sendMessage(message);
            }

        }
        return true;
    }

    private boolean doControl(String cmd, String param) {
        // cmd must not be null, since a switch on a null String throws NullPointerException.
        switch (cmd) {
            case "STOP_VDI_SPEED":
                Log.d("DMV", ">>>>>>>>>>>>>>>>>>.shareSwtichCommSpeed CLOSE");
                MyExport.shareSwtichCommSpeed(0);
                break;
            case "INIT_NATIVE_ENV":
                initNativeEnvironment();
                break;
            case "START_LOW_LINK_DATA_LOG":
                MyExport.startLog(param);
                break;
            case "STOP_LOW_LINK_DATA_LOG":
                MyExport.endLog();
                break;
            case "UNLOCK_USED_BY_CDS_ACT":
                // MUST USED BY CDS_ACT
                if(lastSharedMessageFixedHead != null && lastSharedMessageFixedHead.length > 0) {
                    try {
                        // param has the form "sel|index|focus", e.g. "2|0|1" sets selection 2,
                        // index 0 and focus 1 before unlocking. A non-numeric part is printed, and
                        // the setters after it and the unlock are skipped.
                        String[] parts = param.split("\\|");
                        MyExport.shareSetSel(Integer.parseInt(parts[0]));
                        MyExport.shareSetIndex(Integer.parseInt(parts[1]));
                        MyExport.shareSetFocus(Integer.parseInt(parts[2]));
                        MyExport.shareUnlock();
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case "UNLOCK_WITH_SELECTED_KEY":
                if (lastSharedMessageFixedHead != null && lastSharedMessageFixedHead.length > 0) {
                    try {
                        int sel = Integer.parseInt(param);
                        // If the last native data began with 0x19, the environment is
                        // re-registered before the selection is applied.
                        if(lastSharedMessageFixedHead[0] == 0x19)
                            initNativeEnvironment();
                        MyExport.shareSetSel(sel);
                        MyExport.shareResetPtr();
                        MyExport.shareUnlock();
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case "GET_DIAGNOSTIC_PATH": {
                // Returns the path handler's own result instead of true.
                return processCtrl_Get_Diagnostic_Path();
            }
            default:
                // Unknown commands are passed to the base class.
                return super.control(cmd, param);
        }
        return true;
    }

    private boolean processCtrl_Get_Diagnostic_Path() {
        try {
            // The package's selected culture is converted by MiscUtils.reverseCulture before the
            // native path lookup.
            String culture = MiscUtils.reverseCulture(getPackageInfo().getSelectedCulture());
            String diagnosticPath = MyExport.getDiagPath(culture);

            // A null or empty path still produces a message, with an empty body.
            byte[] body = new byte[0];
            if (!TextUtils.isEmpty(diagnosticPath)) {
                try {
                    body = diagnosticPath.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            if (!useDirectPostMode) {
                NativeMessage pathMessage = NativeMessage.newInstance();
                pathMessage.setType(NativeMessage.MESSAGE_TYPE_LEGACY_USER);
                pathMessage.setCode(NativeMessage.LEGACY_MESSAGE_CODE_USER_DIAGNOSTIC_PATH);
                pathMessage.setBody(body);
                pathMessage.setSize((short) body.length);
                fromNativeQueue.enqueue(pathMessage);
            } else {
                // Direct mode uses type 121, code 1 here, rather than the type 120 used for native
                // data.
                sendDiagnosticMessageNotificationDirectly(121, 1, body);
            }
        } catch (Exception ex) {
            // Any failure, including in getPackageInfo or the native lookup, returns false.
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Starts a thread that enqueues ten synthetic legacy base messages, one per second; each is a
     * serialized SharedMessage with fixed header fields set to 1 and a seven-byte body.
     */
    private void testSendNativeMessage() {

        new Thread(new Runnable() {
            @Override
            public void run() {

                for (int i = 0; i < 10; i++) {

                    SharedMessage.Header fixedHeader = new SharedMessage.Header();
                    fixedHeader.setState(1);
                    fixedHeader.setButton(1);
                    fixedHeader.setTotal(1);
                    fixedHeader.setMark(1);
                    fixedHeader.setFlag(1);
                    fixedHeader.setSelectedIndex(1);
                    fixedHeader.setFocusIndex(1);
                    fixedHeader.setItemIndex(1);
                    fixedHeader.setItemCount(1);
                    fixedHeader.setType(1);

                    SharedMessage.MessageHeader mHeader = new SharedMessage.MessageHeader();
                    mHeader.setSize(283);
                    mHeader.setTitle("a b c d e f g 1 2 3 4");
                    mHeader.setFixedHeader(fixedHeader);

                    SharedMessage message = new SharedMessage();
                    message.setBody(new byte[]{1, 2, 3, 4, 5, 6, 7});
                    message.setHeader(mHeader);

                    ByteBuf byteBuf = PooledByteBufAllocator.DEFAULT.buffer(16 * 1024);
                    message.writeBuffer(byteBuf);
                    byte[] bytes = ByteBufUtil.getBytes(byteBuf, byteBuf.readerIndex(), byteBuf.readableBytes());
                    if (bytes != null) {
                        NativeMessage nativeMessage = NativeMessage.newInstance();
                        nativeMessage.setType(NativeMessage.MESSAGE_TYPE_LEGACY_BASE);
                        nativeMessage.setCode(NativeMessage.LEGACY_MESSAGE_CODE_DEFAULT);
                        nativeMessage.setBody(bytes);
                        nativeMessage.setSize((short) bytes.length);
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
        // Marks the run as failed so later stops skip the native side, then queues an end message
        // for the base class reader.
        isFailed.set(true);
        sendDiagnosticPackageEndNotification("native failed");
    }

    /**
     * Builds a SharedMessage whose fixed header type is 14 and whose title is info, serializes it
     * into a pooled buffer and enqueues a copy of its bytes as a legacy base message.
     */
    private void sendDiagnosticPackageEndNotification(String info) {
        SharedMessage finishMessage = new SharedMessage();
        SharedMessage.Header fixedHeader = new SharedMessage.Header();
        fixedHeader.setType(14);
        SharedMessage.MessageHeader header = new SharedMessage.MessageHeader();
        header.setFixedHeader(fixedHeader);
        header.setTitle(info);
        header.setInfo("");
        header.setSize(276);
        finishMessage.setHeader(header);
        finishMessage.setBody(new byte[0]);

        ByteBuf buffer = PooledByteBufAllocator.DEFAULT.buffer(1024);
        finishMessage.writeBuffer(buffer);

        NativeMessage endMessage = NativeMessage.newInstance();
        endMessage.setType(NativeMessage.MESSAGE_TYPE_LEGACY_BASE);
        endMessage.setCode(NativeMessage.LEGACY_MESSAGE_CODE_DEFAULT);

        // getBytes copies the readable bytes, so the buffer can be fully released before the body
        // is queued; releasing by refCnt drops every reference at once.
        byte[] body = ByteBufUtil.getBytes(buffer);
        endMessage.setBody(body);
        endMessage.setSize((short) body.length);

        buffer.release(buffer.refCnt());
        fromNativeQueue.enqueue(endMessage);
    }

    /**
     * Same payload as sendDiagnosticPackageEndNotification, but sent at once to the remote client
     * as type 120, code 0, with the current time; a send failure is only printed.
     */
    private void sendDiagnosticPackageEndNotificationLow(String info) {
        SharedMessage finishMessage = new SharedMessage();
        SharedMessage.Header fixedHeader = new SharedMessage.Header();
        fixedHeader.setType(14);
        SharedMessage.MessageHeader header = new SharedMessage.MessageHeader();
        header.setFixedHeader(fixedHeader);
        header.setTitle(info);
        header.setInfo("");
        header.setSize(276);
        finishMessage.setHeader(header);
        finishMessage.setBody(new byte[0]);

        ByteBuf buffer = PooledByteBufAllocator.DEFAULT.buffer(1024);
        finishMessage.writeBuffer(buffer);

        DummyDAVMNotification notification = DummyDAVMNotification.newInstance();
        notification.setAppId(getPackageInfo().getApplicationId());
        notification.setMessageCode(0);
        notification.setMessageContent(ByteBufUtil.getBytes(buffer));
        notification.setMessageTime(new Date());
        notification.setMessageType(120);

        buffer.release(buffer.refCnt());

        try {
            getRemoteClient().getClient().serviceNotify(notification, "DummyDAVMNotification");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Sends native data as notification type 120, code 0.
     */
    private void sendDiagnosticMessageNotificationDirectly(byte[] copiedOriginalData) {
        sendDiagnosticMessageNotificationDirectly(0, copiedOriginalData);
    }

    /**
     * Type 120 with the given code; the progress callbacks use this.
     */
    private void sendDiagnosticMessageNotificationDirectly(int messageCode, byte[] copiedOriginalData) {
        sendDiagnosticMessageNotificationDirectly(120, messageCode, copiedOriginalData);
    }

    /**
     * Builds a pooled notification with no timestamp and sends it through the remote client. The
     * send exception is caught, so the notification is recycled even when sending fails.
     */
    private void sendDiagnosticMessageNotificationDirectly(int messageType, int messageCode, byte[] copiedOriginalData) {
        DummyDAVMNotification notification = DummyDAVMNotification.newInstance();
        notification.setAppId(getPackageInfo().getApplicationId());
        notification.setMessageType(messageType);
        notification.setMessageCode(messageCode);
        notification.setMessageContent(copiedOriginalData);
        notification.setMessageTime(null);

        try {
            getRemoteClient().getClient().serviceNotify(notification, "DummyDAVMNotification");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // 使用引用引数的，在此回收比较快
        notification.recycle();
    }

}
