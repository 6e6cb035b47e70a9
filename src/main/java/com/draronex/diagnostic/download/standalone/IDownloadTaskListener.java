package com.draronex.diagnostic.download.standalone;

import com.draronex.diagnostic.download.DownloaderBase;
import com.draronex.diagnostic.download.IDownloadNotificationAction;

/**
 * Receives per-file notifications, plus one onDownloadTaskCompleted after every file of a task has
 * ended.
 */
public interface IDownloadTaskListener extends IDownloadNotificationAction {
    //this event send after all files finish
    void onDownloadTaskCompleted(DownloaderBase downloader);
}
