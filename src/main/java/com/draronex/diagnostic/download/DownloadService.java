/*
 * Android service that hosts the download API on the AIDLService base. It builds the queue and
 * scheduler managers at construction, and in onCreate wraps them with the base's client container
 * and notification managers into one DownloadServiceImpl.
 */
package com.draronex.diagnostic.download;

import android.content.Context;

import com.draronex.diagnostic.fwcom.AIDLService;

public class DownloadService extends AIDLService {

    /**
     * Field initializers run before the constructor body, so the scheduler manager receives this
     * service as its Context.
     */
    private Context context = this;
    private DownloadQueueManager            downloadQueueManager        = null;
    private DownloadSchedulerManager         downloadSchedulerManager    = null;
    private DownloadServiceImpl             serviceImpl;

    public DownloadService() {
        super();
        this.downloadQueueManager       = new DownloadQueueManager(getClientContainer());
        this.downloadSchedulerManager   = new DownloadSchedulerManager(this.context, this.downloadQueueManager);

        setKillServiceProcessAfterUnbind( true );
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Guarded so a repeated onCreate does not replace the implementation already set on the
        // base.
        if (serviceImpl == null){
            serviceImpl = new DownloadServiceImpl(getClientContainer(),//客户端管理器
                    this.downloadQueueManager,
                    this.downloadSchedulerManager,
                    getNotificationQueueManager(),
                    getNotificationSchedulerManager());

            setServiceImpl(serviceImpl);
        }


    }

    @Override
    public void onDestroy() {
        serviceImpl = null;
        super.onDestroy();
    }
}
