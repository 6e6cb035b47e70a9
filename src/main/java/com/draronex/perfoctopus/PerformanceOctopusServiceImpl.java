/*
 * Implements the service side of a single call. Each registered client has this object stored as
 * its user state. doInvoke routes the collect method name to collect, which reports whether the
 * JSON parameter parses into a valid DownloadParameter. Any other method name gives false.
 */
package com.draronex.perfoctopus;

import android.util.Log;

import com.draronex.diagnostic.fwcom.ClientContainer;
import com.draronex.diagnostic.fwcom.ClientInfo;
import com.draronex.diagnostic.fwcom.ServiceImplBase;
import com.draronex.diagnostic.fwcom.ServiceInvokeNotificationQueueManager;
import com.draronex.diagnostic.fwcom.ServiceInvokeNotificationSchedulerManager;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;

public class PerformanceOctopusServiceImpl extends ServiceImplBase {

    private static final String TAG = "PerfOctServiceImpl";

    /**
     * Method name a client passes to doInvoke to reach collect.
     */
    public static final String SERVICE_API_COLLECT = "draronex.perfoctopus.collect";



    public PerformanceOctopusServiceImpl(ClientContainer clientContainer,
                                         ServiceInvokeNotificationQueueManager notificationQueueManager,
                                         ServiceInvokeNotificationSchedulerManager notificationSchedulerManager) {
        super(clientContainer, notificationQueueManager, notificationSchedulerManager);
    }

    @Override
    protected void onRegistered(ClientInfo clientInfo) {
        // Stores this implementation on the client; onUnregister clears it back to null.
        clientInfo.setUserState(this);
    }

    @Override
    protected void onUnregister(ClientInfo clientInfo) {
        clientInfo.setUserState(null);
    }

    @Override
    protected boolean doInvoke(ClientInfo clientInfo, String methodName, String methodParam, String callId) {
        Log.i(TAG, "client " + clientInfo.getId() + " doInvoke " + methodName + " with " + methodParam);

        // A null methodName makes this string switch throw NullPointerException before any case is
        // tried.
        switch (methodName) {
            case SERVICE_API_COLLECT: {
                return collect(clientInfo.getId(), methodParam);
            }
        }

        return false;
    }

    /**
     * Returns true only when the parameter parses as a DownloadParameter and reports itself valid.
     * A parse exception is logged and gives false.
     */
    private boolean collect(long clientId, String methodParam) {
        try {
            boolean valid = false;
            // If parsing returns null, the isValid call throws and the catch below turns that into
            // false.
            DownloadParameter param = DownloadParameter.parseFromJson(methodParam);
            if (!param.isValid()) {
                return false;
            }

            valid = true;

            return valid;
        } catch (Exception e) {
            Log.e(TAG, "client " + clientId + " collect failed to parse parameter", e);

        }

        return false;
    }

}
