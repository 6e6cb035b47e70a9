/*
 * Runs standalone download tasks on a message loop. Callers write DownloadParameter items into a
 * shared queue and call scheduleDownload. Each handled message dequeues at most one item, creates
 * a downloader for it and submits it to a pool of three worker threads. Every handled message
 * posts the next one, so while the machine runs the queue is polled, with a 20 ms pause whenever
 * it is empty. Downloaders report back through the notification methods, which forward to the
 * listener and drop a finished task from the running map.
 */
package com.draronex.diagnostic.download.standalone;

import android.os.Message;
import android.util.Log;

import com.draronex.diagnostic.download.DownloaderBase;
import com.draronex.diagnostic.download.DownloaderFactory;
import com.draronex.diagnostic.download.IDownloadNotificationAction;
import com.draronex.diagnostic.fwcom.AdvanceQueue;
import com.draronex.diagnostic.fwcom.AdvanceQueueWriter;
import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;

import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.EventExecutorGroup;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadTaskScheduler extends ScheduleMachine implements
        IDownloadNotificationAction {

    private AdvanceQueue<DownloadParameter> queue;
    private IDownloadTaskListener listener;

    /**
     * Keyed by a task's first URL. An entry lives from submission until completed, cancelled and
     * failed files together reach the task's URL count.
     */
    private ConcurrentHashMap<String, DownloaderBase> runDownloaders;

    private static final String TAG = "DownloadTaskScheduler";

    private static final int MAX_WORKTHREAD = 3;

    /**
     * Created lazily on the first task, so a scheduler that never receives work starts no worker
     * threads.
     */
    private EventExecutorGroup executors;

    public DownloadTaskScheduler(IDownloadTaskListener listener) {
        super("DownloadTSchr$1");
        queue = new AdvanceQueue<>();
        this.listener = listener;
        this.runDownloaders = new ConcurrentHashMap<>();
    }

    //for new task
    public AdvanceQueueWriter<DownloadParameter> getQueueWriter() {
        return queue.getWriter();
    }

    public void scheduleDownload() {
        try {
            // Nothing is posted unless the machine reports it is running. Exceptions while posting
            // are swallowed, so callers never see a failure.
            if (!isRunning()) {
                return;
            }

            getScheduleHandler().sendEmptyMessage(1987);
        } catch (Exception e) {
        }
    }

    public void cancel(String url) {
        // Only the first running downloader whose URL list contains an exact match is cancelled,
        // and the URL is passed on to it. With no match, only the log line runs.
        Enumeration<DownloaderBase> ds = runDownloaders.elements();
        DownloaderBase downloader = null;
        while (ds.hasMoreElements()) {
            downloader = ds.nextElement();
            String[] urls = downloader.getParameter().getUrls();
            boolean find = false;
            for (String u : urls) {
                if (u.equals(url)) {
                    find = true;
                    break;
                }
            }
            if (find) {
                break;
            } else {
                downloader = null;
            }
        }

        if (downloader != null) {
            downloader.cancel(url);
        }

        Log.i(TAG, "cancel " + url);
    }

    public void cancelAll() {
        Enumeration<DownloaderBase> ds = runDownloaders.elements();
        // Entries are first copied into a list, so cancellation works from a fixed snapshot of the
        // downloaders present at this moment.
        List<DownloaderBase> downloaders = new ArrayList<>();
        while (ds.hasMoreElements()) {
            downloaders.add(ds.nextElement());
        }

        for (DownloaderBase downloader : downloaders) {
            downloader.cancel("");
        }

        downloaders.clear();

        Log.i(TAG, "cancel all");
    }

    @Override
    protected void handleMessage(Message msg) {
        DownloadParameter downloadParameter = queue.dequeue();
        if (downloadParameter == null) {
            try {
                // An empty queue waits 20 ms before the reschedule below, so the loop does not
                // spin.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            Log.i(TAG,
                    "there is a download request,first url:"
                            + downloadParameter.getUrls()[0]);

            // The URL array must not be empty. The first URL is the task's identity: it is used
            // for the duplicate check, as the map key and as the downloader name.
            String firstUrl = downloadParameter.getUrls()[0];
            //首先判断当前downloader中， 是否已经存在已下载任务 ，downloadParameter.firstUrl=downloader.firstUrl，如果存在，就不加入执行，如果不存在，就执行加入执行。
            if (runDownloaders.containsKey(firstUrl)) {
                Log.w(TAG, "repeat download task for：" + firstUrl + ",canceled.");
                // A duplicate is dropped, but the loop is still reposted before returning so that
                // later queued items are handled.
                scheduleDownload();
                return;
            }
            DownloaderBase downloader = DownloaderFactory
                    .getDownloader(firstUrl);
            downloader.setAction(this);
            downloader.setParameter(downloadParameter);
            downloader.setCanceled(false);
            downloader.setName(firstUrl);
            // The downloader is registered before submission, so a second request with the same
            // first URL is rejected even before this one starts.
            runDownloaders.put(firstUrl, downloader);

            if (executors == null) {
                executors = new DefaultEventExecutorGroup(MAX_WORKTHREAD);
            }
            executors.submit(downloader);
        }

        scheduleDownload();
    }

    @Override
    public void onDownloadStart(DownloaderBase downloader, DownloadNotification data) {
        if (listener != null) {
            listener.onDownloadStart(downloader, data);
        }
    }

    @Override
    public void onDownloadCompleted(DownloaderBase downloader, DownloadNotification data) {

        boolean isTaskCompleted = false;

        // A task ends once every file has an outcome. With 3 URLs, 2 completed plus 1 failed gives
        // 3 <= 3. The key removed is the first URL set as the name in handleMessage, so the same
        // task can then be queued again.
        if (downloader.getParameter().getUrls().length <= downloader.getCancelledNum() + downloader.getCompletedNum() + downloader.getFailedNum()) {
            runDownloaders.remove(downloader.getName());//取消、完成、失败数和达到文件数时，该下载任务已结束（不区分成功与否），从运行中的downloaders移除
            isTaskCompleted = true;
        }

        // The per-file event is sent before the task-level one. The map entry is removed even when
        // there is no listener.
        if (listener != null) {
            listener.onDownloadCompleted(downloader, data);
            if (isTaskCompleted)
                listener.onDownloadTaskCompleted(downloader);
        }
    }

    @Override
    public void onDownloadProgressChanged(DownloaderBase downloader, DownloadNotification data) {
        if (listener != null) {
            listener.onDownloadProgressChanged(downloader, data);
        }
    }

}
