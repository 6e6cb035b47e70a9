/*
 * Turns callbacks from the diagnostic ApplicationContext, such as Bluetooth, Wi-Fi, updater,
 * download, package-manager, diagnosis, VIN, firmware and printing events, into JavaScript events
 * for the Cordova front end. Each reporting callback fills a JavascriptEvent with a source
 * ("from"), an event code and a data object, serializes it and hands the text to retResult.
 * retResult sends it on the stored event CallbackContext, and every call here keeps that callback
 * open for later events. Some callbacks also act on the context: they save operation records,
 * force a new login, reset the updater or invalidate the package cache. checkUICompleted chooses
 * between the embedded, locally recorded and cloud UI packages, and may start a download on the
 * Cordova thread pool. That download's end is passed back through onServiceResult and the static
 * sync object. When no callback context is set, events are dropped without error.
 */
package com.peldatix;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.serializer.ValueFilter;
import com.orhanobut.logger.Logger;
import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.DiagnosticPackageUpdaterManager;
import com.draronex.appcore.app.AppDownloadAndInstallState;
import com.draronex.appcore.database.IDMMappingModel;
import com.draronex.appcore.datastreamplay.DataStreamPlayerNotification;
import com.draronex.appcore.diagnosis.message.DiagnosticMessage;
import com.draronex.appcore.diagnosis.message.VinDetailMessage;
import com.draronex.appcore.ecudata.EcuDataLocalModel;
import com.draronex.appcore.ibm.IDMModel;
import com.draronex.appcore.localpack.LocalPackageManager;
import com.draronex.appcore.localvin.VINUploader;
import com.draronex.appcore.recyclerview.activity.DataStreamActivityRpc;
import com.draronex.appcore.session.MaintainDocManager;
import com.draronex.appcore.ui.UIPackageInstaller;
import com.draronex.appcore.vdi.BindResult;
import com.draronex.dcloud.models.CheckAppVersionServiceResult;
import com.draronex.dcloud.models.DiagnosisLog;
import com.draronex.dcloud.models.ECUDataListResult;
import com.draronex.dcloud.models.ListFileResult;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.UIVersionModel;
import com.draronex.dcloud.models.UpdateSoftWithSecurity;
import com.draronex.dcloud.models.UserScoreResult;
import com.draronex.diagnostic.download.DownloaderBase;
import com.draronex.diagnostic.download.standalone.IDownloadTaskListener;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fs.UIPackageFileManager;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;
import com.draronex.diagnostic.fwcom.SharedPreferencesHelper;
import com.draronex.diagnostic.fwcom.SyncObject;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.log.DeviceUtil;
import com.draronex.diagnostic.fwcom.servicedriver.ClientBaseImpl;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInstallerEventArguments;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageServiceNotification;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyClientBaseImpl;
import com.draronex.diagnostic.fwcom.vci.VCIChannelImpl;
import com.draronex.diagnostic.fwcom.vci.VCIDevice;
import com.draronex.diagnostic.fwcom.wifi.WifiInformation;
import com.draronex.legacycore.UsbDeviceManager;
import com.draronex.settings.UIPackage;

import io.netty.util.internal.StringUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;

/**
 * 两个用途，一是作为事件通知的工作容器，而是从ApplicationContext取得事件通知，回调到前端，由前端生成事件。
 */
public class IApplicationContextCallbackImpl implements IDiagnosticApplicationPlugin, IDownloadTaskListener {

    /**
     * Plugin passed to Cordova as the result receiver in startActivityForResult; the constructor
     * also registers it on MainActivity.
     */
    private DiagnosticApplicationPlugin plugin;
    private final ApplicationContext applicationContext;
    private final CordovaInterface myCordova;
    private final MainThreadHandler mainThreadHandler;
    /**
     * Target of every retResult call; it may be null, in which case events are silently discarded,
     * and several callbacks return early on null to skip building the event at all.
     */
    private CallbackContext eventCallbackContext;
    /**
     * Static, so all instances share it: the UI download worker in checkUICompleted waits on it
     * and onServiceResult stores the download's error code in it as user state before signalling.
     */
    private static final SyncObject downloadUIPackageSyncObject = new SyncObject();
    /**
     * Value 1 forces checkUICompleted to download and install the cloud UI package even when the
     * recorded local package is not older; any other value lets a local package win.
     */
    private int bootMode = 0;
    /**
     * Stamped into each operation record as pack_ver by saveRecord; stays null until
     * setDiagnosePackageVersion is called.
     */
    private String diagnosePackageVersion;
    /**
     * Stamped into each operation record as packagename by saveRecord; stays null until
     * setDiagnosePackageName is called.
     */
    private String diagnosePackageName;

    /**
     * fastjson filter used only when serializing DIAGNOSTIC_DATA events; it rewrites String
     * property values and passes every other value through unchanged.
     */
    private ValueFilter valueFilter = new ValueFilter() {
        @Override
        public Object process(final Object object, final String name, final Object eventvalue) {
            if (eventvalue instanceof String) {
                String text = eventvalue.toString();
                // The check looks for a doubled backslash before n, and replaceAll then turns each
                // backslash followed by n into a plain n, because a backslash in a replacement
                // string escapes the next character; a value holding backslash, backslash, n
                // therefore comes out as backslash, n, and the same holds for r and t below.
                if (text.contains("\\\\n")) {
                    text = text.replaceAll("\\\\n", "\\n");
                }
                if (text.contains("\\\\r")) {
                    text = text.replaceAll("\\\\r", "\\r");
                }
                if (text.contains("\\\\t")) {
                    text = text.replaceAll("\\\\t", "\\t");
                }
                return text;
            }
            return eventvalue;
        }
    };

    /**
     * The Cordova activity must be a MainActivity, since it is cast directly; the constructor
     * registers the plugin on it and keeps its main-thread handler for the screen messages of the
     * diagnosis flow.
     */
    public IApplicationContextCallbackImpl(final DiagnosticApplicationPlugin plugin, ApplicationContext applicationContext, final CallbackContext eventCallbackContext, final CordovaInterface cordova) {
        this.plugin = plugin;
        this.applicationContext = applicationContext;
        this.eventCallbackContext = eventCallbackContext;
        MainActivity mainActivity = ((MainActivity) cordova.getActivity());
        mainActivity.setApplicationPlugin(plugin);
        this.myCordova = cordova;
        this.mainThreadHandler = mainActivity.getMainThreadHandler_2();
    }

    /**
     * Replaces the callback that receives all later events; the previous context gets no further
     * results from this object.
     */
    public void setEventCallbackContext(final CallbackContext eventCallbackContext) {
        this.eventCallbackContext = eventCallbackContext;
    }

    /**
     * Read only by checkUICompleted, so it must be set before a UI check result arrives to take
     * effect.
     */
    public void setBootMode(final int bootMode) {
        this.bootMode = bootMode;
    }

    public void setDiagnosePackageVersion(final String diagnosePackageVersion) {
        this.diagnosePackageVersion = diagnosePackageVersion;
    }

    public void setDiagnosePackageName(String diagnosePackageName) {
        this.diagnosePackageName = diagnosePackageName;
    }

    /**
     * 蓝牙状态更改
     */
    @Override
    public void onBluetoothStateChanged(final int state) {
        // The state integer is forwarded as is; retResult drops it when no callback context
        // exists.
        JavascriptEvent<Integer> eventResult = new JavascriptEvent<>();
        eventResult.setFrom("BluetoothWatcher");
        eventResult.setData(state);
        eventResult.setCode("BLUETOOTH_STATE");
        retResult(eventResult.toString(), true);
    }

    /**
     * 诊断包修复更新状态更改
     *
     * @param state 状态
     */
    @Override
    public void updaterStateChange(final DiagnosticPackageUpdaterManager.RemotePackageState state) {
        // Returning before building the event skips serialization work when the front end has no
        // listener yet.
        if (eventCallbackContext == null) {
            return;
        }
        String data = null;
        // A null state is still reported, with null data, so the front end learns that a state
        // change happened.
        if (state == null) {
            data = null;
        } else {
            data = state.toJsonString();
        }
        JavascriptEvent<String> eventResult = new JavascriptEvent<>();
        eventResult.setCode("UPGRADE_STATE_CHANGE");
        eventResult.setData(data);
        eventResult.setFrom("DiagnosticPackageUpdaterManager");
        retResult(eventResult.toStringJson(), true);
    }

    @Override
    public void updaterBatchStateChange(final List<DiagnosticPackageUpdaterManager.RemotePackageState> states) {
        if (eventCallbackContext == null) {
            return;
        }
        // The list is converted to a JSON array string by RemotePackageState.toArrayString, so the
        // event's data field carries the array as a string to be parsed by the front end.
        String data = DiagnosticPackageUpdaterManager.RemotePackageState.toArrayString(states);
        JavascriptEvent<String> eventResult = new JavascriptEvent<>();
        eventResult.setCode("UPGRADE_STATES_CHANGE");
        eventResult.setData(data);
        eventResult.setFrom("DiagnosticPackageUpdaterManager");
        retResult(eventResult.toStringJson(), true);
    }

