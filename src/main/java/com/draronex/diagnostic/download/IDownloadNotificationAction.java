package com.draronex.diagnostic.download;

import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;

/**
 * Receives the per-file notifications a downloader posts: start, progress and completion (which
 * also covers cancelled and failed files).
 */
public interface IDownloadNotificationAction {
    void onDownloadStart(DownloaderBase downloader, DownloadNotification notification);

    void onDownloadProgressChanged(DownloaderBase downloader, DownloadNotification notification);

    void onDownloadCompleted(DownloaderBase downloader, DownloadNotification notification);
}
