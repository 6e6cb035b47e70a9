/*
 * Callback contract through which ECU data operations report results: remote and QC file listings,
 * local backup listings, per-download state changes, update and download notifications, and user
 * score.
 */
package com.draronex.appcore.ecudata;

import com.draronex.dcloud.models.ECUDataListResult;
import com.draronex.dcloud.models.ListFileResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.UserScoreResult;
import com.draronex.diagnostic.download.DownloaderBase;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;

public interface IECUDataManagerEventListener {

    void onECUDataListFileCompleted(StateResult<ListFileResult> result);

    void onECUDataLocalBackupsCompleted(StateResult<EcuDataLocalModel> result);

    /**
     * Unlike the other callbacks, this one passes the downloader itself with its notification, so
     * a listener can tell which download changed.
     */
    void onECUDataFileDownloadStateChanged(DownloaderBase downloader,
                                           DownloadNotification notification);

    void onECUQCDataListFileCompleted(OperatingResult<ECUDataListResult> result);

    void onECUDataUpdateNotificationCompleted(StateResult<String> result);

    void onECUDataDownloadNotificationCompleted(StateResult<String> result);

    void onECUDataScoreCompleted(StateResult<UserScoreResult> result);
}
