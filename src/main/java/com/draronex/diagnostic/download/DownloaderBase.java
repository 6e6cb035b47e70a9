package com.draronex.diagnostic.download;

import android.content.Context;
import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the download workers. run() performs one download job (the URLs of one parameter) and
 * the subclass posts one start, progress and completion notification per file through the
 * protected post methods. The cancelled, completed and failed files are counted before the action
 * is told, so a listener can compare their sum with the URL count. Instances are pooled: setting a
 * new parameter starts a new job and resets the counts and the per-URL cancels.
 */
public abstract class DownloaderBase implements Runnable {
    private DownloadParameter parameter;
    private IDownloadNotificationAction action;
    private String name;
    private Context context;
    private volatile boolean canceled;
    private final Set<String> canceledUrls = ConcurrentHashMap.newKeySet();
    private volatile int cancelledNum;
    private volatile int completedNum;
    private volatile int failedNum;

    protected DownloaderBase() {
    }

    protected DownloaderBase(DownloadParameter parameter, IDownloadNotificationAction action) {
        setParameter(parameter);
        this.action = action;
    }

    @Override
    public void run() {
        doDownload();
    }

    protected abstract void doDownload();

    public DownloadParameter getParameter() {
        return parameter;
    }

    public void setParameter(DownloadParameter parameter) {
        this.parameter = parameter;
        this.canceledUrls.clear();
        this.cancelledNum = 0;
        this.completedNum = 0;
        this.failedNum = 0;
    }

    public IDownloadNotificationAction getAction() {
        return action;
    }

    public void setAction(IDownloadNotificationAction action) {
        this.action = action;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Whether the whole job is cancelled: by cancel(""), or by cancelling every URL of it.
     */
    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
        if (!canceled) {
            canceledUrls.clear();
        }
    }

    public boolean isCanceled(String url) {
        return canceled || (url != null && canceledUrls.contains(url));
    }

    /**
     * Cancels one URL of the job, or the whole job when url is empty.
     */
    public void cancel(String url) {
        if (TextUtils.isEmpty(url)) {
            canceled = true;
            return;
        }
        canceledUrls.add(url);
        DownloadParameter p = parameter;
        if (p != null && p.getUrls() != null) {
            for (String u : p.getUrls()) {
                if (!canceledUrls.contains(u)) {
                    return;
                }
            }
            canceled = true;
        }
    }

    public int getCancelledNum() {
        return cancelledNum;
    }

    public int getCompletedNum() {
        return completedNum;
    }

    public int getFailedNum() {
        return failedNum;
    }

    protected void postStart(DownloadNotification notification) {
        IDownloadNotificationAction a = action;
        if (a != null) {
            a.onDownloadStart(this, notification);
        }
    }

    protected void postProgressChanged(DownloadNotification notification) {
        IDownloadNotificationAction a = action;
        if (a != null) {
            a.onDownloadProgressChanged(this, notification);
        }
    }

    /**
     * Counts the file as cancelled, failed or completed, then tells the action.
     */
    protected void postCompleted(DownloadNotification notification) {
        synchronized (this) {
            if (notification.isCanceled()) {
                cancelledNum++;
            } else if (notification.isHasError()) {
                failedNum++;
            } else {
                completedNum++;
            }
        }
        IDownloadNotificationAction a = action;
        if (a != null) {
            a.onDownloadCompleted(this, notification);
        }
    }
}
