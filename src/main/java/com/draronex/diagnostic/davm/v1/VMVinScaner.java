/*
 * Runs a VIN scan through a VinScanManager and reports its begin and end to the remote client. The
 * constructor binds the VM to a ClientResourceQueue whose reader goes to the base VM, and
 * buildPipeline adds a RemoteNotifyHandler. When the scan manager calls back, a NativeMessage is
 * enqueued on that queue; for the end event with the VM not running, a DAVMNotification carrying
 * the VIN is sent straight to the remote client with serviceNotify. onStart clears the queue and
 * resets the failure flag before the base start, then starts the scan.
 */
package com.draronex.diagnostic.davm.v1;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.peldatix.vinscan.IVinScanNotify;
import com.peldatix.vinscan.VinScanManager;
import com.draronex.diagnostic.davm.MessageHandlerPipeline;
import com.draronex.diagnostic.davm.NativeMessage;
import com.draronex.diagnostic.davm.VM;
import com.draronex.diagnostic.davm.handle.RemoteNotifyHandler;
import com.draronex.diagnostic.fwcom.ClientResourceQueue;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import io.netty.util.concurrent.EventExecutorGroup;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class VMVinScaner extends VM<NativeMessage> implements IVinScanNotify {
    private final static String TAG = "";

    private ClientResourceQueue<NativeMessage> fromNativeQueue;
    private VinScanManager vinScanManager;
    private AtomicBoolean isFailed;

    public VMVinScaner(Context context, long remoteClientId, DiagnosticPackageInfo packageInfo, EventExecutorGroup viewsExecutors, String[] args) {
        super(context,packageInfo, viewsExecutors, args);
        setClientId(remoteClientId);
        isFailed = new AtomicBoolean(false);

        fromNativeQueue = new ClientResourceQueue<>(remoteClientId);
        setReader(fromNativeQueue.getReader());
        // The scan manager gets the package's selected culture and this object as its notify
        // target.
        vinScanManager = new VinScanManager(context, packageInfo.getSelectedCulture(), this);
    }

    @Override
    protected void stopDiagnosticApplication(boolean isForced) {
        // While the failure flag is set, stopping returns here and does not stop the scan manager.
        if (isFailed.get()) {
            return;
        }


        vinScanManager.stop();

        Log.i(TAG, "VM(VinScaner) stopping " + (isForced ? "forced" : "normal"));
    }

    @Override
    public void buildPipeline(MessageHandlerPipeline<NativeMessage> pipeline) {
        pipeline.addHandler(new RemoteNotifyHandler());
    }

    @Override
    protected void onStart() throws Exception {
        isFailed.set(false);
        // Cleared before super.onStart so messages queued during an earlier run are not read in
        // the new one.
        fromNativeQueue.clear();
        super.onStart();

        vinScanManager.start("");

    }

    @Override
    public boolean control(String name, String param) {
        Log.d(TAG, "" + name + " " + param);
        return super.control(name, param);
    }


    @Override
    public void onVinScanBegin() {

        // The begin event is always queued, whatever the VM state, unlike the end event below.
        notifyBegin();
    }

    @Override
    public void onVinScanEnd(String vin) {

        // Chooses by VM state: queue the end message while running, otherwise notify the remote
        // client directly.
        if(isRunning()){
            notifyEnd(vin);
        }
        else{
            notifyEndLow(vin);
        }
    }

    private boolean notifyBegin() {
        try {
            NativeMessage message = NativeMessage.newInstance();
            message.setType(NativeMessage.MESSAGE_TYPE_LEGACY_USER);
            message.setCode(NativeMessage.LEGACY_MESSAGE_CODE_USER_VIN_SCAN_BEGIN);
            message.setBody(new byte[0]);
            message.setSize(Short.valueOf((short) 0));
            fromNativeQueue.enqueue(message);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Builds a JSON text holding vin and, under VINLogPath, scanLog; each put has its own try so a
     * failure on the first still lets the second run, and a null scanLog leaves no VINLogPath
     * entry.
     */
    private String getVINScaner(String vin, String scanLog) {
        JSONObject resultsJson = new JSONObject();
        try {
            resultsJson.put("", vin);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            resultsJson.put("VINLogPath", scanLog);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultsJson.toString();

    }

    private boolean notifyEnd(String vin) {
        try {
            NativeMessage message = NativeMessage.newInstance();
            message.setType(NativeMessage.MESSAGE_TYPE_LEGACY_USER);
            message.setCode(NativeMessage.LEGACY_MESSAGE_CODE_USER_VIN_SCAN_END);
            byte[] bytes = new byte[0];
            // A null or empty VIN leaves the body empty with size 0; otherwise the body is its
            // UTF-8 bytes, e.g. a 17-character ASCII VIN gives 17 bytes and size 17.
            if(!TextUtils.isEmpty(vin)){
                try {
                    bytes = vin.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            message.setBody(bytes);
            // Size is cast to short, so it matches the body length only up to 32767 bytes.
            message.setSize(Short.valueOf((short) bytes.length));
            fromNativeQueue.enqueue(message);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    // used when the VM is not running: notifies the remote client directly
    private void notifyEndLow(String vin) {

        NativeMessage message = NativeMessage.newInstance();
        message.setType(NativeMessage.MESSAGE_TYPE_LEGACY_USER);
        message.setCode(NativeMessage.LEGACY_MESSAGE_CODE_USER_VIN_SCAN_END);
        byte[] bytes = new byte[0];
        // Same body rule as notifyEnd: empty for a null or empty VIN, UTF-8 bytes otherwise.
        if(!TextUtils.isEmpty(vin)){
            try {
                bytes = vin.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        message.setBody(bytes);
        message.setSize(Short.valueOf((short) bytes.length));
        DAVMNotification notification = DAVMNotification.newInstance();
        notification.setAppId(getPackageInfo().getApplicationId());
        notification.setMessageTime(new Date());
        notification.setMessageType(message.getType());
        notification.setMessageCode(message.getCode());
        // With an empty VIN the size is 0 and the notification carries null content instead of an
        // empty Base64 string.
        if (message.getSize() > 0) {
            notification.setMessageContent(Base64.encodeToString(message.getBody(), 0, message.getSize(), Base64.DEFAULT));
        } else {
            notification.setMessageContent(null);
        }

        try {
            // A RemoteException here is only printed; the notification and message are recycled
            // either way.
            getRemoteClient().getClient().serviceNotify(notification.toJson());
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        notification.recycle();
        message.recycle();
    }
}
