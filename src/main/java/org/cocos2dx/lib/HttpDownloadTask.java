/*
 * Runs one Cocos2dx download task on whatever thread executes it. With no target file it fetches
 * the URL as a string and hands back its UTF-8 bytes; otherwise it streams the URL into the file
 * and makes up to three attempts. Results go to the owner's onFinish, with status 0 on success or
 * status 1 plus the error message on failure. Progress reported by HttpHelper is turned into
 * per-callback byte deltas for the native progress hook.
 */
package org.cocos2dx.lib;

import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fwcom.net.HttpHelper;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicBoolean;

public class HttpDownloadTask implements Runnable, HttpHelper.IDownloadProgressListener{
    private static final String TAG = "LegacyHttpDownload";

    private int downloaderId;
    private int taskId;
    private String url;
    private String targetFile;
    private AtomicBoolean isRuning;
    private Cocos2dxDownloader downloader;
    private long lastDownloadBytes;

    public HttpDownloadTask(Cocos2dxDownloader owner, int downloaderId, int taskId, String url, String filePath) {
        this.downloaderId = downloaderId;
        this.taskId = taskId;
        this.url = url;
        this.targetFile = filePath;
        isRuning = new AtomicBoolean(false);
        downloader = owner;
        lastDownloadBytes = 0;
    }

    /**
     * Clearing the flag lets a later call to run go ahead.
     */
    public void cancel() {
        isRuning.set(false);
    }

    @Override
    public void run() {
        // A call made while a run is already in progress returns at once.
        if (this.isRuning.get()) {
            return;
        }

        this.isRuning.set(true);
        // Resetting the baseline makes the first progress delta of each run count from zero.
        lastDownloadBytes = 0;

        if (TextUtils.isEmpty(targetFile)) {
            runHttpRequest();
        } else {
            runDownloadFile();
        }

        this.isRuning.set(false);
    }

    private void runDownloadFile() {
        // There are three attempts in total: each of the first two failures logs and retries, and
        // only the third reports status 1 with that exception's message.
        int trimTimes = 3;
        while (trimTimes > 0) {
            trimTimes--;
            try {
                HttpHelper.downloadFile(url, targetFile, this);
                downloader.onFinish(taskId, 0, null, null);
                Log.d(TAG, "download completed file:" + targetFile);
                break;
            } catch (Exception e) {
                Log.d(TAG, "download failed:" + e.getMessage());
                if (trimTimes == 0){
                    Log.d(TAG, "download failed at the end.");
                    downloader.onFinish(taskId, 1, e.getMessage(), null);
                }else{
                    Log.d(TAG, "try again");
                }
            }
        }
    }

    private void runHttpRequest() {
        try {
            String str = HttpHelper.httpString(url, "GET", "", "", 3000, 10000);
            byte[] byteOut = null;
            try {
                byteOut = str.getBytes("UTF-8");
                downloader.onFinish(taskId, 0, null, byteOut);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                downloader.onFinish(taskId, 1, e.getMessage(), null);
            }
        } catch (Exception e) {
            downloader.onFinish(taskId, 1, e.getMessage(), null);
        }
    }

    @Override
    public void onDownloadFileProgressChanged(String url, String eTag, long downloadedBytes, long totalBytes) {
        // Each progress callback passes on only the bytes gained since the previous one. For
        // example, totals of 4096 and then 10240 give deltas of 4096 and 6144.
        long delta = downloadedBytes - lastDownloadBytes;
        lastDownloadBytes = downloadedBytes;
        Cocos2dxDownloader.nativeOnProgress(downloaderId, taskId, delta, downloadedBytes, totalBytes);
    }
}