    /**
     * 准备好要需要更新的包或表
     *
     * @param states 包状态，RemotePackageState[]
     */
    @Override
    public void updaterStateListPrepared(final List<DiagnosticPackageUpdaterManager.RemotePackageState> states) {
        if (eventCallbackContext == null) {
            return;
        }
        // Same shape as updaterBatchStateChange but with code UPGRADE_LIST_PREPARED, sent once the
        // packages or tables needing update are known.
        String data = DiagnosticPackageUpdaterManager.RemotePackageState.toArrayString(states);
        JavascriptEvent<String> eventResult = new JavascriptEvent<>();
        eventResult.setCode("UPGRADE_LIST_PREPARED");
        eventResult.setData(data);
        eventResult.setFrom("DiagnosticPackageUpdaterManager");
        retResult(eventResult.toStringJson(), true);
    }

    @Override
    public void onDownloadAndInstallAppStateChanged(final AppDownloadAndInstallState appDownloadAndInstallState) {
        // Only the DOWNLOADED state reaches the front end, as NEW_APP_PREPARED; any other
        // installer state is dropped here.
        if (appDownloadAndInstallState.getState().equals("DOWNLOADED")) {
            JavascriptEvent<AppDownloadAndInstallState> eventResult = new JavascriptEvent<>();
            eventResult.setFrom("AppDownloadAndInstaller");
            eventResult.setData(appDownloadAndInstallState);
            eventResult.setCode("NEW_APP_PREPARED");
            retResult(eventResult.toString(), true);
        }
    }

    /**
     * 诊断消息通知。从诊断工作者获取数据，发送给前端显示。
     */
    @Override
    public void onDiagnosticMessageArrived(DiagnosticMessage message) {
        // Codes 0 and 14 post SCREEN_ON and SCREEN_OFF to the main-thread handler, logged as the start and
        // end of the diagnosis flow, and are then forwarded. Code 40 selects an IBM URI from the
        // body. Code 41 is only saved and never forwarded. All other codes are just forwarded.
        switch (message.getCode()) {
            case 0:
                Logger.i(">>      -诊断-流程-开始-     <<");
                mainThreadHandler.sendMessage(mainThreadHandler.obtainMessage(MainThreadHandler.SCREEN_ON));
                break;
            case 41:
                // 保存操作记录
                saveRecord(message);
                return;
            case 40:
                // The message body is handed unchanged to the IBM manager as the URI selection;
                // the message is still forwarded below.
                applicationContext.getIBMManager().selectIBMURI(message.getBody());
                break;
            case 14:
                Logger.i(">>      -诊断-流程-结束-     <<");
                mainThreadHandler.sendMessage(mainThreadHandler.obtainMessage(MainThreadHandler.SCREEN_OFF));
                break;
        }

        JavascriptEvent<DiagnosticMessage> eventResult = new JavascriptEvent<>();
        eventResult.setCode("DIAGNOSTIC_DATA");
        eventResult.setData(message);
        eventResult.setFrom("Davm");
        // Serialized with JSON.toJSONString and valueFilter rather than toString, so the backslash
        // rewriting applies to the string fields of the diagnostic message.
        retResult(JSON.toJSONString(eventResult, valueFilter), true);
    }

