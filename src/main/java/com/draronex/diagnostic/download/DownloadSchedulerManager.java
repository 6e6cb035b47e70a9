/*
 * Builds each client's DownloadScheduler on demand from that client's queue; since the scheduler
 * starts polling in its constructor, the first fetch for a client begins scheduling.
 */
package com.draronex.diagnostic.download;

import android.content.Context;

import com.draronex.diagnostic.fwcom.ClientResourceManager;

public class DownloadSchedulerManager extends ClientResourceManager<DownloadScheduler> {

    private DownloadQueueManager queueManager;
    private Context context;
    public DownloadSchedulerManager(Context context, DownloadQueueManager queueManager){
        this.queueManager = queueManager;
        this.context = context;
    }
    @Override
    protected DownloadScheduler newResource(long clientId) {
        return new DownloadScheduler(context, queueManager.fetch(clientId),clientId);
    }

}
