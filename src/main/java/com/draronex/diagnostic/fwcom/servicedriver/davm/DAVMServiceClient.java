/*
 * Drives the DAVM service for one diagnostic package at a time on top of ClientBaseImpl, turning
 * each operation into a call with an API name, a text parameter and an invoke id. runningPackage
 * is the shared state: run sets it, send and stop require it, and only clearPackageInfo resets it,
 * so stop alone does not allow a second run. Notifications coming back are decoded by the
 * converter from ";@;" delimited text.
 */
package com.draronex.diagnostic.fwcom.servicedriver.davm;

import android.content.Context;
import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.servicedriver.ClientBaseImpl;
import com.draronex.diagnostic.fwcom.servicedriver.IServiceClientNotify;
import com.draronex.diagnostic.fwcom.servicedriver.IServiceInvokeNotificationConverter;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import java.util.Date;

public class DAVMServiceClient
        extends ClientBaseImpl<DAVMParameter, DAVMNotification>
        implements IDAVMServiceDriver<DAVMNotification> {

    private static final String TAG = "DAVMServiceClient";

    public static final String DEFAULT_NAME = "DAVMServiceClient";
    public static final String SERVICE_ACTION = "draronex.service.action.DAVM";

    public static final String SERVICE_API_RUN = "draronex.davm.run", SERVICE_API_STOP = "draronex.davm.stop", SERVICE_API_SEND = "draronex.davm.send", SERVICE_API_CTRL = "draronex.davm.ctrl";

    public static final String CTRL_START_LOW_LINK_DATA_LOG = "START_LOW_LINK_DATA_LOG",
            CTRL_STOP_LOW_LINK_DATA_LOG = "STOP_LOW_LINK_DATA_LOG",
            CTRL_UNLOCK_WITH_SELECTED_KEY = "UNLOCK_WITH_SELECTED_KEY", CTRL_UNLOCK_USED_BY_CDS_ACT = "UNLOCK_USED_BY_CDS_ACT",
            CTRL_STOP_VDI_SPEED = "STOP_VDI_SPEED", CTRL_GET_DIAGNOSTIC_PATH = "GET_DIAGNOSTIC_PATH";

    /**
     * Incoming text is parsed with fromCustomizedString because DAVMNotification.toJson produces
     * delimited text, not JSON.
     */
    private static final IServiceInvokeNotificationConverter<DAVMNotification> converter = new IServiceInvokeNotificationConverter<DAVMNotification>() {

        @Override
        public DAVMNotification convertFromJSON(String json) {
            return DAVMNotification.fromCustomizedString(json);
        }
    };

    public DAVMServiceClient(Context context, IServiceClientNotify serviceClientNotify) {
        super(context, SERVICE_ACTION, serviceClientNotify, converter);
        setName(DEFAULT_NAME);
    }

    private DiagnosticPackageInfo runningPackage;

    @Override
    public DiagnosticPackageInfo getRunningPackage() {
        return runningPackage;
    }

    @Override
    public boolean run(DiagnosticPackageInfo packageInfo) {
        // Overloads without an id pass an empty invokeId.
        return run(packageInfo, "");
    }

    @Override
    public boolean run(DiagnosticPackageInfo packageInfo, String invokeId) {
        if (null == packageInfo) {
            return false;
        }

        // A second run is refused while a package is recorded, and the package is recorded before
        // the call is made.
        if (null != this.runningPackage) {
            return false;
        }
        this.runningPackage = packageInfo;
        return call(SERVICE_API_RUN, packageInfo.toJSON(), invokeId);
    }

    public void clearPackageInfo() {
        this.runningPackage = null;
    }

    @Override
    public boolean send(DAVMParameter p) {
        return send(p, "");
    }

    @Override
    public boolean send(String p) {
        return send(p, "");
    }

    @Override
    public boolean send(DAVMParameter p, String invokeId) {
        if (null == p) {
            return false;
        }

        if (null == this.runningPackage) {
            return false;
        }
        // The caller's appId and time are overwritten with the running package's id and the
        // current time, so the sent line always names that package.
        p.setAppId(this.runningPackage.getApplicationId());
        p.setMessageTime(new Date());
        return call(SERVICE_API_SEND, p.toString(), invokeId);
    }

    @Override
    public boolean send(String p, String invokeId) {
        if (TextUtils.isEmpty(p)) {
            return false;
        }
        if (null == this.runningPackage) {
            return false;
        }
        // The raw string is sent unchanged, without the appId and time stamping done for
        // DAVMParameter.
        return call(SERVICE_API_SEND, p, invokeId);
    }

    @Override
    public boolean stop(boolean notifyServer) {
        return stop(notifyServer, "");
    }

    @Override
    public boolean stop(boolean notifyServer, String invokeId) {
        if (null == this.runningPackage) {
            return false;
        }

        StringBuilder parameter = new StringBuilder();
        // For example, application id pkg with notifyServer true gives pkg,1. runningPackage stays
        // set after this call.
        parameter.append(runningPackage.getApplicationId()).append(",").append(notifyServer ? 1 : 0);

        return call(SERVICE_API_STOP, parameter.toString(), invokeId);
    }

    @Override
    public boolean control(String ctrlName, String parameter) {
        if (TextUtils.isEmpty(ctrlName)) {
            return false;
        }

        StringBuilder sb = new StringBuilder();
        // The comma is always written, so a control with no parameter, such as STOP_VDI_SPEED, is
        // sent as "STOP_VDI_SPEED,". The invokeId is always empty here.
        sb.append(ctrlName).append(",");
        sb.append(TextUtils.isEmpty(parameter) ? "" : parameter);

        return call(SERVICE_API_CTRL, sb.toString(), "");
    }
}
