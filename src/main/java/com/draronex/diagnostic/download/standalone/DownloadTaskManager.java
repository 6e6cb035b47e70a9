/*
 * Front end for standalone downloads. addTask rejects an invalid DownloadParameter, gives it a
 * default service name if it has none, writes it into the scheduler's queue and wakes the
 * scheduler. The scheduler owns every running downloader. close cancels those downloaders and then
 * stops the scheduler.
 */
package com.draronex.diagnostic.download.standalone;

import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;

public class DownloadTaskManager {
    private static final String SERVICE_API_DOWNLOAD = "STANDALONE_DOWNLOAD";
    private DownloadTaskScheduler scheduler;

    public DownloadTaskManager(IDownloadTaskListener downloadTaskListener) {
        scheduler = new DownloadTaskScheduler(downloadTaskListener);
        // The scheduler is started here so that addTask can post work immediately after
        // construction.
        scheduler.start();
    }

    public boolean addTask(DownloadParameter downloadParameter) {
        if (!downloadParameter.isValid()) {
            return false;
        }

        if (TextUtils.isEmpty(downloadParameter.getServiceName())) {
            downloadParameter.setServiceName(SERVICE_API_DOWNLOAD);
        }

        scheduler.getQueueWriter().write(downloadParameter);
        scheduler.scheduleDownload();

        return true;
    }

    public void close()
    {
        scheduler.cancelAll();
        scheduler.stop();
    }
}
