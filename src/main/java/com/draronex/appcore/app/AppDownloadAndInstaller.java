/*
 * Downloads app packages and installs them, reporting each stage to one listener as
 * AppDownloadAndInstallState objects. Public calls post messages to the schedule thread.
 * handleMessage passes them to doDownload, doInstall or apkPrepared, and the download manager
 * reports back through the IDownloadTaskListener methods. currentTasks maps each URL to its
 * parameter from the time it is queued until it fails or is installed, and blocks a second
 * download of the same URL. currentInstallApp holds the package being installed until AppManager
 * reports it added, changed or replaced. Package events arrive only after start(), because that is
 * where this object registers with AppManager.
 */
package com.draronex.appcore.app;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.draronex.diagnostic.download.DownloaderBase;
import com.draronex.diagnostic.download.standalone.DownloadTaskManager;
import com.draronex.diagnostic.download.standalone.IDownloadTaskListener;
import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.diagnostic.fwcom.app.AppManager;
import com.draronex.diagnostic.fwcom.app.AppState;
import com.draronex.diagnostic.fwcom.app.IAppManagerListener;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.io.TempFile;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;

import java.util.HashMap;

public class AppDownloadAndInstaller extends ScheduleMachine implements IDownloadTaskListener, IAppManagerListener {

    /**
     * May be null, in which case state reports are dropped.
     */
    private IAppDownloadAndInstallListener listener = null;
    private Context context = null;
    private DownloadTaskManager downloadTaskManager = null;
    /**
     * Set by doInstall. Cleared when the install call is refused or a matching package event
     * arrives. onAppStateChanged ignores all events while it is null.
     */
    private DownloadAndInstallParameter currentInstallApp = null;
    /**
     * Keyed by download URL. An entry is removed after a failed download, a refused install, or
     * once the install call is accepted.
     */
    private HashMap<String, DownloadAndInstallParameter> currentTasks = null;
    private AppManager appManager = null;

    /**
     * Message codes dispatched by handleMessage.
     */
    private static final int WHAT_DOWNLOAD = 0;
    private static final int WHAT_INSTALL = 1;
    private static final int WHAT_APKPREPARED = 2;

    public Context getContext() {
        return this.context;
    }

    public AppDownloadAndInstaller(Context context, AppManager appManager, IAppDownloadAndInstallListener listener) {
        super("App_D_I_$1");
        this.context = context;
        this.downloadTaskManager = new DownloadTaskManager(this);
        this.listener = listener;
        this.currentTasks = new HashMap<>();
        this.appManager = appManager;
    }

    /**
     * Accepts only parameters that have a URL and are marked to install automatically; anything
     * else is ignored without notice. Installation then follows from onDownloadCompleted.
     */
    public void downloadAndInstall(DownloadAndInstallParameter parameter) {
        if (parameter == null
                || TextUtils.isEmpty(parameter.getUrl())
                || !parameter.isInstallAutomatically()) {
            return;
        }

        download(parameter);
    }

