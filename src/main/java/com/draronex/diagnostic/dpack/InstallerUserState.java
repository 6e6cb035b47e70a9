/*
 * Carries the state of one install request: a service name, a client id, an invoke id and optional
 * InstallUserData. build copies the three plain values and fills remotePackageInfo only when the
 * Base64 text is non-empty and decodes to non-empty text; otherwise that field stays null.
 * toString and fromString convert the object to and from JSON with fastjson through its getters
 * and setters.
 */
package com.draronex.diagnostic.dpack;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.InstallUserData;

public class InstallerUserState {
    private String serviceName;
    private long clientId;
    private String invokeId;
    private InstallUserData remotePackageInfo;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public long getClientId() {
        return clientId;
    }

    public void setClientId(long clientId) {
        this.clientId = clientId;
    }

    public String getInvokeId() {
        return invokeId;
    }

    public void setInvokeId(String invokeId) {
        this.invokeId = invokeId;
    }

    public InstallUserData getRemotePackageInfo() {
        return remotePackageInfo;
    }

    public void setRemotePackageInfo(InstallUserData remotePackageInfo) {
        this.remotePackageInfo = remotePackageInfo;
    }

    public static InstallerUserState build(String serviceName, long clientId, String invokeId, String userDataB64) {
        InstallerUserState result = new InstallerUserState();

        result.setClientId(clientId);
        result.setServiceName(serviceName);
        result.setInvokeId(invokeId);

        // Both checks guard the parse step: null or empty input, or input that decodes to empty
        // text, gives a state with no package info instead of a call to
        // InstallUserData.fromString.
        if (!TextUtils.isEmpty(userDataB64)) {
            String userData = MiscUtils.stringFromBase64(userDataB64);
            if (!TextUtils.isEmpty(userData)) {
                result.setRemotePackageInfo(InstallUserData.fromString(userData));
            }
        }
        return result;
    }


    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }

    public static InstallerUserState fromString(String str) {
        return JSON.parseObject(str, InstallerUserState.class);
    }
}
