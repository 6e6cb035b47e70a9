/*
 * Runs one download scheduler per client on its own ScheduleMachine thread. Each handled message
 * takes one request from the client's DownloadQueue, starts a downloader on a two-thread Netty
 * executor group and registers it in runDownloaders under its first URL, then posts another
 * message, so the queue is polled continuously. Downloaders report back through the callbacks
 * here, which tag notifications with appId, pass them to the client's notification queue and free
 * finished slots. syncroot guards every read and change of runDownloaders.
 */
package com.draronex.diagnostic.download;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.draronex.diagnostic.fwcom.IClientResource;
import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;

import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.EventExecutorGroup;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 下载服务调度器<br>
 * 每个下载服务维护一个线程池<br>
 * 调度管理下载工作线程
 */
public class DownloadScheduler extends ScheduleMachine implements IClientResource, IDownloadNotificationAction {

    private static final String TAG = "DownloadScheduler";

    /**
     * With 4 processors the core size is max(2, min(3, 4)) = 3 and the maximum is 4 * 2 + 1 = 9;
     * these values appear in the log line, while the executor is sized by MAX_WORKTHREAD.
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int corePoolSize = Math.max(2, Math.min(CPU_COUNT - 1, 4));
    private static final int maximumPoolSize = CPU_COUNT * 2 + 1;

    // 最大并发下载任务数
    private static final int MAX_WORKTHREAD = 2;

    private Context context;
    private long                                        appId;
    private EventExecutorGroup                          executors;
    /**
     * Keyed by the downloader's name, which is the first URL of its request.
     */
    private ConcurrentHashMap<String, DownloaderBase>   runDownloaders;
    private Object                                      syncroot;
    private DownloadQueue                               queue;

    public DownloadScheduler(Context context, DownloadQueue queue,long appId){
        super("DownloadSchr$1");

        this.appId      = appId;
        this.queue      = queue;
        this.context    = context;

        Log.d(TAG,"初始化DefaultEventExecutorGroup CPU_COUNT: "+CPU_COUNT+",corePoolSize:"+corePoolSize+",maximumPoolSize:"+maximumPoolSize);
        this.executors  = new DefaultEventExecutorGroup(MAX_WORKTHREAD);
        this.runDownloaders = new ConcurrentHashMap<>();
        this.syncroot   = new Object();
        // Polling begins as soon as the scheduler is constructed.
        start();
        scheduleDownload();
    }

    private void scheduleDownload(){
        try {
            // handleMessage ignores the message contents; any message triggers one scheduling
            // pass. Exceptions from posting are printed and dropped.
            this.getScheduleHandler().sendEmptyMessage(1987);//任意数字,不会被用于下载
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Finds the running downloader whose request lists this URL and cancels it. The map entry is
     * removed by this URL, and the key is the first URL, so the entry is dropped here only when
     * the URL is that first one; otherwise onDownloadCompleted removes it.
     */
    public void cancel(String filename){
        synchronized (syncroot){
            DownloaderBase foundDownloader = null;
            Enumeration<DownloaderBase> e = this.runDownloaders.elements();
            while (e.hasMoreElements()){
                DownloaderBase downloader = e.nextElement();
                String[] uris = downloader.getParameter().getUrls();
                for (String u : uris){
                    if (u.equals(filename)){
                        foundDownloader = downloader;
                        break;
                    }
                }

                if (foundDownloader != null)
                    break;
            }

            if (foundDownloader != null) {
                foundDownloader.cancel(filename);
                this.runDownloaders.remove(filename);
            }
        }

        Log.i(TAG,"cancel " + filename);

    }
    public void cancelAll(){
        synchronized (syncroot){
            Enumeration<DownloaderBase> e = this.runDownloaders.elements();
            List<DownloaderBase> downloaders = new ArrayList<>();
            while (e.hasMoreElements()){
                downloaders.add(e.nextElement());
            }

            for (DownloaderBase downloader:downloaders){
                downloader.cancel("");//取消所有下载
            }

            downloaders.clear();
            // Clearing the map at once frees every slot, so the scheduling pass posted below can
            // start queued requests right away.
            this.runDownloaders.clear();
        }
        Log.i(TAG,"cancel all");

        scheduleDownload();
    }

    /**
     * The service stops a client's scheduler when the client unregisters and then drops it, so the
     * worker pool ends with the scheduler thread.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Shuts down the worker group after the scheduler thread's own stop.
        executors.shutdownGracefully();
    }

    @Override
    public long getClientId() {
        return appId;
    }

    @Override
    public void setClientId(long clientId) {
        appId = clientId;
    }

    @Override
    protected void handleMessage(Message msg) {
        boolean idle;
        synchronized (syncroot){
            idle = runDownloaders.size() < MAX_WORKTHREAD;
        }

        // Returns without posting another message, so scheduling resumes only when
        // onDownloadCompleted frees a slot or cancelAll runs.
        if (!idle) {
            Log.d(TAG, "task full,wait for next scheduling time.");
            return;
        }

        DownloadParameter param = queue.dequeue();
        if (param == null){
            try {
                // An empty queue is polled again after 40 ms, at most about 25 times a second, on
                // the scheduler thread.
                Thread.sleep(40);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }else {
            Log.i(TAG,"there is a download request, first url: " + param.getUrls()[0]);

            String filename = param.getUrls()[0];
            synchronized (syncroot){
                // A request whose first URL is already running is dropped: it has been dequeued
                // and is not put back, and no further message is posted here.
                if (runDownloaders.containsKey(filename)){
                    Log.w(TAG, "repeat download task for："+filename+",canceled.");
                    return;
                }
            }

            DownloaderBase downloader = DownloaderFactory.getDownloader(filename);
            // Makes this scheduler the downloader's action, so its start, progress and completion
            // events come to the callbacks below.
            downloader.setAction(this); // 此处设置的是DownloadScheduler中的各个回调函数
            downloader.setParameter(param);
            downloader.setCanceled(false);
            downloader.setName(filename); // 以第一个文件名作为下载任务的名称
            downloader.setContext(context);

            synchronized (syncroot){
                // Registered before submission, so the completion callback always finds the entry
                // to remove.
                runDownloaders.put(filename, downloader);
            }
            this.executors.submit(downloader);

            Log.i(TAG,"submit download success, url: " + param.getUrls()[0]);
        }

        //准备处理下一个下载请求
        scheduleDownload();
    }

    @Override
    public void onDownloadStart(DownloaderBase downloader, DownloadNotification notification) {
        // The client id is attached before the notification goes onto the client's notification
        // queue.
        notification.setClientId(appId);
        queue.getClient().getNotificationQueue().enqueue(notification);
    }

    @Override
    public void onDownloadCompleted(DownloaderBase downloader, DownloadNotification notification){
        notification.setClientId(appId);

        boolean idle;
        synchronized (syncroot){
            // Removal is by name, the first URL, matching the key used when the task was
            // submitted.
            runDownloaders.remove(downloader.getName());
            idle = (runDownloaders.size() < MAX_WORKTHREAD);
        }
        queue.getClient().getNotificationQueue().enqueue(notification);

        //比对当前任务队列中运行任务数，当小于工作任务阈值则开始下一次调度
        if (idle) {
            Log.i(TAG, "can schedule next download task.");
            scheduleDownload();
        }
    }

    @Override
    public void onDownloadProgressChanged(DownloaderBase downloader, DownloadNotification notification){
        notification.setClientId(appId);

        queue.getClient().getNotificationQueue().enqueue(notification);
    }
}
