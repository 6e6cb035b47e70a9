/*
 * Drives one diagnostic package at a time through the bound dummy service by sending named calls
 * for run, send, stop and control. run records the package as running, and send and stop only
 * proceed while a package is recorded. clearPackageInfo forgets the package so that another run
 * can start. Every call goes through the base class and fails while the service is not bound.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dummy;

import android.content.Context;
import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMParameter;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

public class DAVMDummyServiceClient extends DummyClientBaseImpl {

    private static final String TAG = "DAVMDummyServiceClient";

    public static final String DEFAULT_NAME = "DAVMDummyServiceClient";

    /**
     * Set by run and cleared only by clearPackageInfo; its application id is stamped onto outgoing
     * parameters.
     */
    private DiagnosticPackageInfo runningPackage;

    public DiagnosticPackageInfo getRunningPackage() {
        return this.runningPackage;
    }

    public DAVMDummyServiceClient(Context context,
                                  IDummyServiceClientNotify serviceClientNotify,
                                  IDummyServiceInterface serviceInterface) {
        super(context, serviceClientNotify, serviceInterface, DEFAULT_NAME);
    }

    public boolean run(DiagnosticPackageInfo packageInfo) {
        return run(packageInfo, "");
    }

    public boolean run(DiagnosticPackageInfo packageInfo, String uniqueId) {
        if (packageInfo == null) {
            return false;
        }
        if (runningPackage != null) {
            return false;
        }
        // Recorded before the call is made, so it stays set even when the call returns false.
        runningPackage = packageInfo;
        return call("draronex.davm.run", packageInfo, uniqueId);
    }

    public boolean send(DAVMParameter parameter) {
        return send(parameter, "");
    }

    public boolean send(DAVMParameter parameter, String uniqueId) {
        if (parameter == null) {
            return false;
        }
        if (runningPackage == null) {
            return false;
        }
        // Overwrites any app id on the parameter with the running package's id, and clears the
        // parameter's message time.
        parameter.setAppId(runningPackage.getApplicationId());
        parameter.setMessageTime(null);
        return call("draronex.davm.send", parameter, uniqueId);
    }

    public boolean stop(boolean byUser) {
        return stop(byUser, "");
    }

    public boolean stop(boolean byUser, String uniqueId) {
        if (runningPackage == null) {
            return false;
        }
        // Sent as "<appId>,<1 or 0>", e.g. "app42,1" when the user stopped it; the running package
        // stays recorded afterwards.
        return call("draronex.davm.stop", runningPackage.getApplicationId() + "," + (byUser ? 1 : 0), uniqueId);
    }

    public boolean control(String ctrlName, String value) {
        if (TextUtils.isEmpty(ctrlName)) {
            return false;
        }
        // A null or empty value is sent as empty, e.g. "mode," for ctrlName "mode".
        return call("draronex.davm.ctrl", ctrlName + "," + (TextUtils.isEmpty(value) ? "" : value), "");
    }

    public void clearPackageInfo() {
        runningPackage = null;
    }

}