    public void download(DownloadAndInstallParameter parameter) {
        if (parameter == null || TextUtils.isEmpty(parameter.getUrl())) {
            return;
        }

        // A URL that is already being handled is not queued again, even if its other fields
        // differ.
        if (this.currentTasks.containsKey(parameter.getUrl())) {
            return;
        }

        try {
            Handler handler = this.getScheduleHandler();
            Message msg = handler.obtainMessage(WHAT_DOWNLOAD);
            msg.obj = parameter;
            handler.sendMessage(msg);
            // Recorded only after the message is sent, so a failed handler lookup or send leaves
            // no entry that would block a retry.
            this.currentTasks.put(parameter.getUrl(), parameter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Queues installation of a task that is already recorded. An empty remoteFile takes the first
     * key in HashMap iteration order, which is unspecified when there are several tasks. With
     * nextTime true nothing is queued, and the entry stays in currentTasks.
     */
    public void install(String remoteFile, boolean nextTime) {

        if (TextUtils.isEmpty(remoteFile)) {
            if (this.currentTasks.size() == 0) {
                return;
            } else {
                remoteFile = currentTasks.keySet().iterator().next();
            }
        }

        if (!this.currentTasks.containsKey(remoteFile)) {
            return;
        }

        DownloadAndInstallParameter parameter = this.currentTasks.get(remoteFile);
        if (parameter == null) {
            return;
        }

        if (!nextTime) {
            try {
                Handler handler = this.getScheduleHandler();
                Message msg = handler.obtainMessage(WHAT_INSTALL);
                msg.obj = parameter;
                handler.sendMessage(msg);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Runs on the schedule thread; unknown what values are ignored.
     */
    @Override
    protected void handleMessage(Message msg) {

        switch (msg.what) {
            case WHAT_APKPREPARED:
                this.apkPrepared((DownloadAndInstallParameter) msg.obj);
                break;
            case WHAT_DOWNLOAD:
                this.doDownload((DownloadAndInstallParameter) msg.obj);
                break;
            case WHAT_INSTALL:
                this.doInstall((DownloadAndInstallParameter) msg.obj);
                break;
        }
    }

    @Override
    public boolean start() {
        // Registers for package events before the thread starts, so install results can be
        // received as soon as messages run.
        this.appManager.addAppUpdaterListener(this);
        return super.start();
    }

    @Override
    public void stop() {
        // Unregisters before stopping so that package events stop arriving.
        this.appManager.removeAppUpdaterListener(this);
        super.stop();
    }

    @Override
    public void onDownloadStart(DownloaderBase downloader, DownloadNotification downloadNotification) {
    }

    /**
     * Called when a download ends. Success means it was neither canceled nor failed. The reported
     * state carries the parameter's metadata. A failed download drops the task. A successful one
     * keeps it for install(), or installs it right away when automatic install is set.
     */
    @Override
    public void onDownloadCompleted(DownloaderBase downloader, DownloadNotification downloadNotification) {
        DownloadAndInstallParameter parameter = this.currentTasks.get(downloadNotification.getUrl());

        AppDownloadAndInstallState appState = AppDownloadAndInstallState.newInstance();
        appState.setErrorCode(downloadNotification.getErrorCode());
        appState.setErrorText(downloadNotification.getErrorText());
        appState.setPackageName(parameter.getPackageName());
        appState.setCurrentSize(downloadNotification.getCurrentSize());
        appState.setState("DOWNLOADED");
        appState.setSuccess(!downloadNotification.isCanceled() && !downloadNotification.isHasError());
        appState.setTotalSize(downloadNotification.getTotalSize());
        appState.setUrl(downloadNotification.getUrl());
        appState.setForced(parameter.isForced());
        appState.setLocalFile(parameter.getLocalFile());
        appState.setMd5(parameter.getMd5());
        appState.setDescription(parameter.getDescription());
        appState.setPublishedTime(parameter.getPublishedTime());
        appState.setVersion(parameter.getVersion());

        postAppDownloadAndInstallStateChanged(appState);
        // Read before recycle(), because appState is not used after it has been recycled.
        boolean success = appState.isSuccess();
        appState.recycle();

        if (!success) {
            this.currentTasks.remove(downloadNotification.getUrl());
        }

        if (success && parameter.isInstallAutomatically()) {
            // Calls doInstall directly instead of posting WHAT_INSTALL.
            this.doInstall(parameter);
        }
    }

    @Override
    public void onDownloadTaskCompleted(DownloaderBase downloader) {
    }

    /**
     * Reports progress as successful with no error. When the URL is not a recorded task, the
     * package name keeps whatever the new state object already holds.
     */
    @Override
    public void onDownloadProgressChanged(DownloaderBase downloader, DownloadNotification downloadNotification) {
        DownloadAndInstallParameter parameter = this.currentTasks.get(downloadNotification.getUrl());

        AppDownloadAndInstallState appState = AppDownloadAndInstallState.newInstance();
        appState.setErrorCode(0);
        appState.setErrorText("");
        appState.setPackageName(parameter != null ? parameter.getPackageName() : appState.getPackageName());
        appState.setCurrentSize(downloadNotification.getCurrentSize());
        appState.setState("DOWNLOADING");
        appState.setSuccess(true);
        appState.setTotalSize(downloadNotification.getTotalSize());
        appState.setUrl(downloadNotification.getUrl());

        postAppDownloadAndInstallStateChanged(appState);
        appState.recycle();
    }

    /**
     * Only package added, changed or replaced events complete the current install. The reported
     * package name comes from the event, and the URL comes from currentInstallApp. Other states
     * are ignored and leave currentInstallApp set.
     */
    @Override
    public void onAppStateChanged(AppState appState) {

        if (currentInstallApp == null) {
            return;
        }

        switch (appState.getState()) {
            case "PACKAGE_ADDED":
            case "PACKAGE_CHANGED":
            case "PACKAGE_REPLACED": {
                AppDownloadAndInstallState installedState = AppDownloadAndInstallState.newInstance();
                installedState.setErrorCode(0);
                installedState.setErrorText("");
                installedState.setPackageName(appState.getPackageName());
                installedState.setCurrentSize(0);
                installedState.setState("INSTALLED");
                installedState.setSuccess(true);
                installedState.setTotalSize(0);
                installedState.setUrl(this.currentInstallApp.getUrl());

                postAppDownloadAndInstallStateChanged(installedState);
                installedState.recycle();

                FileUtils.delete(this.currentInstallApp.getLocalFile());
                // Usually already removed by doInstall; removing an absent key from a HashMap has
                // no effect.
                this.currentTasks.remove(this.currentInstallApp.getUrl());
                this.currentInstallApp = null;
            }
        }
    }

    /**
     * The local path is the downloads directory plus the URL's file name, with a .tar name changed
     * to .apk. It is set on the parameter only when the caller gave none. The file is downloaded
     * into that directory, and an MD5 is passed on only when one is given.
     */
    private void doDownload(DownloadAndInstallParameter parameter) {

        String apkFole = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        String localFilePath = apkFole + "/" + fixTarToApk(TempFile.getUrlFileNameEx(parameter.getUrl()));

        //add to task.

        DownloadParameter downloadParam = new DownloadParameter();
        downloadParam.setServiceName("UserDefined");
        downloadParam.setTargetDir(apkFole);
        downloadParam.setUrls(new String[]{parameter.getUrl()});

        if (TextUtils.isEmpty(parameter.getLocalFile())) {
            parameter.setLocalFile(localFilePath);
        }

        if (!TextUtils.isEmpty(parameter.getMd5())) {
            downloadParam.setMd5s(new String[]{parameter.getMd5()});
        }

        boolean result = this.downloadTaskManager.addTask(downloadParam);
        // If the manager refuses the task, a failed DOWNLOADED state with error 30102 is reported.
        // The URL is then dropped so that it can be requested again.
        if (!result) {

            AppDownloadAndInstallState appState = AppDownloadAndInstallState.newInstance();
            appState.setErrorCode(30102);
            appState.setErrorText("add download task failed.");
            appState.setPackageName(parameter.getPackageName());
            appState.setCurrentSize(0);
            appState.setState("DOWNLOADED");
            appState.setSuccess(false);
            appState.setTotalSize(0);
            appState.setUrl(parameter.getUrl());

            postAppDownloadAndInstallStateChanged(appState);
            appState.recycle();

            this.currentTasks.remove(parameter.getUrl());
        }
    }

    private void doInstall(DownloadAndInstallParameter parameter) {
        // Set first so that onAppStateChanged can match later package events to this parameter,
        // even if the method returns early below.
        this.currentInstallApp = parameter;

        // When the local file is missing, a file named after the URL in the downloads directory is
        // moved to the local path. For example, URL .../app.tar with local path .../app.apk
        // renames app.tar to app.apk. If neither file exists, the method returns without a report.
        if (!FileUtils.fileExists(parameter.getLocalFile())) {
            String cachePath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            String cacheFile = cachePath + "/" + TempFile.getUrlFileNameEx(parameter.getUrl());
            if (!FileUtils.fileExists(cacheFile)) {
                return;
            }

            FileUtils.renameFile(cacheFile, parameter.getLocalFile(), true);
            FileUtils.delete(cacheFile);
        }

        if (!this.appManager.installApp("file://" + parameter.getLocalFile())) {

            AppDownloadAndInstallState installedState = AppDownloadAndInstallState.newInstance();
            installedState.setErrorCode(10130);
            installedState.setErrorText("");
            installedState.setPackageName(this.currentInstallApp.getPackageName());
            installedState.setCurrentSize(0);
            installedState.setState("INSTALLED");
            installedState.setSuccess(false);
            installedState.setTotalSize(0);
            installedState.setUrl(this.currentInstallApp.getUrl());

            postAppDownloadAndInstallStateChanged(installedState);
            installedState.recycle();

            this.currentTasks.remove(this.currentInstallApp.getUrl());
            this.currentInstallApp = null;
        } else {
            // On acceptance only the task entry is removed. currentInstallApp stays set until the
            // package event arrives.
            this.currentTasks.remove(this.currentInstallApp.getUrl());
        }
    }

    /**
     * Reports a successful DOWNLOADED state with zero sizes, including the MD5, description,
     * published time and version, but not the forced flag or the local file.
     */
    private void apkPrepared(DownloadAndInstallParameter parameter) {
        AppDownloadAndInstallState appState = AppDownloadAndInstallState.newInstance();
        appState.setErrorCode(0);
        appState.setErrorText("");
        appState.setPackageName(parameter.getPackageName());
        appState.setCurrentSize(0);
        appState.setState("DOWNLOADED");
        appState.setSuccess(true);
        appState.setTotalSize(0);
        appState.setUrl(parameter.getUrl());

        appState.setMd5(parameter.getMd5());
        appState.setDescription(parameter.getDescription());
        appState.setPublishedTime(parameter.getPublishedTime());
        appState.setVersion(parameter.getVersion());

        postAppDownloadAndInstallStateChanged(appState);
        appState.recycle();
    }

    /**
     * Calls the listener synchronously on whichever thread produced the state.
     */
    private void postAppDownloadAndInstallStateChanged(AppDownloadAndInstallState appState) {
        if (this.listener != null) {
            this.listener.onDownloadAndInstallAppStateChanged(appState);
        }
    }

    /**
     * A name that contains .tar after its first character gets everything after its last dot
     * replaced by apk. For example, app.tar becomes app.apk and app.tar.gz becomes app.tar.apk. A
     * name that starts with .tar is left unchanged because the index must be above zero.
     */
    private String fixTarToApk(String fileName) {
        if (fileName.toLowerCase().indexOf(".tar") > 0) {
            fileName = fileName.substring(0, fileName.lastIndexOf(".")) + ".apk";
        }
        return fileName;
    }
}