    @Override
    public void onDiagnosticUserMessageArrived(int errorCode, int messageCode, byte[] messageData) {
        // Stays the empty string if decoding throws, so the handlers below receive "" rather than
        // null.
        String messageText = "";
        // Codes 1 to 6 each map to one front-end event; any other message code is ignored and
        // nothing is sent.
        switch (messageCode) {
            case 1:
                try {
                    messageText = new String(messageData, StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                processDiagnosticUserMessageForDiagnosticPath(messageText);
                break;

            case 2:
                processDiagnosticUserMessageForScanningVinBegin();
                break;
            case 3:
                // The package runner is stopped before the VIN is reported, so the scan has ended
                // by the time the front end receives VIN_SCAN_END.
                applicationContext.getDiagnosticPackageRunner().forceStop();
                try {
                    messageText = new String(messageData, StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                processDiagnosticUserMessageForScanningVinEnd(messageText);
                break;
            case 4:
                try {
                    messageText = new String(messageData, StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                processDiagnosticUserMessageForVinDetail(messageText);
                break;

            case 5:
                // Needs at least two bytes: byte 0 is the item number, widened as a signed byte
                // (0x85 becomes -123), and byte 1 equal to 1 means PASS, any other value FAIL.
                processDiagnosticUserMessageForSelfTestResult(messageData[0], messageData[1] == 1);
                break;
            case 6:
                // Decoded with the platform default charset, unlike codes 1, 3 and 4 which decode
                // as UTF-8.
                processDiagnosticUserMessageForSelfTestResultNew(new String(messageData));
                break;
        }
    }

    /**
     * ECU数据列表文件
     */
    @Override
    public void onECUDataListFileCompleted(StateResult<ListFileResult> result) {
        JavascriptEvent<JavascriptEvent.ECUDataListFileResult> eventResult = new JavascriptEvent<>();
        JavascriptEvent.ECUDataListFileResult data = new JavascriptEvent.ECUDataListFileResult();
        // Starts as success; a null result becomes 20002, otherwise the result's code is copied
        // and listing fields are copied only when result.data is present.
        data.errorCode = 0;
        data.errorText = null;
        eventResult.setFrom("listFile");
        eventResult.setCode("ECU_DATA_LIST_FILE");
        eventResult.setData(data);
        if (result == null) {
            data.errorCode = 20002;
        } else {
            data.errorCode = result.code;
            if (result.data != null) {
                data.parent_abs_path = result.data.parent_abs_path;
                data.commonPrefixes = result.data.commonPrefixes;
                data.marker = result.data.marker;
                data.maxKeys = result.data.maxKeys;
                data.nextMarker = result.data.nextMarker;
                data.objectSummaries = result.data.objectSummaries;
            }
        }
        retResult(eventResult.toString(), true);
        // Runs after the event text has been built and sent, so clearing the list only drops this
        // object's reference to it.
        if (data.objectSummaries != null) {// 发送数据后，解除对象引用
            data.objectSummaries = null;
        }
    }

    /**
     * ECU本地备份查询完成
     */
    @Override
    public void onECUDataLocalBackupsCompleted(StateResult<EcuDataLocalModel> result) {
        // Reads result.data directly, so result and its data must be non-null; unlike the listing
        // callbacks there is no 20002 fallback here.
        JavascriptEvent<JavascriptEvent.EcuDataLocalResult> eventResult = new JavascriptEvent<>();
        JavascriptEvent.EcuDataLocalResult data = new JavascriptEvent.EcuDataLocalResult();
        eventResult.setFrom("EcuBackups");
        eventResult.setCode("ECU_DATA_BACKUPS");
        data.errorCode = result.code;
        data.errorText = result.msg;
        data.parentPath = result.data.parentPath;
        data.dirs = result.data.dirs;
        data.files = result.data.files;
        eventResult.setData(data);
        retResult(eventResult.toString(), true);

    }

    /**
     * ECU数据更新
     */
    @Override
    public void onECUDataUpdateNotificationCompleted(StateResult<String> result) {
        // Only the result code and message reach the front end; the String payload of the result
        // is not forwarded.
        JavascriptEvent<JavascriptEvent.ECUDataUpdataResult> eventResult = new JavascriptEvent<>();
        JavascriptEvent.ECUDataUpdataResult data = new JavascriptEvent.ECUDataUpdataResult();
        eventResult.setFrom("ECUDataUpdata");
        eventResult.setCode("ECU_DATA_UPDATA_BACKUPS");
        data.errorCode = result.code;
        data.errorText = result.msg;
        eventResult.setData(data);
        retResult(eventResult.toString(), true);

    }

    /**
     * ECU数据下载完成：与更新完成一样回复页面
     */
    @Override
    public void onECUDataDownloadNotificationCompleted(StateResult<String> result) {
        // Download completion reuses the update event, so the front end receives
        // ECU_DATA_UPDATA_BACKUPS for both cases.
        onECUDataUpdateNotificationCompleted(result);
    }

    /**
     * 嵌入UI释放完成：安装释放出的UI包并回复页面
     */
    @Override
    public void onEmbledUIReleased(String resourceDir) {
        // An empty resource directory short-circuits, so install is not attempted and the failure
        // branch runs.
        boolean installed = !TextUtils.isEmpty(resourceDir) && applicationContext.getUiPackageInstaller().install(resourceDir);
        if (installed) {
            // Reports the newest local UI directory rather than resourceDir, because that is the
            // directory the front end loads.
            processCheckUICompletedResult(0, "install ok", true, getLocalNewestUI());
        } else {
            // processCheckUICompletedResult may still turn this 10141 into success if some local
            // UI directory already exists.
            processCheckUICompletedResult(10141, "install failed", false, "");
        }
    }

    /**
     * ECU数据评分
     */
    @Override
    public void onECUDataScoreCompleted(StateResult<UserScoreResult> result) {
        JavascriptEvent<JavascriptEvent.ECUDataUserScoreResult> eventResult = new JavascriptEvent<>();
        JavascriptEvent.ECUDataUserScoreResult data = new JavascriptEvent.ECUDataUserScoreResult();
        // Same pattern as the listing callback: success by default, 20002 for a null result, and
        // the score fields copied only when result.data is present.
        data.errorCode = 0;
        data.errorText = null;
        eventResult.setFrom("userScore");
        eventResult.setCode("ECU_DATA_USER_SCORE");
        eventResult.setData(data);
        if (result == null) {
            data.errorCode = 20002;
        } else {
            data.errorCode = result.code;
            if (result.data != null) {
                data.download_count = result.data.download_count;
                data.lastModified = result.data.lastModified;
                data.md5 = result.data.md5;
                data.url = result.data.url;
                data.score = result.data.score;
                data.size = result.data.size;
                data.use_count = result.data.use_count;
            }
        }
        retResult(eventResult.toString(), true);
    }

    /**
     * ECU据文件下载状态更改事件
     *
     * @param downloader           下载器
     * @param downloadNotification 通知（如果不为空，则data，errorText错误文本，hasError是否有错误）
     */
    @Override
    public void onECUDataFileDownloadStateChanged(DownloaderBase downloader, DownloadNotification downloadNotification) {
        // A missing notification or empty state is ignored outright.
        if (downloadNotification == null || TextUtils.isEmpty(downloadNotification.getState())) {
            return;
        }
        // A null downloader passes the filter; a downloader whose parameters disable progress
        // display suppresses all three event kinds.
        if (downloader != null) {
            if (!downloader.getParameter().isShowProgress()) {
                return;
            }
        }

        // Dispatches START, PROGRESS and END to the three handlers below; END is reported to the
        // front end with state COMPLETED, and any other state is ignored.
        if (downloadNotification.getState().equals("START")) {// START, PROGRESS, END
            onDownloadStart(downloader, downloadNotification);
        } else if (downloadNotification.getState().equals("PROGRESS")) {
            onDownloadProgressChanged(downloader, downloadNotification);
        } else if (downloadNotification.getState().equals("END")) {
            onDownloadCompleted(downloader, downloadNotification);
        }
    }

    /**
     * 下载任务完成（全部完成）
     *
     * @param downloader 下载器
     */
    @Override
    public void onDownloadTaskCompleted(DownloaderBase downloader) {
        // START, PROGRESS, END, TASK_END
        JavascriptEvent.UserDownloadState data = new JavascriptEvent.UserDownloadState();
        // Summary for the whole task: the counts come from the downloader while sizes are 0 and
        // url null, as no single file is described.
        data.canceled = downloader.isCanceled();
        data.canceledNum = downloader.getCancelledNum();
        data.currentSize = 0;
        data.errorCode = 0;
        data.failedNum = downloader.getFailedNum();
        data.hasError = false;
        data.state = "TASK_END";
        data.successNum = downloader.getCompletedNum();
        data.totalSize = 0;
        data.url = null;
        JavascriptEvent<JavascriptEvent.UserDownloadState> eventResult = new JavascriptEvent<>();
        eventResult.setFrom("UserDefinedDownload");
        eventResult.setData(data);
        eventResult.setCode("USER_DOWNLOAD_STATE");
        retResult(eventResult.toString(), true);

    }

    /**
     * 开始下载
     *
     * @param downloader 下载器
     */
    @Override
    public void onDownloadStart(DownloaderBase downloader, DownloadNotification downloadNotification) {
        // START, PROGRESS, END
        JavascriptEvent.UserDownloadState data = new JavascriptEvent.UserDownloadState();
        // Start event: only the cancel flag and url come from the notification; every counter and
        // size is zeroed.
        data.canceled = downloadNotification.isCanceled();
        data.canceledNum = 0;
        data.currentSize = 0;
        data.errorCode = 0;
        data.failedNum = 0;
        data.hasError = false;
        data.state = "START";
        data.successNum = 0;
        data.totalSize = 0;
        data.url = downloadNotification.getUrl();
        JavascriptEvent<JavascriptEvent.UserDownloadState> eventResult = new JavascriptEvent<>();
        eventResult.setFrom("UserDefinedDownload");
        eventResult.setData(data);
        eventResult.setCode("USER_DOWNLOAD_STATE");
        retResult(eventResult.toString(), true);

    }

    /**
     * 下载中
     *
     * @param downloader 下载器
     */
    @Override
    public void onDownloadProgressChanged(DownloaderBase downloader, DownloadNotification downloadNotification) {
        // START, PROGRESS, END
        JavascriptEvent.UserDownloadState data = new JavascriptEvent.UserDownloadState();
        data.canceled = downloadNotification.isCanceled();
        data.canceledNum = 0;
        // Progress event: sizes, error code, error text and error flag are copied from the
        // notification, while the batch counters stay 0.
        data.currentSize = downloadNotification.getCurrentSize();
        data.errorCode = downloadNotification.getErrorCode();
        data.errorText = downloadNotification.getErrorText();
        data.failedNum = 0;
        data.hasError = downloadNotification.isHasError();
        data.state = "PROGRESS";
        data.successNum = 0;
        data.totalSize = downloadNotification.getTotalSize();
        data.url = downloadNotification.getUrl();
        JavascriptEvent<JavascriptEvent.UserDownloadState> eventResult = new JavascriptEvent<>();
        eventResult.setFrom("UserDefinedDownload");
        eventResult.setData(data);
        eventResult.setCode("USER_DOWNLOAD_STATE");
        retResult(eventResult.toString(), true);
    }

    /**
     * 下载完成(不表示全部下载任务完成)
     *
     * @param downloader 下载器
     */
    @Override
    public void onDownloadCompleted(DownloaderBase downloader, DownloadNotification downloadNotification) {
        // START, PROGRESS, END
        JavascriptEvent.UserDownloadState data = new JavascriptEvent.UserDownloadState();
        data.canceled = downloadNotification.isCanceled();
        data.canceledNum = 0;
        data.currentSize = downloadNotification.getCurrentSize();
        data.errorCode = downloadNotification.getErrorCode();
        data.errorText = downloadNotification.getErrorText();
        data.failedNum = 0;
        data.hasError = downloadNotification.isHasError();
        data.state = "COMPLETED";
        data.successNum = 0;
        data.totalSize = downloadNotification.getTotalSize();
        data.url = downloadNotification.getUrl();

        // The target path is published only for a download that was neither canceled nor failed,
        // so a front end can treat a non-null targetFile as a usable file.
        if (!data.canceled && !data.hasError) {
            data.targetFile = downloadNotification.getTargetPath();
        }
        JavascriptEvent<JavascriptEvent.UserDownloadState> eventResult = new JavascriptEvent<>();
        eventResult.setFrom("UserDefinedDownload");
        eventResult.setData(data);
        eventResult.setCode("USER_DOWNLOAD_STATE");
        retResult(eventResult.toString(), true);
    }

    @Override
    public void onECUQCDataListFileCompleted(OperatingResult<ECUDataListResult> result) {
        // The event is built and sent on the Cordova thread pool, off the thread that delivered
        // the callback.
        myCordova.getThreadPool().submit(() -> {
            // 编辑返回JS对象
            JavascriptEvent<JavascriptEvent.ECUQCDataListFileResult> eventResult = new JavascriptEvent<>();
            JavascriptEvent.ECUQCDataListFileResult data = new JavascriptEvent.ECUQCDataListFileResult();
            // A null result or null Result payload is reported as 20002 with
            // ERR_CLOUD_CONNECTION_LOST; otherwise the ECU file list is passed on with error code
            // 0.
            if (result == null || result.Result == null) {
                data.errorCode = 20002;
                data.errorText = "ERR_CLOUD_CONNECTION_LOST";
            } else {
                data.errorCode = 0;
                data.errorText = null;
                data.setEcuFiles(result.Result.getEcuFiles());
            }
            eventResult.setFrom("listFile");
            eventResult.setCode("ECU_QC_DATA_LIST_FILE");
            eventResult.setData(data);
            retResult(eventResult.toString(), true);
        });
    }

    /**
     * IDM映射回调，将IBM绑定信息通知前端
     *
     * @param bindResult IDM映射，为空时不显示图标
     */
    @Override
    public void onCallback(IDMMappingModel bindResult) {
        // A null mapping produces an event with isDisplayIcon false and no other fields set, which
        // hides the icon in the front end.
        IDMModel idmModel = new IDMModel();
        if (bindResult == null) {
            idmModel.isDisplayIcon = false;
        } else {
            // The session ID is filled in only when a current login result exists; otherwise sid
            // stays unset.
            OperatingResult<LoginServiceResult> operatingResult = applicationContext.getSessionManager().getCurrentSession();
            if (operatingResult != null && operatingResult.Result != null) {
                idmModel.sid = operatingResult.Result.SessionID;
            }
            idmModel.headUrl = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getIdmUrlHead();
            idmModel.idm = bindResult.idm;
            idmModel.packid = bindResult.packid;
            // toUrl and toIconIsDisplay are called only after sid, headUrl, idm and packid have
            // been assigned above.
            idmModel.url = idmModel.toUrl();
            idmModel.isDisplayIcon = idmModel.toIconIsDisplay();
        }
        JavascriptEvent<IDMModel> eventResult = new JavascriptEvent<>();
        eventResult.setCode("EVENT_IBM_BIND");
        eventResult.setData(idmModel);
        eventResult.setFrom("CallBackIBM");
        // Serialized directly with JSON.toJSONString, and the same text is both logged and sent.
        String jsonStr = JSON.toJSONString(eventResult);
        Logger.i("onCallback >>>" + jsonStr);
        retResult(jsonStr, true);
    }

    @Override
    public void onLocalPackageCopyInstallStateChanged(final LocalPackageManager.LocalPackageManageEvent event) {
        JavascriptEvent<LocalPackageManager.LocalPackageManageEvent> eventResult = new JavascriptEvent<>();
        eventResult.setFrom("LocalPackageCopy");
        eventResult.setData(event);
        eventResult.setCode("LOCAL_PACKAGE_COPY");
        Logger.d("复制安装事件 " + event.getEvent() + " for " + event.getCopySource());
        // Any copy-install stop resets the updater manager, whatever its error code.
        if (event.getEvent().equals("COPY_INSTALL_STOP")) {
            applicationContext.getDiagnosticPackageUpdaterManager().reset(false);
        }
        // A stop with error code 0 also invalidates the local package cache, so the package list
        // is rebuilt after a successful copy install.
        if(event.getEvent().equals("COPY_INSTALL_STOP") && event.getErrorCode()==0){
            Logger.d("诊断包安装完成，重置诊断包缓存 reset package cache for copying installation completed.");
            applicationContext.getDiagnosticPackageUpdaterManager().reset(false);
            applicationContext.getLocalPackageCache().invalidate();
        }
        retResult(eventResult.toString(), true);
    }

    /**
     * 检查更新完成
     *
     * @param result 检查更新结果
     */
    @Override
    public void checkApplicationCompleted(final OperatingResult<CheckAppVersionServiceResult> result, boolean isAutoShow) {
        // No upgrade is offered on a null result, a non-zero error code, a missing payload,
        // NeedUpgrade not TRUE or an expired authorization.
        if (result == null || result.ErrorCode != 0 || result.Result == null || !Boolean.TRUE.equals(result.Result.NeedUpgrade) || applicationContext.getSessionManager().isAuthorizationExpires()) {
            // A silent automatic check reports nothing; a check started by the user gets
            // VERSION_CHECK_RESULT with 20003 "DO NOT NEED UPDATE".
            if (!isAutoShow) {
                updateReturn("updateVersionAction", "VERSION_CHECK_RESULT", 20003, "DO NOT NEED UPDATE");
            }
            return;
        }
        if (result.Result.NeedUpgrade != null && result.Result.NeedUpgrade) {
            // Builds a DOWNLOADED state from the cloud answer (description, new version, URL) with
            // zero sizes and success false, and sends it as NEW_APP_PREPARED.
            AppDownloadAndInstallState appDownloadAndInstallState = AppDownloadAndInstallState.newInstance();
            appDownloadAndInstallState.setErrorCode(0);
            appDownloadAndInstallState.setErrorText("");
            appDownloadAndInstallState.setPackageName(appDownloadAndInstallState.getPackageName());
            appDownloadAndInstallState.setCurrentSize(0);
            appDownloadAndInstallState.setState("DOWNLOADED");
            appDownloadAndInstallState.setSuccess(false);
            appDownloadAndInstallState.setTotalSize(0);
            appDownloadAndInstallState.setDescription(result.Result.Description);
            appDownloadAndInstallState.setVersion(result.Result.NewVersion);
            appDownloadAndInstallState.setUrl(result.Result.URL);
            JavascriptEvent<AppDownloadAndInstallState> eventResult = new JavascriptEvent<>();
            eventResult.setFrom("AppDownloadAndInstaller");
            eventResult.setData(appDownloadAndInstallState);
            eventResult.setCode("NEW_APP_PREPARED");
            retResult(eventResult.toString(), true);
        }
    }

    /**
     * 诊断包更新检查完成
     *
     * @param result 诊断包列表
     */
    @Override
    public void checkDiagnosticCompleted(final OperatingResult<List<UpdateSoftWithSecurity>> result) {
        // Signal listening is turned off before the callback check, so it happens even when no
        // front end is attached.
        applicationContext.getNetworkInterfaceManager().isStartSignalListion(false);
        if (eventCallbackContext == null) {
            return;
        }
        JavascriptEvent<OperatingResult<List<UpdateSoftWithSecurity>>> eventResult = new JavascriptEvent<>();
        eventResult.setFrom("updateDiagnosticPackages");
        eventResult.setCode("LOAD_DIAGNOSIS_PACKAGE_RESULT");
        // Only the error code is forwarded; the package list in the result is not copied into the
        // event.
        OperatingResult<List<UpdateSoftWithSecurity>> data = new OperatingResult<>();
        if (result == null) {
            data.ErrorCode = 20001;
        } else {
            // These four cloud error codes pass through unchanged.
            if (result.ErrorCode == 20001 ||
                    result.ErrorCode == 20009 ||
                    result.ErrorCode == 20010 ||
                    result.ErrorCode == 20011) {
                data.ErrorCode = result.ErrorCode;
            } else if (result.ErrorCode == 4) {
                applicationContext.getSessionManager().forceLogin();
                return;
            } else {
                // Other positive codes are shifted into the 20201 range: code 5 becomes 20201 and
                // code 7 becomes 20203, while code 0 leaves the new result's error code untouched.
                if (result.ErrorCode > 0) {
                    data.ErrorCode = 20201 + (result.ErrorCode - 5);
                }
            }
        }
        eventResult.setData(data);
        retResult(eventResult.toString(), true);
    }

    /**
     * 上报位置完成
     *
     * @param state 状态 true:成功
     */
    @Override
    public void onReportLocationCompleted(boolean state) {
        Logger.d("report location " + state);
    }

    @Override
    public void onMaintainDocPrepared(final MaintainDocManager.MaintainDocEventArguments data) {
        JavascriptEvent<MaintainDocManager.MaintainDocEventArguments> eventResult = new JavascriptEvent<>();
        eventResult.setFrom("MaintainDocManager");
        eventResult.setData(data);
        eventResult.setCode("MAINTAIN_DOC_DETAIL");
        retResult(eventResult.toString(), true);
    }

    /**
     * 同步完成事件
     *
     * @param state
     */
    @Override
    public void syncCompleted(boolean state) {
        Logger.d("syncCompleted " + state);
    }

    /**
     * 登录响应Action
     *
     * @param result 结果
     */
    @Override
    public void loginCompleted(final OperatingResult<LoginServiceResult> result) {
        if (eventCallbackContext == null) {
            return;
        }
        JavascriptEvent<OperatingResult<LoginServiceResult>> eventResult = new JavascriptEvent<>();
        eventResult.setFrom("login");
        eventResult.setCode("LOGIN_RESULT");
        // A null result is reported as 20001 with ERR_CLOUD_CONNECTION_LOST.
        if (result == null) {
            OperatingResult<LoginServiceResult> data = new OperatingResult<>();
            data.ErrorCode = 20001;
            data.Message = "ERR_CLOUD_CONNECTION_LOST";
            eventResult.setData(data);
        } else {
            // Codes 1 to 20100 are shifted by 20100 on the caller's object itself: 1 becomes 20101
            // and 20100 becomes 40200, while codes from 20101 up, 0 and negatives are left as they
            // are.
            if (result.ErrorCode > 0 && result.ErrorCode < 20101) {
                result.ErrorCode = result.ErrorCode + 20100;// 1 -> 20101
            }
            eventResult.setData(result);
        }
        retResult(eventResult.toString(), true);
    }

    /**
     * 检查UI更新完成
     */
    @Override
    public void checkUICompleted(final StateResult<UIVersionModel> uiPackage) {

        // Failure branch: no result, a positive code or no payload.
        if (uiPackage == null || uiPackage.code > 0 || uiPackage.data == null) {
            UIPackage settingUI = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUIPackage();
            // The embedded UI is installed when there is no result, no recorded UI, no recorded
            // version, or the embedded version is newer than the recorded one.
            if (uiPackage == null || settingUI == null || TextUtils.isEmpty(settingUI.getVersionName()) ||
                    MiscUtils.numericVersionCompare(applicationContext.getEmbededUIManager().getUIVserion(), settingUI.getVersionName()) > 0) {
                installEmbededUI();
            }
            // The result is reported after that install, so a local UI it made turns the failure
            // into success.
            processCheckUICompletedResult(20006, "download failed", false, "");
            // The failure is still reported after any embedded install, so
            // processCheckUICompletedResult can turn it into success if a local UI exists.
            return;
        }

        // A cloud answer without a download URL is treated as a download failure.
        if (TextUtils.isEmpty(uiPackage.data.url)) {
            processCheckUICompletedResult(20006, "download failed", false, "");
            return;
        }

        // The recorded UI package from settings; it is compared with the cloud version ver from
        // here on.
        UIPackage tableUi = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUIPackage();
        if (tableUi != null) {
            // When the recorded package is at least as new as the cloud one, the embedded UI
            // replaces it only if the embedded one is newer still, and the recorded path is
            // reported once a newest local directory exists.
            if (MiscUtils.numericVersionCompare(tableUi.getVersionName(), uiPackage.data.ver) >= 0) {// 本地记录的界面包较新
                if (MiscUtils.numericVersionCompare(applicationContext.getEmbededUIManager().getUIVserion(), tableUi.getVersionName()) > 0) {
                    installEmbededUI();
                }
                String newestUI = getLocalNewestUI();
                if (eventCallbackContext != null && (!TextUtils.isEmpty(newestUI))) {
                    processCheckUICompletedResult(0, "install ok", true, tableUi.getPath());
                    return;
                }
            } else {// 本地记录的界面包版本较旧
                // 内嵌UI的版本不旧于云端，则安装内嵌UI。
                if (MiscUtils.numericVersionCompare(applicationContext.getEmbededUIManager().getUIVserion(), uiPackage.data.ver) >= 0) {
                    // Installed because the embedded version is at least the cloud version, which
                    // makes a download unnecessary; the recorded path is reported if a local UI
                    // directory then exists.
                    installEmbededUI();
                    String newestUI = getLocalNewestUI();
                    if ((eventCallbackContext != null) && (!TextUtils.isEmpty(newestUI))) {
                        processCheckUICompletedResult(0, "install ok", true, tableUi.getPath());
                        return;
                    }
                }
            }
        }
        boolean install = false;
        // Forced when bootMode is 1 or nothing is recorded locally; for example bootMode 0 with a
        // recorded package is not forced.
        if (bootMode == 1 || tableUi == null) {// 强制下载并安装
            install = true;
        }
        // 不强制且本地界面包不旧于云端时，直接使用本地界面包
        if (!install && MiscUtils.numericVersionCompare(tableUi.getVersionName(), uiPackage.data.ver) >= 0) {
            Log.e("app", "start ui error 33%!!!!!!!!!!!!!!!!");
            processCheckUICompletedResult(0, "install ok", true, tableUi.getPath());
            return;
        }

        // 执行下载
        boolean finalInstall = install;

        // From here the cloud package is downloaded on the Cordova thread pool, and the result is
        // reported from that worker thread.
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                String url = uiPackage.data.url;
                Logger.d(url);
                // The service name downloadAndInstallUI is how onServiceResult recognises this
                // download and signals the shared sync object.
                DownloadParameter downloadParameter = new DownloadParameter();
                downloadParameter.setShowProgress(true);
                downloadParameter.setServiceName("downloadAndInstallUI");
                downloadParameter.setUrls(new String[]{url});
                downloadParameter.setTargetDir(UIPackageFileManager.getUIDir(myCordova.getContext()));
                FileUtils.createDir(downloadParameter.getTargetDir());
                // Pauses 1500 ms after creating the UI directory and before starting the download.
                MiscUtils.sleep(1500);
                applicationContext.getDownloadService().download(downloadParameter);
                // Starts as 1, a failure value, and is replaced only by the user state stored by
                // onServiceResult; if anything in the wait throws, it stays 1 and a download
                // failure is reported.
                int downloadState = 1;
                Logger.d(1);
                try {
                    // If the lock cannot be taken, the download is cancelled by URL and 10140
                    // "lock failed" is reported instead of waiting.
                    if (downloadUIPackageSyncObject.tryLock()) {
                        downloadUIPackageSyncObject.wait(120000);
                        if (downloadUIPackageSyncObject != null) {
                            if (downloadUIPackageSyncObject.getUserState() != null) {
                                downloadState = (int) downloadUIPackageSyncObject.getUserState();
                            } else {
                                downloadState = 1;
                            }
                            Logger.d("unlock");
                            downloadUIPackageSyncObject.unlock();
                        } else {
                            downloadState = 1;
                        }
                    } else {
                        applicationContext.getDownloadService().cancel(url);
                        if (eventCallbackContext != null) {
                            processCheckUICompletedResult(10140, "lock failed", false, downloadParameter.getTargetDir());
                        }
                        Logger.d("return");
                        return;
                    }
                } catch (Exception e1) {
                    Logger.d(e1.getLocalizedMessage());
                }
                // Any positive state is a failure reported as 20006; 0, the notification's error
                // code on a clean end, leads on to installation.
                if (downloadState > 0) {
                    if (eventCallbackContext != null) {
                        processCheckUICompletedResult(20006, "download failed", false, downloadParameter.getTargetDir());
                        Logger.d("processCheckUICompletedResult");
                    }
                } else {
                    // Only a forced run installs the downloaded archive; an unforced successful
                    // download reports nothing from here.
                    if (finalInstall) {
                        Logger.d("needInstall");
                        // 下载完成，安装UI包
                        try {
                            UIPackageInstaller uiPackageInstaller = new UIPackageInstaller(myCordova.getContext(), applicationContext.getEnvironmentBuilder().getEnvironment().getSettings());
                            // The archive is expected in the target directory under the file name
                            // taken from the URL.
                            String filePath = downloadParameter.getTargetDir() + "/" + FileUtils.getFileName(url);
                            // Checks for the file up to 3 times and sleeps 500 ms after each miss,
                            // so a missing file costs about 1.5 s before giving up.
                            int wait = 3;
                            boolean fileGot = false;
                            while ((wait > 0) && (!fileGot)) {
                                wait--;
                                fileGot = FileUtils.fileExists(filePath);
                                if (!fileGot) {
                                    try {
                                        Thread.sleep(500);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                            boolean installState = false;
                            // Without the file, installState stays false and 10141 "install
                            // failed" is reported.
                            if (FileUtils.fileExists(filePath)) {
                                installState = uiPackageInstaller.install(filePath);
                                Logger.d("installState");
                            }
                            if (eventCallbackContext != null) {// 通知事件
                                Logger.d("eventCallbackContext != null");
                                if (!installState) {
                                    processCheckUICompletedResult(10141, "install failed", false, downloadParameter.getTargetDir());
                                } else {
                                    processCheckUICompletedResult(0, "install ok", true, downloadParameter.getTargetDir());
                                }
                            } else {
                                Logger.d("eventCallbackContext == null");
                            }
                        } catch (Exception exp) {
                            Logger.d(exp.getLocalizedMessage());
                            if (eventCallbackContext != null) {// 通知事件
                                Logger.d(exp.getLocalizedMessage());
                                processCheckUICompletedResult(10141, "install failed", false, downloadParameter.getTargetDir());
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * 绑定VDI结果
     *
     * @param bindResult 绑定结果
     */
    @Override
    public void onBindVdiResult(final BindResult bindResult) {
        //  返回绑定结果
        JavascriptEvent<BindResult> eventResult = new JavascriptEvent<>();
        // The bind result object is forwarded unchanged as the event data.
        eventResult.setFrom("BoschVdiManager");
        eventResult.setCode("EVENT_BOCSH_VDI_BIND");
        eventResult.setData(bindResult);
        retResult(eventResult.toString(), true);
    }

    @Override
    public void onServiceConnected(final ClientBaseImpl<?, ?> serviceClient) {

    }

    @Override
    public void onServiceDisconnected(final ClientBaseImpl<?, ?> serviceClient) {
    }

    @Override
    public void onServiceResult(final ClientBaseImpl<?, ?> serviceClient, final ServiceInvokeNotification serviceInvokeNotification) {
        // Only the download service client is handled; results from other clients are ignored.
        String clientName = serviceClient.getName();
        switch (clientName) {
            case "DownloadServiceClient":
                DownloadNotification downloadNotification = (DownloadNotification) serviceInvokeNotification;
                // Every download notification is first relayed as a DOWNLOAD_PROGRESS_RESULT
                // event, whatever service started the download.
                sendDownloadProgressChangedEvent(downloadNotification);
                if (serviceInvokeNotification.getServiceName().equals("downloadAndInstallUI")) {
                    Logger.d("downloadUIPackageSyncObject != null");
                    if (downloadUIPackageSyncObject != null) {
                        // A download counts as ended when canceled, failed, carrying a non-zero
                        // error code, or in state END with current size at least the total, e.g.
                        // 1000 of 1000 bytes.
                        if (downloadNotification.isCanceled() || downloadNotification.isHasError() || downloadNotification.getErrorCode() != 0 ||
                                (downloadNotification.getCurrentSize() >= downloadNotification.getTotalSize() && downloadNotification.getState().equals("END"))) {// 下载结束（完成、出错或取消）
                            try {
                                Logger.d("downloadUIPackageSyncObject != null");
                                downloadUIPackageSyncObject.tryLock();
                                // A canceled or failed download stores its error code, or 500 when
                                // that code is 0, so the waiting worker sees a positive value and
                                // reports failure.
                                if (downloadNotification.isCanceled() || downloadNotification.isHasError()) {// 出错，或已取消，直接唤醒等待线程
                                    if (downloadNotification.getErrorCode() != 0) {
                                        downloadUIPackageSyncObject.setUserState(serviceInvokeNotification.getErrorCode());
                                        Logger.d("serviceInvokeNotification.getErrorCode()");
                                    } else {
                                        downloadUIPackageSyncObject.setUserState(500);
                                        Logger.d("/随便给个错误码，以便使得安装线程知");
                                    }
                                } else {
                                    // A normal end stores the notification's error code, so a
                                    // clean END with code 0 lets the worker go on to install.
                                    downloadUIPackageSyncObject.setUserState(serviceInvokeNotification.getErrorCode());
                                    Logger.d("serviceInvokeNotification.getErrorCode()");
                                }
                                Logger.d("downloadUIPackageSyncObject.signAll()");
                                // Wakes the UI download worker in checkUICompleted, which reads
                                // the user state stored just above.
                                downloadUIPackageSyncObject.signAll();
                                if (downloadUIPackageSyncObject != null) {
                                    downloadUIPackageSyncObject.unlock();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * 获取诊断包信息响应
     *
     * @param packageInfo               诊断包信息
     * @param serviceInvokeNotification 服务通知
     */
    @Override
    public void onPMGetPackageInfo(final DiagnosticPackageInfo packageInfo, final DiagnosticPackageServiceNotification serviceInvokeNotification) {
        if (eventCallbackContext == null) {
            return;
        }
        JavascriptEvent<DiagnosticPackageInfo> eventResult = new JavascriptEvent<>();
        eventResult.setCode("LOCAL_PACKAGE_INFO");
        eventResult.setData(packageInfo);
        eventResult.setFrom("PackageManager");
        retResult(eventResult.toString(), true);
    }

    /**
     * 获得诊断包树响应
     *
     * @param packageTree               诊断包树
     * @param serviceInvokeNotification 服务通知
     */
    @Override
    public void onPMGetPackageTree(final DiagnosticPackageMenuNode packageTree, final DiagnosticPackageServiceNotification serviceInvokeNotification) {
        Logger.d("get package tree.");
    }

    /**
     * 安装诊断包完成
     *
     * @param packageId     包ID
     * @param archiveFile   安装包全路径
     * @param partialUpdate 是否部分升级
     * @param isSuccess     是否成功
     * @param errorCode     错误码：0 成功
     * @param errorText     错误文本
     */
    @Override
    public void onPMInstallCompleted(final String packageId, final String archiveFile, final boolean partialUpdate, final boolean isSuccess, final int errorCode, final String errorText) {
        // The archive is deleted before the callback check, so it is removed even when no front
        // end is listening.
        FileUtils.deleteFile(archiveFile);
        if (eventCallbackContext == null) {
            return;
        }

        JavascriptEvent<JavascriptEvent.PackageInstallResult> eventResult = new JavascriptEvent<>();
        eventResult.setCode("PACKAGE_INSTALL_RESULT");
        JavascriptEvent.PackageInstallResult pir = new JavascriptEvent.PackageInstallResult();
        // Install results carry the archive path as path, while uninstall results below carry the
        // package ID in the same field.
        pir.path = archiveFile;
        pir.success = isSuccess;
        pir.errorCode = errorCode;
        pir.errorText = errorText;
        eventResult.setData(pir);
        eventResult.setFrom("PackageManager");
        retResult(eventResult.toString(), true);
    }

    /**
     * 卸载诊断包完成
     *
     * @param packageId 包ID
     * @param isSuccess 是否成功
     * @param errorCode 错误码：0 成功
     * @param errorText 错误文本
     */
    @Override
    public void onPMUninstallCompleted(final String packageId, final boolean isSuccess, final int errorCode, final String errorText) {
        if (eventCallbackContext == null) {
            return;
        }
        JavascriptEvent<JavascriptEvent.PackageInstallResult> eventResult = new JavascriptEvent<>();
        eventResult.setCode("PACKAGE_UNINSTALL_RESULT");
        JavascriptEvent.PackageInstallResult pir = new JavascriptEvent.PackageInstallResult();
        // The package ID goes in the path field, so the front end reuses the install result shape.
        pir.path = packageId;
        pir.success = isSuccess;
        pir.errorCode = errorCode;
        pir.errorText = errorText;
        eventResult.setData(pir);
        eventResult.setFrom("PackageManager");
        retResult(eventResult.toString(), true);
    }

    @Override
    public void onPMBatchInstallPreparing(final DiagnosticPackageInstallerEventArguments args) {
        // Preparing and progress share the same source and event code, so the front end tells them
        // apart by the arguments object.
        JavascriptEvent<DiagnosticPackageInstallerEventArguments> eventResult = new JavascriptEvent<>();
        eventResult.setFrom("LocalPackageCopy");
        eventResult.setData(args);
        eventResult.setCode("BATCH_INSTALL_STATE");
        retResult(eventResult.toString(), true);
    }

    @Override
    public void onPMBatchInstallProgress(final DiagnosticPackageInstallerEventArguments args) {
        JavascriptEvent<DiagnosticPackageInstallerEventArguments> eventResult = new JavascriptEvent<>();
        eventResult.setFrom("LocalPackageCopy");
        eventResult.setData(args);
        eventResult.setCode("BATCH_INSTALL_STATE");
        retResult(eventResult.toString(), true);
    }

    @Override
    public void onPMBatchInstallCompleted(final DiagnosticPackageInstallerEventArguments args) {

    }

    @Override
    public void onPMDisconnect() {
    }

    @Override
    public void onPMReady() {
    }

    /**
     * 当通道打开时。。。
     *
     * @param channel
     */
    @Override
    public void onChannelOpened(final VCIChannelImpl channel) {
        // On devices with an integrated VCI, channel open and close events are not reported to the
        // front end.
        if (DeviceCompat.isVCIIntegrated(ContextHolder.getContext())) {
            return;
        }
        checkAvailableChannels();
    }

    /**
     * 当通道关闭时。。
     *
     * @param channel
     * @param reason
     */
    @Override
    public void onChannelClosed(final VCIChannelImpl channel, final VCIDevice.ChannelCloseReason reason) {
        if (DeviceCompat.isVCIIntegrated(ContextHolder.getContext())) {
            return;
        }
        checkAvailableChannels();
    }

    @Override
    public void onChannelChanged(final VCIChannelImpl oldChannel, final VCIChannelImpl newChannel) {

    }

    @Override
    public void onDummyServiceConnected(final DummyClientBaseImpl serviceClient) {

    }

    @Override
    public void onDummyServiceDisconnected(final DummyClientBaseImpl serviceClient) {

    }

    @Override
    public void onDummyServiceResult(final DummyClientBaseImpl serviceClient, final ServiceInvokeNotification response) {

    }

    /**
     * 数据流播放通知
     *
     * @param notification 数据流播放通知
     */
    @Override
    public void onDataStreamPlayNotify(final DataStreamPlayerNotification notification) {
        JavascriptEvent.DataStreamPlayerState data = new JavascriptEvent.DataStreamPlayerState();
        // Copies the three known states into optCode; any other state leaves optCode unset.
        switch (notification.getState()) {
            case "START":
                data.optCode = "START";
                break;
            case "FRAME":
                data.optCode = "FRAME";
                break;
            case "STOP":
                data.optCode = "STOP";
                break;
        }
        // state is set to true for every notification; errors travel inside the notification
        // object.
        data.state = true;
        data.notification = notification;
        JavascriptEvent<JavascriptEvent.DataStreamPlayerState> eventResult = new JavascriptEvent<>();
        eventResult.setFrom("DataStreamPlayer");
        eventResult.setData(data);
        eventResult.setCode("DATA_STREAM_PLAYER_STATE");
        Logger.d("C/T: " + data.notification.getCurrentFrameIndex() + "/" + data.notification.getFrameCount() + ", ErrorCode: " + data.notification.getErrorCode() + ", OptCode: " + data.optCode);
        retResult(eventResult.toString(), true);
    }

    @Override
    public void onLocalPackageCacheUpdated() {
        // Nothing is posted when the cache has no JSON, which also skips the TPMS model info that
        // follows it.
        String cacheJson = applicationContext.getLocalPackageCache().getCacheJson();
        if (!TextUtils.isEmpty(cacheJson)) {
            postLocalPackageCacheUpdated(cacheJson);
        }
    }

    @Override
    public void onVINDatabaseUninstalled(final String path, final Exception e, final int errorCode) {

    }

    @Override
    public void onVINDatabaseInstalled(final String path, final String packageId, final Exception e, final int errorCode) {
        // The installer is stopped and its listener cleared before reporting, so one install
        // produces one VIN_DATABASE_STATE event.
        applicationContext.getVinDatabaseManager().getInstaller().stop();
        applicationContext.getVinDatabaseManager().getInstaller().setListener(null);
        JavascriptEvent.VINDatabaseState vds = new JavascriptEvent.VINDatabaseState();
        vds.optCode = "INSTALL";
        vds.optStat = "END";
        // Success means error code 0; the exception, if any, is only logged and does not change
        // the state.
        vds.state = (errorCode == 0);
        if (e != null) {
            Logger.e(e.getMessage());
        }
        JavascriptEvent<JavascriptEvent.VINDatabaseState> eventResult = new JavascriptEvent<>();
        eventResult.setFrom("VINDatabase");
        eventResult.setData(vds);
        eventResult.setCode("VIN_DATABASE_STATE");
        retResult(eventResult.toString(), true);
    }

    /**
     * VIN登录上传状态更改
     */
    @Override
    public void onVINUploaderStateChanged(final VINUploader.VINUploaderState state) {
        // 直接返回结果
        JavascriptEvent.UploadVinResult data = new JavascriptEvent.UploadVinResult();
        data.errorCode = state.errorCode;
        data.errorText = state.errorText;
        // state is derived from the error code: true exactly when it is 0.
        data.state = (state.errorCode == 0);
        JavascriptEvent<JavascriptEvent.UploadVinResult> eventResult = new JavascriptEvent<>();
        eventResult.setFrom("VINUploader");
        eventResult.setData(data);
        eventResult.setCode("UPLOAD_VIN_RESULT");
        retResult(eventResult.toString(), true);
    }

    @Override
    public void onVCIFirmwareUpgradeProgressChanged(final int percent) {

    }

    @Override
    public void onZooFirmwareUpgradeProgressChanged(final int percent) {

    }

    @Override
    public void onFirmwareUpgradeResult(final int errorCode) {
        // Removes this listener first, so each registration receives one upgrade result.
        applicationContext.getVciFirmwareUpgradeManager().removeEventListener(this);
        JavascriptEvent<Integer> eventResult = new JavascriptEvent<>();
        eventResult.setCode("VCI_FW_UPGRADE");
        eventResult.setData(errorCode);
        eventResult.setFrom("VCIInformation");
        retResult(eventResult.toString(), true);
    }

    @Override
    public void onScreenState(final int state) {

    }

    @Override
    public void startActivityForResult(final Intent intent, final int requestCode) {
        // Launched with the plugin as receiver, so Cordova routes the activity result back to the
        // plugin.
        myCordova.startActivityForResult(plugin, intent, requestCode);
    }

    @Override
    public void onPrintSuccess(final String path) {
        JavascriptEvent.PrintPdfState state = new JavascriptEvent.PrintPdfState();
        // Success reports the printed file path; onPrintFailed below sends the same event code
        // with state false and no path.
        state.state = true;
        state.filePath = path;
        JavascriptEvent<JavascriptEvent.PrintPdfState> eventResult = new JavascriptEvent<>();
        eventResult.setFrom("PdfPrinter");
        eventResult.setData(state);
        eventResult.setCode("PRINT_PDF_RESULT");
        retResult(eventResult.toString(), true);
    }

    @Override
    public void onPrintFailed() {
        JavascriptEvent.PrintPdfState state = new JavascriptEvent.PrintPdfState();
        state.state = false;
        state.filePath = null;
        JavascriptEvent<JavascriptEvent.PrintPdfState> eventResult = new JavascriptEvent<>();
        eventResult.setFrom("PdfPrinter");
        eventResult.setData(state);
        eventResult.setCode("PRINT_PDF_RESULT");
        retResult(eventResult.toString(), true);
    }

    /**
     * WIFI状态更改
     *
     * @param newState
     */
    @Override
    public void onWifiStateChanged(final int newState) {
        // The raw Wi-Fi state integer is forwarded without mapping.
        JavascriptEvent<Integer> eventResult = new JavascriptEvent<>();
        eventResult.setCode("WIFI_STATE");
        eventResult.setData(newState);
        eventResult.setFrom("WifiManager");
        retResult(eventResult.toString(), true);

    }

    /**
     * WIFI扫描结果
     *
     * @param scanResults
     */
    @Override
    public void onWifiScanResult(final List<WifiInformation> scanResults) {
        JavascriptEvent<List<WifiInformation>> eventResult = new JavascriptEvent<>();
        eventResult.setCode("WIFI_SCAN_RESULT");
        eventResult.setData(scanResults);
        eventResult.setFrom("WifiManager");
        retResult(eventResult.toString(), true);
    }

    /**
     * 数据流页流面关闭，直接返回到主页面
     */
    @Override
    public void onDataStreamPageFinished() {
        // 如果是手机则不执行事件
        if (DeviceUtil.isMobilePhoneProducts()) {
            return;
        }
        // Brings MainActivity back to the front from the application context; phone products
        // return before this and keep the current screen.
        Intent intent = new Intent(ContextHolder.getContext(), MainActivity.class);
        // Android versions below 6 get only NEW_TASK and CLEAR_TOP; newer versions also add
        // SINGLE_TOP and REORDER_TO_FRONT.
        if (DeviceUtil.isAndroidBelow6()) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        ContextHolder.getContext().startActivity(intent);
    }

    private void postLocalPackageCacheUpdated(final String localPackageCacheJson) {
        if (eventCallbackContext == null) {
            return;
        }
        JavascriptEvent<Integer> eventResult = new JavascriptEvent<>();
        eventResult.setCode("LOCAL_PACKAGE_LIST");
        new JavascriptEvent.PackageInstallResult();
        // The integer 1234 is set as data and then each occurrence of the text 1234 in the
        // serialized event is replaced by the cache JSON, so that JSON is placed into the event
        // text directly instead of being serialized again.
        eventResult.setData(1234);
        eventResult.setFrom("PackageManager");
        retResult(eventResult.toString().replace("1234", localPackageCacheJson), true);
        // TPMS model info is posted after each package list update, and only when its JSON is
        // non-empty.
        postLocalTPPackageModelInfo();
    }

    private void postLocalTPPackageModelInfo() {
        String json = applicationContext.getLocalPackageCache().getTpmsPackageInfoJson();
        if (TextUtils.isEmpty(json)) {
            return;
        }
        if (eventCallbackContext == null) {
            return;
        }
        JavascriptEvent<Integer> eventResult = new JavascriptEvent<>();
        eventResult.setCode("LOCAL_TP_MODEL_INFO");
        // Same 1234 text replacement as the package list event, here splicing in the TPMS package
        // info JSON.
        eventResult.setData(1234);
        eventResult.setFrom("PackageManager");
        retResult(eventResult.toString().replace("1234", json), true);
    }

    /**
     * 保存操作记录
     * <p>
     * 操作记录上传数据
     */
    private void saveRecord(DiagnosticMessage message) {
        // A null message or empty body saves nothing.
        if (message == null || StringUtil.isNullOrEmpty(message.getBody())) {
            return;
        }
        // The body is parsed as a DiagnosisLog and stamped with the package version and name set
        // on this object.
        DiagnosisLog operatingRecord = JSON.parseObject(message.getBody(), DiagnosisLog.class);
        if (operatingRecord != null) {
            operatingRecord.pack_ver = diagnosePackageVersion;
            operatingRecord.packagename = diagnosePackageName;
            boolean result = false;
            // Upload is tried only when the network is available; the record is marked uploaded
            // only if the uploader returns true, and it is saved locally either way.
            if (applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable()) {
                result = applicationContext.getReportDataUploader().upLoadOperatingRecord(operatingRecord, 3);
            }
            if (result) {
                operatingRecord.setUpload(result);
            }

            // 保存文件
            String recordFileDir = DiagnosticPackageFileManager.getOperatingRecordPath(ContextHolder.getContext());
            // Existing records are looked up first in the OperatingRecord shared preference and,
            // if that is empty, in file.json in the record directory.
            String recordText = SharedPreferencesHelper.getInstance().get("OperatingRecord", "");
            String filePath = recordFileDir + "/file.json";
            List<DiagnosisLog> list = new ArrayList<>();
            File file = new File(filePath);
            // The stored records are merged only when file.json exists; without the file, a new
            // one-record list is saved and the preference text is ignored.
            if (file.exists()) {
                if (StringUtil.isNullOrEmpty(recordText)) {
                    recordText = DiagnosticPackageFileManager.readLocalJson(filePath);
                    if (StringUtil.isNullOrEmpty(recordText)) {
                        list.add(operatingRecord);
                        OperationRecordUtils.saveRecordTempData(list, recordFileDir);
                    } else {
                        // The new record is inserted at index 0, so the saved list runs newest
                        // first; text that parses to null is replaced by a one-record list.
                        ArrayList<DiagnosisLog> _list = JSON.parseObject(recordText, new TypeReference<ArrayList<DiagnosisLog>>() {
                        });
                        if (_list != null) {
                            // [0] 为最新数据
                            _list.add(0, operatingRecord);
                            OperationRecordUtils.saveRecordTempData(_list, recordFileDir);
                        } else {
                            list.add(operatingRecord);
                            OperationRecordUtils.saveRecordTempData(list, recordFileDir);
                        }
                    }
                } else {
                    ArrayList<DiagnosisLog> _list = JSON.parseObject(recordText, new TypeReference<ArrayList<DiagnosisLog>>() {
                    });
                    if (_list != null) {
                        // [0] 为最新数据
                        _list.add(0, operatingRecord);
                        OperationRecordUtils.saveRecordTempData(_list, recordFileDir);
                    } else {
                        list.add(operatingRecord);
                        OperationRecordUtils.saveRecordTempData(list, recordFileDir);
                    }
                }
            } else {
                // No file yet: the saved list starts with just this record.
                list.add(operatingRecord);
                OperationRecordUtils.saveRecordTempData(list, recordFileDir);
            }
        }
    }

    /**
     * 处理诊断路径消息
     *
     * @param path 诊断路径
     */
    private void processDiagnosticUserMessageForDiagnosticPath(String path) {
        // Forwards the decoded diagnostic path as the data of a DIAGNOSTIC_PATH event.
        Logger.d("诊断路径:" + path);
        JavascriptEvent<String> eventResult = new JavascriptEvent<>();
        eventResult.setCode("DIAGNOSTIC_PATH");
        eventResult.setData(path);
        eventResult.setFrom("DAVMService");
        retResult(eventResult.toString(), true);
    }

    /**
     * 处理VIN扫描（动作）开始消息
     */
    private void processDiagnosticUserMessageForScanningVinBegin() {
        // VIN_SCAN_BEGIN carries an empty string as data; the VIN arrives later with VIN_SCAN_END.
        Logger.d("VIN 扫描开始消息");
        JavascriptEvent<String> eventResult = new JavascriptEvent<>();
        eventResult.setCode("VIN_SCAN_BEGIN");
        eventResult.setData("");
        eventResult.setFrom("DAVMService");
        retResult(eventResult.toString(), true);
    }

    /**
     * 处理VIN扫描（动作）结束消息
     *
     * @param vin VIN码
     */
    private void processDiagnosticUserMessageForScanningVinEnd(String vin) {
        Logger.d("扫描VIN结果:" + vin);
        JavascriptEvent<String> eventResult = new JavascriptEvent<>();
        eventResult.setCode("VIN_SCAN_END");
        eventResult.setData(vin);
        eventResult.setFrom("DAVMService");
        retResult(eventResult.toString(), true);
    }

    private void processDiagnosticUserMessageForVinDetail(String json) {
        Logger.d("VIN 详情:" + json);
        // Empty text yields null data rather than a parse attempt; non-empty text is parsed as a
        // VinDetailMessage.
        VinDetailMessage message = !TextUtils.isEmpty(json) ? JSON.parseObject(json, VinDetailMessage.class) : null;
        JavascriptEvent<VinDetailMessage> eventResult = new JavascriptEvent<>();
        eventResult.setCode("VIN_DETAIL");
        eventResult.setFrom("DiagnosticPackageRunner");
        eventResult.setData(message);
        retResult(eventResult.toString(), true);
    }

    private void processDiagnosticUserMessageForSelfTestResultNew(String allpjson) {
        // The self-test JSON string is forwarded as is, and no source is set on this event.
        JavascriptEvent<String> eventResult = new JavascriptEvent<>();
        eventResult.setCode("EVENT_SELF_TEST_RESULT_NEW");
        eventResult.setData(allpjson);
        retResult(eventResult.toString(), true);
    }

    /**
     * 处理自检项目结果
     *
     * @param item  自检项目
     * @param value 自检结果；PASS or FAIL(true 表示PASS)
     */
    private void processDiagnosticUserMessageForSelfTestResult(int item, boolean value) {
        Logger.d("自检项目： " + item + ":" + (value ? "PASS" : "FAIL"));
        // Wraps the item number and PASS/FAIL flag decoded from message code 5.
        JavascriptEvent.SelfTestItemResult selfTestItemResult = new JavascriptEvent.SelfTestItemResult();
        selfTestItemResult.item = item;
        selfTestItemResult.state = value;

        JavascriptEvent<JavascriptEvent.SelfTestItemResult> eventResult = new JavascriptEvent<>();
        eventResult.setCode("SELF_TEST_RESULT");
        eventResult.setFrom("DiagnosticPackageRunner");
        eventResult.setData(selfTestItemResult);
        retResult(eventResult.toString(), true);
    }

    private void processCheckUICompletedResult(int errorCode, String msg, boolean installState, String path) {
        String newestPath;
        // Any failure is turned into success when a local UI directory exists: for example 20006
        // "download failed" becomes 0 "ok" with success true and that directory as path.
        if (errorCode > 0) {// 本来下载失败了，但UI本地存在，就返回成功状态！
            newestPath = getLocalNewestUI();
            if (!TextUtils.isEmpty(newestPath)) {
                errorCode = 0;
                msg = "ok";
                installState = true;
                path = newestPath;
            }
        }
        JavascriptEvent.PackageInstallResult pir = new JavascriptEvent.PackageInstallResult();
        pir.errorText = msg;
        pir.errorCode = errorCode;
        pir.success = installState;
        pir.path = path;
        JavascriptEvent<JavascriptEvent.PackageInstallResult> eventResult = new JavascriptEvent<>();
        eventResult.setFrom("downloadAndInstallUI");
        eventResult.setData(pir);
        eventResult.setCode("UI_INSTALL_RESULT");
        retResult(eventResult.toString(), true);
    }

    /**
     * 安装嵌入UI
     *
     * @return 安装路径
     */
    private String installEmbededUI() {
        // 解压出嵌入的UI包
        String embededUiPath = applicationContext.getEmbededUIManager().releaseEmbededUISync();
        // Extracts the embedded UI package synchronously and installs it; returns the newest local
        // UI directory on success, otherwise "".
        return (applicationContext.getUiPackageInstaller().install(embededUiPath)) ? getLocalNewestUI() : "";
    }

    /**
     * Any exception while locating the newest UI directory is logged and yields "", which callers
     * treat as no local UI.
     */
    private String getLocalNewestUI() {
        String localNewestUI = "";
        try {
            localNewestUI = UIPackageFileManager.getNewestUIDir(myCordova.getContext());
        } catch (Exception ex) {
            localNewestUI = "";
            Logger.e("本地IU检查失败:" + ex.getMessage());
        }
        return localNewestUI;
    }

    /**
     * 发送下载进度更改事件
     */
    private void sendDownloadProgressChangedEvent(DownloadNotification notification) {
        // Returns before building the event when no front end is listening.
        if (eventCallbackContext == null) {
            return;
        }
        JavascriptEvent.DownloadProgressResult downloadProgressResult = new JavascriptEvent.DownloadProgressResult();
        downloadProgressResult.currentSize = notification.getCurrentSize();
        downloadProgressResult.owner = notification.getServiceName();
        downloadProgressResult.totalSize = notification.getTotalSize();
        downloadProgressResult.url = notification.getUrl();
        // The notification's service name becomes owner, which lets the front end tell UI
        // downloads from other downloads.
        downloadProgressResult.progress = notification.getProgress();
        JavascriptEvent<JavascriptEvent.DownloadProgressResult> eventResult = new JavascriptEvent<>();
        eventResult.setCode("DOWNLOAD_PROGRESS_RESULT");
        eventResult.setData(downloadProgressResult);
        eventResult.setFrom("downloader");
        retResult(eventResult.toString(), true);

    }

    private void sendPluginResult(final CallbackContext context, String data) {
        // 设置插件结果
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, data);
        // 发送结果
        context.sendPluginResult(pluginResult);
    }

    /**
     * All events here go to the current eventCallbackContext.
     */
    private void retResult(String data, boolean keepCallback) {
        retResult(eventCallbackContext, data, keepCallback);
    }

    private void retResult(CallbackContext context, String data, boolean keepCallback) {
        // A null context drops the result without error.
        if (context != null) {
            // 设置插件结果
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, data);
            // Keeping the callback lets one front-end callback receive a stream of events instead
            // of being closed after the first result.
            pluginResult.setKeepCallback(keepCallback);
            // 发送结果
            context.sendPluginResult(pluginResult);
        }
    }

    /**
     * Sends an OperatingResult carrying only an error code and message, with no Result payload.
     */
    private void updateReturn(String fromStr, String code, int errorCode, String errorText) {
        JavascriptEvent<OperatingResult<List<String>>> eventResult = new JavascriptEvent<>();
        eventResult.setFrom(fromStr);
        eventResult.setCode(code);
        OperatingResult<List<String>> data = new OperatingResult<>();
        data.ErrorCode = errorCode;
        data.Message = errorText;
        eventResult.setData(data);
        retResult(eventResult.toString(), true);
    }

    private void checkAvailableChannels() {

        // Channel state sent to the front end: 0 none, 1 Bluetooth or Wi-Fi (types 4 or 2), 2 USB
        // (type 8 with the USB channel ready).
        List<VCIChannelImpl> channels = applicationContext.getLegacyVCIDetector().getAvailableChannels();
        // 通道状态：0未连接，1蓝牙/WiFi方式连接，2 USB方式连接
        int isChannelOpen = 0;
        //支持USB方式连接
        boolean isSupportUSB = false;
        // 存在其他(蓝牙/WiFi)通道
        boolean isOtherChannel = false;
        if (channels != null && channels.size() > 0) {
            for (VCIChannelImpl channel : channels) {
                if (channel.getChannelType() == 8) {
                    isSupportUSB = true;
                }
                if (channel.getChannelType() == 4 ||
                        channel.getChannelType() == 2) isOtherChannel = true;// 代表(蓝牙/WiFi)
            }
            // A type-8 channel counts as USB only when the USB channel reports ready; otherwise a
            // type 4 or 2 channel gives 1.
            boolean usbConfigurationOk = UsbDeviceManager.getInstance().isUsbChannelReady();
            if (isSupportUSB && usbConfigurationOk) isChannelOpen = 2;//USB方式连接
            else if (isOtherChannel) isChannelOpen = 1;//(蓝牙/WiFi)方式连接
        }
        // USB readiness overrides the list: with no channels at all but a ready USB channel, the
        // state is still 2.
        if (UsbDeviceManager.getInstance().isUsbChannelReady()) isChannelOpen = 2;// usb可用
        // The same state is also sent directly to the data stream screen through
        // DataStreamActivityRpc after the event is posted.
        JavascriptEvent<Integer> eventResult = new JavascriptEvent<>();
        eventResult.setFrom("EVENT_CHANNEL_PROTOCOL");
        eventResult.setData(isChannelOpen);
        eventResult.setCode("EVENT_CHANNEL_PROTOCOL");
        Logger.i("OnChannel: " + isChannelOpen);
        retResult(eventResult.toString(), true);
        // 直接通知数据流界面通道状态
        DataStreamActivityRpc.sendConnectionStatus(isChannelOpen);
    }
}
