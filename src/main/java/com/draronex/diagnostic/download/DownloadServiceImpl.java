/*
 * Serves the three download API calls for registered clients. Registration creates the client's
 * queue and scheduler, and the scheduler starts polling at once; unregistering cancels everything,
 * stops the scheduler, then clears and removes both. A download call only parses and enqueues the
 * request, and the scheduler picks it up on a later pass. A cancel call removes a request still
 * queued and cancels one already running.
 */
package com.draronex.diagnostic.download;

import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.ClientContainer;
import com.draronex.diagnostic.fwcom.ClientInfo;
import com.draronex.diagnostic.fwcom.ServiceImplBase;
import com.draronex.diagnostic.fwcom.ServiceInvokeNotificationQueueManager;
import com.draronex.diagnostic.fwcom.ServiceInvokeNotificationSchedulerManager;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;

import io.netty.util.internal.StringUtil;

public class DownloadServiceImpl extends ServiceImplBase {

    public static final String SERVICE_API_DOWNLOAD = "draronex.download.download";
    public static final String SERVICE_API_CANCEL = "draronex.download.cancel";
    public static final String SERVICE_API_CANCELALL = "draronex.download.cancelall";
    
    private static final String TAG = "DownloadServiceImpl";

    private DownloadQueueManager paramQueueManager;
    private DownloadSchedulerManager schedulerManager;

    public DownloadServiceImpl(ClientContainer clientContainer, DownloadQueueManager downloadQueueManager, DownloadSchedulerManager schedulerManager, ServiceInvokeNotificationQueueManager notificationQueueManager, ServiceInvokeNotificationSchedulerManager notificationSchedulerManager) {
        super(clientContainer, notificationQueueManager, notificationSchedulerManager);
        this.paramQueueManager = downloadQueueManager;
        this.schedulerManager = schedulerManager;
    }

    @Override
    protected void onRegistered(ClientInfo client) {
        // The client's user state is set to this implementation.
        client.setUserState(this);
        this.paramQueueManager.fetch(client.getId());
        // 获取时创建调度器，调度器创建后即开始调度
        this.schedulerManager.fetch(client.getId());
    }

    @Override
    protected void onUnregister(ClientInfo client) {
        try {
            // Exceptions are swallowed so the scheduler stop and the removals below still run.
            cancelAll(client.getId());
        }catch (Exception e){}

        DownloadScheduler s = this.schedulerManager.fetch(client.getId());
        // Stopped before removal; its onStop also shuts down the worker pool.
        s.stop();

        this.paramQueueManager.fetch(client.getId()).clear();
        this.schedulerManager.remove(client.getId());
        this.paramQueueManager.remove(client.getId());
    }

    @Override
    protected boolean doInvoke(ClientInfo client, String serviceName, String paramString, String remoteServiceId) {
        // Unknown service names return false; cancel and cancel-all always report true.
        switch (serviceName) {
            case SERVICE_API_DOWNLOAD:
                return download(client.getId(),paramString);
            case SERVICE_API_CANCEL:
                cancel(client.getId(),paramString);
                return true;
            case SERVICE_API_CANCELALL:
                cancelAll(client.getId());
                return true;
        }
        return false;
    }

    private boolean download(long clientId, String args){
        try {
            // Any parse failure or exception returns false, and nothing is enqueued.
            DownloadParameter param = DownloadParameter.parseFromJson(args);
            if (!param.isValid()) {
                return false;
            }

            // Requests without a service name are tagged with the download API name.
            if (TextUtils.isEmpty(param.getServiceName())) {
                param.setServiceName(SERVICE_API_DOWNLOAD);
            }
            this.paramQueueManager.fetch(clientId).enqueue(param);
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    private void cancel(long clientId, String filename){
        // A null or empty filename is ignored.
        if (StringUtil.isNullOrEmpty(filename)){
            return;
        }
        // The queued copy is removed first, so the scheduler cannot start it after the running
        // task is canceled.
        this.paramQueueManager.fetch(clientId).remove(filename);
        this.schedulerManager.fetch(clientId).cancel(filename);
    }

    private void cancelAll(long clientId) {
        // Clearing the queue first keeps the scheduling pass that cancelAll posts from starting
        // requests that were still waiting.
        this.paramQueueManager.fetch(clientId).clear();
        this.schedulerManager.fetch(clientId).cancelAll();
    }


}
