/*
 * Runs a VIN scan inside a dummy diagnostic VM. onStart resets state, arms a 90-second timeout on
 * its own HandlerThread and starts the VinScanManager, which reports back through onVinScanBegin
 * and onVinScanEnd. Each callback becomes a DummyDAVMNotification of type 121, with code 2 for
 * begin and 3 for end carrying the VIN as UTF-8 bytes, sent through the remote client. retryTimes
 * is shared by onVinScanEnd and the timeout handler. isFailed makes every stop request after a
 * forced stop return early.
 */
package com.draronex.diagnostic.davm.v1.dummy;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.peldatix.vinscan.IVinScanNotify;
import com.peldatix.vinscan.VinScanManager;
import com.draronex.diagnostic.davm.NativeMessage;
import com.draronex.diagnostic.davm.handle.DummyRemoteNotifyHandler;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import io.netty.util.concurrent.EventExecutorGroup;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class DummyVMVinScaner extends DummyVM<NativeMessage> implements IVinScanNotify {

    private static final String TAG = "DummyVMVinScaner";

    /**
     * Set only by a forced stop and cleared again in onStart, so one forced stop makes later stop
     * requests in the same run do nothing.
     */
    private AtomicBoolean isFailed;
    private VinScanManager vinScanManager;
    private String logFile;

    public void setLogFile(String logFile) {
        this.logFile = logFile;
    }

    /**
     * Built lazily by startTimer and set back to null by stopTimer, so each run after a stop
     * creates a fresh thread and handler.
     */
    Handler timeoutHandler;
    HandlerThread handlerThread;

    // Stops the scan if no result arrives within 90 seconds.
    private void startTimer() {
        if (this.timeoutHandler == null) {
            handlerThread = new HandlerThread("vintimer");
            handlerThread.start();
            this.timeoutHandler = new Handler(handlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    Log.d(TAG, "vin scan timeout,vm will stop.");
                    // Zeroing retryTimes makes any later end callback take the reporting branch in
                    // onVinScanEnd instead of restarting the scan.
                    retryTimes = 0;
                    if (vinScanManager != null) {
                        vinScanManager.stopLow();
                    }
                }
            };
        }
        // handleMessage ignores the message code, so any delivered message counts as a timeout; 90
        // * 1000 gives a 90000 ms delay.
        this.timeoutHandler.sendEmptyMessageDelayed(1987, 90 * 1000);
    }

    private synchronized void stopTimer() {

        if (this.timeoutHandler == null) {
            return;
        }

        // Quitting the looper discards the pending delayed message, which cancels the timeout
        // along with the thread.
        handlerThread.quit();
        this.timeoutHandler = null;
        Log.d(TAG, "vin scan timer thread stopped.");
    }

    public DummyVMVinScaner(Context context, long remoteClientId, DiagnosticPackageInfo pkg, EventExecutorGroup executors, String[] arg) {
        super(context, pkg, executors, arg);
        this.setClientId(remoteClientId);
        this.isFailed = new AtomicBoolean(false);
        this.vinScanManager = new VinScanManager(context, pkg.getSelectedCulture(), this);
    }

    @Override
    protected void stopDiagnosticApplication(boolean isForced) {

        // After a forced stop has run, every further call returns here, including the log line
        // below.
        if (isFailed.get()) {
            return;
        }

        if (vinScanManager != null) {
            // A normal stop only asks the manager to stop. A forced stop first sets isFailed, then
            // stops the VM, then calls stopLow.
            if (!isForced) {
                vinScanManager.stop();
            } else {
                isFailed.set(true);
                stop();
                vinScanManager.stopLow();
            }
        }

        Log.i(TAG, "DummyVM(VinScaner) stopping " + (isForced ? "forced" : "normal"));
    }

    @Override
    public void buildPipeline(DummyMessageHandlerPipeline<NativeMessage> pipeline) {
        pipeline.addHandler(new DummyRemoteNotifyHandler());
    }

    @Override
    public void handleMessage(NativeMessage msg) {

    }

    @Override
    protected void onStart() throws Exception {


        retryTimes = 0;

        this.isFailed.set(false);
        super.onStart();

        this.startTimer();

        this.vinScanManager.setLogPath(logFile);

        this.vinScanManager.start("");
    }

    @Override
    public boolean control(String cmd, String parameters) {

        Log.d(TAG, cmd + " " + parameters);
        return super.control(cmd, parameters);
    }

    @Override
    public void onVinScanBegin() {

        notifyBegin();
    }

    int retryTimes;

    @Override
    public void onVinScanEnd(String vin) {

        if (isRunning()) {

            // Example: "ABCDEFGH123456789" has 17 characters and is reported at once. "ABC" with
            // retryTimes 2 drops it to 1 and restarts the scan. An empty VIN with retryTimes 0 is
            // reported as it stands.
            if ((!TextUtils.isEmpty(vin) && (vin.length() == 17)) || retryTimes <= 0) {
                Log.d(TAG, "vin scaned out(or retry out):" + vin);
                stopTimer();
                notifyEnd(vin);
                return;
            }

            Log.d(TAG, "vin scan failed,try again...");
            retryTimes--;

            // The VM may have stopped since the first check, so the scan restarts only while it
            // still runs; otherwise the partial result is reported.
            if (isRunning()) {
                this.vinScanManager.start("");
            } else {
                Log.d(TAG, "vin scaned end when wanna try again:" + vin);
                stopTimer();
                notifyEnd(vin);
            }

        } else {
            Log.d(TAG, "vin scaned end when vm has stopped:" + vin);
            stopTimer();
            notifyEnd(vin);
        }
    }

    private boolean notifyBegin() {
        try {
            // notifyLow catches its own send failures, so true here only means no exception
            // escaped from building the notification.
            notifyLow(null, 2);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    private boolean notifyEnd(String vin) {
        try {
            notifyLow(vin, 3);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }


    private void notifyLow(String vin, int messageCode) {

        // A null or empty VIN keeps this zero-length array, which later makes the message content
        // null instead of an empty payload.
        byte[] vinBytes = new byte[0];
        if (!TextUtils.isEmpty(vin)) {
            try {
                vinBytes = vin.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        DummyDAVMNotification notification = DummyDAVMNotification.newInstance();

        notification.setAppId(this.getPackageInfo().getApplicationId());
        notification.setMessageTime(new Date());
        notification.setMessageType(121);
        notification.setMessageCode(messageCode);
        if (vinBytes.length > 0) {
            notification.setMessageContent(vinBytes);
        } else {
            notification.setMessageContent(null);
        }

        try {
            // The class's simple name is passed with the notification, and any failure to send is
            // printed and dropped rather than rethrown.
            this.getRemoteClient().getClient().serviceNotify(
                    notification,
                    DummyDAVMNotification.class.getSimpleName());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
