/*
 * Downloads every URL of one DownloadParameter in turn. Each file is fetched through the shared
 * OKHttpDownload into a ".tmp" file beside its target, then checked against the request's MD5 and
 * renamed to its final name. Start, progress and completion are reported through the base class's
 * post methods. Instances are pooled with a Netty Recycler: newInstance takes one and refills it,
 * and doDownload hands it back with recycle() once the URL loop ends. The nested listener sends
 * download callbacks back here, where errors go through the retry logic and re-enter
 * okDownloadFile; retryTimes is the per-instance state those paths share.
 */
package com.draronex.diagnostic.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.io.TempFile;
import com.draronex.diagnostic.fwcom.net.OKHttpDownload;
import com.draronex.diagnostic.fwcom.net.OKHttpDownloadCallback;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;

import io.netty.util.Recycler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.ProtocolException;

/**
 * 高级下载类，发生网络异常时会重试指定次数
 */
public class AdvanceOKHttpDownloader extends DownloaderBase {
    /**
     * 4096 bytes, used both as the MD5 read chunk and as the size of the per-instance buffer.
     */
    private static final int BUFFER_SIZE = 1024 * 4;
    private static final String TAG = "AdvHttpDown";
    /**
     * The counter starts at 0 and is raised before each retry, so a file gets retries 1 to 4; a
     * fifth consecutive error gives up unless progress has reset the count in between.
     */
    private static final int MAX_RETRY_TIMES = 4;
    private static final int SYNC_INTERVAL = 1024 * 1024 * 2;
    private int retryTimes;
    /**
     * Null for instances built with the public constructor, which recycle() then does not return
     * to the pool.
     */
    private Recycler.Handle<AdvanceOKHttpDownloader> handle;
    private byte[] buffer;
    private static final Recycler<AdvanceOKHttpDownloader> RECYCLER = new Recycler<AdvanceOKHttpDownloader>() {
        @Override
        protected AdvanceOKHttpDownloader newObject(Handle<AdvanceOKHttpDownloader> handle) {
            return new AdvanceOKHttpDownloader(handle);
        }
    };

    public static AdvanceOKHttpDownloader newInstance(DownloadParameter param, IDownloadNotificationAction action) {

        // A pooled instance has had its parameter, action and buffer cleared by recycle(), so
        // every one of them must be set again here before use.
        AdvanceOKHttpDownloader ret = RECYCLER.get();
        ret.setAction(action);
        ret.setParameter(param);
        ret.setCanceled(false);

        // recycle() nulls the buffer, so a reused instance gets a new one.
        if (ret.buffer == null) {
            ret.buffer = new byte[BUFFER_SIZE];
        }

        return ret;
    }

    private AdvanceOKHttpDownloader(Recycler.Handle<AdvanceOKHttpDownloader> handle) {
        super();
        this.handle = handle;
        this.retryTimes = 0;
    }

    /**
     * Bypasses the pool: handle stays null and retryTimes keeps its default of 0.
     */
    public AdvanceOKHttpDownloader(DownloadParameter param, IDownloadNotificationAction action) {
        super(param, action);
    }

    // OKHTTP下载文件
    @Override
    protected void doDownload() {
        for (String url : getParameter().getUrls()) {
            if (isCanceled()) {
                break;
            }
            // Each URL starts with the full retry allowance, whatever the previous file used.
            this.retryTimes = 0;// 每个文件下载时重置为0
            okDownloadFile(getParameter(), url, getParameter().isShowProgress());
        }

        // Clears parameter, action and context, so nothing in this instance may use them after
        // this point.
        recycle();
    }

    // OKHTTP下载文件
    private void okDownloadFile(DownloadParameter dp, String url, boolean showProgress) {

        Log.i(TAG, "download file, url: " + url);

        // Every attempt, retries included, builds a fresh notification and does not reuse the
        // previous attempt's.
        DownloadNotification notification = initDownloadNotification(url);
        configureNotification(notification, dp);

        String filename = TempFile.getUrlFileNameEx(url);
        // Only the first uppercase ".ZIP" is rewritten, so "A.ZIP" becomes "A.zip"; the dot is
        // escaped because replaceFirst takes a regex.
        filename = filename.replaceFirst("\\.ZIP", ".zip");
        String path = getParameter().getTargetDir() + "/" + filename;
        notification.setTargetPath(path);

        File targetFile = new File(path);
        // A name that canonicalizes above the target directory, such as one containing "../",
        // fails the check and ends with error 30000 before anything is written.
        if (!isInsideDir(getParameter().getTargetDir() + "/", targetFile)) {
            handleError(notification, "Invalid file name.", 30000);
            return;
        }
        // An existing file whose MD5 matches is reported finished without a download; when the
        // request has no MD5, isFileValid is false and the file is downloaded again.
        if (targetFile.exists() && isFileValid(targetFile, dp.fetchMD5(url))) {
            Log.i(TAG, "Downloaded completed!!!!!!!!!!!!!!!!!!!");
            whenDownloadWorkEnd(notification, url, path);
            return;
        }

        postStart(notification);
        // The download is written to target + ".tmp"; only whenDownloadWorkEnd renames it to the
        // target, after the cancel, error and MD5 checks.
        String tmpPath = notification.getTargetPath() + ".tmp";
        // An existing ".tmp" file counts as prepared and is left as it is here.
        if (!prepareForDownload(new File(tmpPath))) {
            handleError(notification, "Can not create local file.", 30000);
            return;
        }

        // The listener holds this downloader, the notification and the URL, so each callback can
        // retry or finish this same file.
        OKHttpDownload.getInstance().callDownloadFile(url, tmpPath,
                new OKHttpDownloadListener(this, notification, url, showProgress));
    }

