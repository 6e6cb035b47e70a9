/*
 * Uploads one VIN record per call on a new background HandlerThread. upload() checks the input and
 * sets isBusy, and startProcess() starts the thread and posts message 0. WorkHandler then uploads
 * the optional picture file, puts the returned value or null into vinpic, and reports the VIN to
 * the cloud auth service. The outcome goes into a VINUploaderState and is passed to the listener
 * on the worker thread. stopProcess() then clears isBusy and quits the thread.
 */
package com.draronex.appcore.localvin;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.BooleanServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.ReportVINServiceParameter;
import com.draronex.dcloud.models.StateResult;
import com.draronex.diagnostic.fwcom.net.HttpHelper;
import com.draronex.settings.ApplicationEnvironmentBuilder;

import java.io.Serializable;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class VINUploader {
    private ApplicationEnvironmentBuilder environmentBuilder;
    private Handler workHandler;
    private HandlerThread workThread;
    private IVINUploaderListener listener;
    private AtomicBoolean isBusy;
    private String sessionId;
    private boolean test;

    public VINUploader(ApplicationEnvironmentBuilder environmentBuilder, String sessionId, IVINUploaderListener listener) {
        this.environmentBuilder = environmentBuilder;
        // test is fixed here from the environment's debug flag, and its setter is private, so it
        // does not change after construction.
        this.setTest(environmentBuilder.getEnvironment().isDebug());
        this.sessionId = sessionId;
        this.isBusy = new AtomicBoolean(false);
        this.listener = listener;
    }

    private NetPadCloudAuthService getAuthService() {
        // A new service is built on each call, so the URI and debug flag come from the environment
        // settings as they are at that moment.
        NetPadCloudAuthService service = new NetPadCloudAuthService(environmentBuilder.getEnvironment().getSettings().getModelProfile().getCloudPadServiceUri());
        service.setTest(environmentBuilder.getEnvironment().isDebug());
        return service;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public void setSessionId(String value) {
        this.sessionId = value;
    }

    public boolean isTest() {
        return test;
    }

    private void setTest(boolean test) {
        this.test = test;
    }

    /**
     * Returns true only when the work was handed to the worker thread, and the result arrives
     * later through the listener. When busy, when vinInfo is null, or when vin or carmodel is
     * empty, it returns false and no callback follows.
     */
    public boolean upload(ReportVINServiceParameter vinInfo) {
        if (this.isBusy.get()) return false;
        if (vinInfo == null) return false;
        if (TextUtils.isEmpty(vinInfo.vin) || TextUtils.isEmpty(vinInfo.carmodel)) return false;
        try {
            this.isBusy.set(true);
            startProcess(vinInfo);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Clearing the flag on a failed start keeps every later call from being refused.
            this.isBusy.set(false);
            return false;
        }
        return true;
    }

    private void startProcess(ReportVINServiceParameter vinInfo) {
        // Each upload gets its own thread, which stopProcess() quits after the single message is
        // handled.
        workThread = new HandlerThread("VINUploader$1");
        workThread.start();
        // The session id is copied into the handler here, so a later setSessionId() does not
        // affect an upload already running.
        workHandler = new WorkHandler(workThread.getLooper(), this.sessionId);
        Message msg = workHandler.obtainMessage(0);
        msg.obj = vinInfo;
        workHandler.sendMessage(msg);
    }

    private void stopProcess() {
        this.isBusy.set(false);
        if (this.workThread != null) {
            this.workThread.quit();
        }
    }

    private void postStateChanged(VINUploaderState state) {
        if (this.listener != null) {
            this.listener.onVINUploaderStateChanged(state);
        }
    }

    public interface IVINUploaderListener {
        void onVINUploaderStateChanged(VINUploaderState state);
    }

    class WorkHandler extends Handler {
        private String sessionId;

        public WorkHandler(Looper looper, String sessionId) {
            super(looper);
            this.sessionId = sessionId;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    ReportVINServiceParameter vinInfo = (ReportVINServiceParameter)msg.obj;
                    HashMap<String, String> httpParameters = new HashMap<>();
                    // The session id is sent as the "token" field of the picture upload.
                    httpParameters.put("token",sessionId);
                    VINUploaderState state = new VINUploaderState();
                    state.vinInfo = vinInfo;
                    state.errorCode = 0;
                    state.errorText = "";

                    StateResult<String> rs = null;
                    try {
                        if (!TextUtils.isEmpty(vinInfo.vinpic)) {
                            String body = HttpHelper.uploadFile(vinInfo.vinpic,getUploadFileServiceUrl(),httpParameters,null);
                            httpParameters.clear();
                            if (!TextUtils.isEmpty(body)) {
                                rs = JSON.parseObject(body, new TypeReference<StateResult<String>>() {
                                });
                                // The upload counts as failed unless the parsed reply has code 0
                                // and non-empty data. Error 20005 is recorded, but the VIN report
                                // still runs.
                                if (rs == null || rs.code != 0 || TextUtils.isEmpty(rs.data)) {
                                    state.errorCode = 20005;
                                    state.errorText = (rs == null) ? "" : rs.msg;
                                }
                            } else {
                                state.errorCode = 20005;
                                state.errorText = "";
                            }
                        }
                        // A successful upload's data replaces the local picture path. With no
                        // picture or a failed upload, the report is sent with vinpic null.
                        if (rs != null && !TextUtils.isEmpty(rs.data)) {
                            vinInfo.vinpic = rs.data;
                        } else {
                            vinInfo.vinpic = null;
                        }

                        OperatingResult<BooleanServiceResult> result = getAuthService().reportVIN(vinInfo);
                        // A rejected report sets 20002 and overwrites any earlier 20005. For
                        // example, if both the picture upload and the report fail, the listener
                        // sees 20002 with the report's Message.
                        if (result == null  || result.ErrorCode != 0 || result.Result == null || !result.Result.IsOK) {
                            state.errorCode = 20002;
                            state.errorText = (result == null) ? "" : result.Message;
                        }
                    } catch (HttpHelper.HttpException ex) {
                        ex.printStackTrace();
                        state.errorCode = 20005;
                        state.errorText = ex.getMessage();
                    } catch (RuntimeException ex) {
                        ex.printStackTrace();
                        state.errorCode = 20005;
                        state.errorText = ex.getMessage();
                    }

                    // The listener runs on the worker thread before isBusy is cleared, so an
                    // upload() call made inside the callback returns false.
                    postStateChanged(state);
                    stopProcess();

                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * Pictures go to the model profile's ECU database URI, which is not the service URI used for
     * the VIN report.
     */
    private String getUploadFileServiceUrl() {
        return environmentBuilder.getEnvironment().getSettings().getModelProfile().getCloudEcuDataBaseUri();
    }

    /**
     * An errorCode of 0 with empty text means success. 20005 marks a picture upload failure or an
     * exception, and 20002 marks a rejected report.
     */
    public class VINUploaderState implements Serializable {
        public int errorCode;
        public String errorText;
        public ReportVINServiceParameter vinInfo;

    }
}