    private void configureNotification(DownloadNotification notification, DownloadParameter dp) {
        notification.setPartialUpdate(dp.isPartialUpdate());
        notification.setOriginVersion(dp.getOriginVersion());
        notification.setDestVersion(dp.getDestVersion());
    }

    /**
     * An empty expected MD5 yields false, so an existing file is never trusted without a checksum.
     */
    private boolean isFileValid(File file, String md5) {
        if (TextUtils.isEmpty(md5)) {
            return false;
        }

        String fileMD5 = FileUtils.calculateFileMD5(file, BUFFER_SIZE);
        return md5.equals(fileMD5);
    }

    /**
     * Canonical paths resolve ".." and symbolic links; the loop climbs the file's ancestors to the
     * root and succeeds on the first one equal to the base. An IOException gives false.
     */
    private boolean isInsideDir(String dir, File file) {
        try {
            File base = new File(dir).getCanonicalFile();
            File parent = file.getCanonicalFile().getParentFile();
            while (parent != null) {
                if (parent.equals(base)) {
                    return true;
                }
                parent = parent.getParentFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean prepareForDownload(File targetFile) {
        return targetFile.exists() ||
                FileUtils.createFile(targetFile);
    }

    /**
     * Passes a null path; hasError is already set, so whenDownloadWorkEnd skips both the MD5 check
     * and the rename.
     */
    private void handleError(DownloadNotification notification, String msg, int errorCode) {
        notification.setErrorCode(errorCode);
        notification.setErrorText(msg);
        notification.setHasError(true);
        whenDownloadWorkEnd(notification, notification.getUrl(), null);
    }

    private static final class OKHttpDownloadListener implements OKHttpDownloadCallback {
        private DownloadNotification notification;
        private String url;
        private AdvanceOKHttpDownloader okHttpDownloader;
        private boolean showProgress;
        /**
         * Holds the last value seen, so repeated identical progress values are reported once.
         */
        private int lastProgress;

        private OKHttpDownloadListener(AdvanceOKHttpDownloader okHttpDownloader,
                                       DownloadNotification notification, String url,
                                       boolean showProgress) {
            this.notification = notification;
            this.url = url;
            this.okHttpDownloader = okHttpDownloader;
            this.showProgress = showProgress;
            this.lastProgress = 0;
        }

        @Override
        public boolean isDownloadCanceled() {
            return okHttpDownloader.isCanceled();
        }

        @Override
        public void onDownloadCompleted(String savePath) {
            okHttpDownloader.whenDownloadWorkEnd(notification, notification.getUrl(), savePath);
        }

        @Override
        public void onDownloadError(String errorMsg) {
            // When no retry happens, the retry method has already filled the error fields, and
            // handleError then sets code 30002 and the message again and posts completion.
            if (!okHttpDownloader.retryDownloadIfNecessaryWhenErrorOccurs(new Exception(errorMsg),
                    30002, url, notification, showProgress)) {
                okHttpDownloader.handleError(notification, errorMsg, 30002);
            }
        }

        @Override
        public void onDownloadProgress(int progress) {
            if (lastProgress != progress) {
                okHttpDownloader.updateProgress(notification, progress, showProgress);
            }
            lastProgress = progress;
        }
    }

    /**
     * Any progress shows the transfer is moving, so the retry count restarts. Progress is treated
     * as a percentage: the current size is set to the progress value and the total to 100.
     */
    private void updateProgress(DownloadNotification notification, int progress, boolean showProgress) {
        this.retryTimes = 0; // 已经在下载进度更新，表示下载正常，重置重试次数0。
        if (notification != null) {
            notification.setProgress(progress);
            notification.setCurrentSize(progress);
            notification.setTotalSize(100L);
            notification.setState("PROGRESS");

            if (showProgress) {
                postProgressChanged(notification);
            }
        }
    }

    /**
     * Each argument may be null; the short whenDownloadWorkEnd overload passes all three as null.
     */
    private void closeResources(InputStream inputStream, BufferedInputStream bis, RandomAccessFile fos) {
        closeInputStream(inputStream);
        closeInputStream(bis);
        closeOutputStream(fos);
    }

    private void closeInputStream(InputStream bis) {
        if (bis != null) {
            try {
                bis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void closeOutputStream(RandomAccessFile fos) {
        if (fos != null) {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // 若当前异常是非正常断开且网络可用，或网络可用且尚未达到最大重试次数时，重新下载文件
    private boolean retryDownloadIfNecessaryWhenErrorOccurs(Exception e, int errorCode, String url, DownloadNotification notification, boolean showProgress) {
        // A retry calls okDownloadFile again, which creates a new notification and listener; the
        // failed attempt's notification is not posted.
        boolean retried = true;
        String file = TempFile.getUrlFileNameEx(url);
        // This branch re-downloads without touching retryTimes, so it is not bounded by
        // MAX_RETRY_TIMES.
        if (e != null && e instanceof ProtocolException && isNetworkAvailable()) {// 该异常产生说明流非正常结束，在存在网络的情况下，认为是服务器异常，导致不完整的数据传输，应重新下载
            Log.i(TAG, String.format("%s download unexpected end of steam .", file));
            okDownloadFile(getParameter(), url, showProgress);
        } else if (this.retryTimes < MAX_RETRY_TIMES && isNetworkAvailable()) { // 发生异常时需要重试
            this.retryTimes++;
            Log.i(TAG, String.format("%s retry(" + this.retryTimes + " times) download .", file));
            okDownloadFile(getParameter(), url, showProgress);
        } else {
            retried = false;
            // Only marks the notification; the caller must still end the work and post it.
            notification.setIsfinish(false);
            notification.setErrorCode(errorCode);
            notification.setErrorText(e.getMessage());
            notification.setHasError(true);
        }
        return retried;
    }

    // 下载一个文件任务完成后，结束流，发送完成通知
    private void whenDownloadWorkEnd(DownloadNotification notification, String url, String tmpPath) {
        whenDownloadWorkEnd(notification, url, tmpPath, null, null, null);
    }

    // 下载一个文件任务完成后，结束流，发送完成通知
    private void whenDownloadWorkEnd(DownloadNotification notification,
                                     String url,
                                     String tmpPath,
                                     InputStream is,
                                     BufferedInputStream bis,
                                     RandomAccessFile fos) {
        // Cancellation is read from the base class for this URL.
        notification.setCanceled(isCanceled(url));

        // 对下载完毕的文件对比MD5。
        String md5 = getParameter().fetchMD5(url);
        // The comparison ignores case, and an empty computed MD5 is not treated as a mismatch; on
        // a mismatch the temporary file is deleted.
        if (!notification.isCanceled() && !notification.isHasError() && !TextUtils.isEmpty(md5)) {
            String downloadMD5 = FileUtils.calculateFileMD5(new File(tmpPath), BUFFER_SIZE);
            if (!TextUtils.isEmpty(downloadMD5) && !md5.toLowerCase().equals(downloadMD5.toLowerCase())) {
                notification.setErrorCode(30004);
                notification.setErrorText("MD5 error");
                notification.setHasError(true);
                FileUtils.deleteFile(tmpPath);
            }
        }

        // 未取消、没有异常，下载成功，将临时文件名改为正式文件名。
        if (!notification.isCanceled() && !notification.isHasError()) {
            FileUtils.renameFileFast(tmpPath, notification.getTargetPath());
        }
        notification.setState("END");

        // Double quotes become single quotes, e.g. error text bad "x" becomes bad 'x'.
        if (!TextUtils.isEmpty(notification.getErrorText()) &&
                notification.getErrorText().contains("\"")){
            notification.setErrorText(notification.getErrorText().replaceAll("\"","\'"));
        }
        postCompleted(notification);

        // Runs after postCompleted; with the short overload it has nothing to close.
        closeResources(is, bis, fos);
    }

    /**
     * Every field a retry could otherwise carry over starts cleared, with state START.
     */
    private DownloadNotification initDownloadNotification(String url) {
        DownloadNotification notification = new DownloadNotification();
        notification.setUrl(url);
        notification.setCanceled(false);
        notification.setErrorCode(0);
        notification.setErrorText(null);
        notification.setHasError(false);
        notification.setServiceName(getParameter().getServiceName());
        notification.setTotalSize(0L);
        notification.setCurrentSize(0L);

        notification.setProgress(0);
        notification.setUserState(getParameter().getUserState());
        notification.setState("START");
        return notification;
    }

    /**
     * Drops every task reference so a pooled instance holds no request data while idle; without a
     * handle the object is simply left unused.
     */
    public void recycle() {
        setCanceled(false);
        setParameter(null);
        setAction(null);
        setContext(null);
        this.buffer = null;
        if (this.handle != null) {
            this.handle.recycle(this);
        }
    }

    // 检测网络是否可用
    private boolean isNetworkAvailable() {
        // Starts at true, so with no Context available the network counts as up and retries are
        // not blocked; a null active network info means no connection.
        boolean result = true;
        Context context = ContextHolder.getContext();
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            result = info != null;
        }
        return result;
    }

}
