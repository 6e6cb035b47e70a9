/*
 * Runs cloud ECU-data operations on a dedicated scheduled handler thread and reports each outcome
 * to the registered listeners. Most public request methods start the machine if needed and post a
 * message code. handleMessage hands each code to a private worker. The worker calls an ECU-data,
 * OSS or auth cloud service, normalizes error codes through fixedErrorCode, and passes the result
 * to post methods that loop over a snapshot of the listener list. A file download first fetches an
 * authorized URL, then queues a DownloadTaskManager task whose callbacks return here; a finished
 * download queues a second message that reports the key to the ECU-data service. login,
 * getPlanModel, getUIControlInfo and the OSS upload helpers run synchronously on the caller's
 * thread.
 */
package com.draronex.appcore.ecudata;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.diagnosis.PtInfoProcessor;
import com.draronex.dcloud.CloudAddress;
import com.draronex.dcloud.ECNMaterialService;
import com.draronex.dcloud.EcuDataQCService;
import com.draronex.dcloud.EcuDataService;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.OSSCloudService;
import com.draronex.dcloud.models.CheckUploadParameter;
import com.draronex.dcloud.models.ECUDataListResult;
import com.draronex.dcloud.models.GetAuthFileParameter;
import com.draronex.dcloud.models.GetUploadUrlResult;
import com.draronex.dcloud.models.ListFileParameter;
import com.draronex.dcloud.models.ListFileResult;
import com.draronex.dcloud.models.ListQCFileParameter;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OSSBaseModel;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.ReqUploadUrlParmeter;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.UploadFileParmeter;
import com.draronex.dcloud.models.UserScoreParameter;
import com.draronex.dcloud.models.UserScoreResult;
import com.draronex.diagnostic.download.DownloaderBase;
import com.draronex.diagnostic.download.standalone.DownloadTaskManager;
import com.draronex.diagnostic.download.standalone.IDownloadTaskListener;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.log.LogCollectionUtils;
import com.draronex.diagnostic.fwcom.net.HttpHelper;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;
import com.draronex.settings.ApplicationEnvironment;
import com.draronex.settings.ModelProfile;
import com.ralmezo.platform.MyExport;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Acts both as the scheduler that owns the worker thread and as the listener for its own download
 * tasks, so download progress is relayed to the same listeners that receive request results.
 */
public class ECUDataManager extends ScheduleMachine implements IDownloadTaskListener {

    /**
     * Created lazily by doDownloadFile on the first download, with this instance as the task
     * listener; it is reused for all later downloads.
     */
    private DownloadTaskManager downloadTaskManager;

    /**
     * Message codes read by handleMessage; each public request method posts one of them, and the
     * two listFile overloads share WHAT_LIST_FILE.
     */
    private static final int WHAT_LIST_FILE = 0;
    private static final int WHAT_DOWNLOAD = 1;
    private static final int WHAT_SCORE = 2;
    private static final int WHAT_DOWNLOAD_FILE = 3;
    private static final int WHAT_LOCAL_BACKUPS = 4;
    private static final int WHAT_LOCAL_UPDATA_BACKUPS = 5;
    private static final int WHAT_Vin = 7;

    /**
     * Guarded by its own monitor in add, remove and snapshotListeners, so listeners can be
     * registered from any thread while the worker thread is notifying.
     */
    private List<IECUDataManagerEventListener> callbacks;
    private ApplicationEnvironment environment;
    /**
     * Codes that fixedErrorCode substitutes for raw service codes; 20002 is also used for a null
     * service result and for a failed download authorization.
     */
    private static final int ERR_CLOUD_SERVICE_FAILED = 20002;
    private static final int ERR_CLOUD_PARAM_FORMAT_INVALID = 20102;
    private static final int ERR_CLOUD_ECU_DATA_FILE_LOST = 20207;

    private ApplicationContext applicationContext;

    /**
     * The environment is captured once here; doUploadFile and doDownloadOSSFile fetch it again
     * from the builder at run time.
     */
    public ECUDataManager(ApplicationContext applicationContext) {
        super("ECU_DATA$1");
        this.applicationContext = applicationContext;
        environment = applicationContext.getEnvironmentBuilder().getEnvironment();
        callbacks = new ArrayList<>();
    }

    /**
     * Returns the live list rather than a copy, so a caller iterating it while another thread
     * registers a listener should synchronize on the list to avoid a
     * ConcurrentModificationException.
     */
    public List<IECUDataManagerEventListener> getEventListeners() {
        return this.callbacks;
    }

    /**
     * Null and already-registered listeners are ignored, so each listener receives every event
     * only once.
     */
    public void addEventListener(IECUDataManagerEventListener eventListener) {
        synchronized (callbacks) {
            if (null == eventListener) return;
            if (this.callbacks.contains(eventListener)) return;
            this.callbacks.add(eventListener);
        }
    }

    /**
     * Removing a null or unregistered listener does nothing.
     */
    public void removeEventListener(IECUDataManagerEventListener eventListener) {
        synchronized (callbacks) {
            if (null == eventListener) return;
            if (!this.callbacks.contains(eventListener)) return;
            this.callbacks.remove(eventListener);
        }
    }

    /**
     * Queues the request 10 ms ahead and returns at once; false only means no handler was
     * available after starting, and the result arrives later through onECUDataListFileCompleted.
     */
    public boolean listFile(ListFileParameter parameter) {
        startIfNecessary();
        Handler handler = getScheduleHandlerIfAvailable();
        if (null == handler) return false;
        Message msg = handler.obtainMessage(WHAT_LIST_FILE);
        msg.obj = parameter;
        handler.sendMessageDelayed(msg, 10);
        return true;
    }

    /**
     * Shares the message code with the other overload; handleMessage picks the cast by the running
     * package name, not by the argument type, so the overload used must match the build it runs
     * in.
     */
    public boolean listFile(ListQCFileParameter parameter) {
        startIfNecessary();
        Handler handler = getScheduleHandlerIfAvailable();
        if (null == handler) return false;
        Message msg = handler.obtainMessage(WHAT_LIST_FILE);
        msg.obj = parameter;
        handler.sendMessageDelayed(msg, 10);
        return true;
    }

    /**
     * The three values travel in a Bundle instead of msg.obj and are unpacked under
     * WHAT_LOCAL_BACKUPS; the answer comes through onECUDataLocalBackupsCompleted.
     */
    public boolean getEcuDataLocalBackups(String parent_abs_path, String keyword, boolean searchSubdir) {
        startIfNecessary();
        Handler handler = getScheduleHandlerIfAvailable();
        if (null == handler) return false;
        Message msg = handler.obtainMessage(WHAT_LOCAL_BACKUPS);
        Bundle bundle = new Bundle();
            bundle.putString("path", parent_abs_path);
        bundle.putString("keyword", keyword);
        bundle.putBoolean("searchSubdir", searchSubdir);
        msg.setData(bundle);
        handler.sendMessageDelayed(msg, 2);
        return true;
    }
    /**
     * Queues the three-step upload done by doUploadFile; its outcome is delivered through
     * onECUDataUpdateNotificationCompleted.
     */
    public boolean UpdataEcuDataLocalFile(UploadFileParmeter.ReqUploadFileParmeter fileParmeter) {
        startIfNecessary();
        Handler handler = getScheduleHandlerIfAvailable();
        if (null == handler) return false;

        Message msg = handler.obtainMessage(WHAT_LOCAL_UPDATA_BACKUPS);
            msg.obj = fileParmeter;
        handler.sendMessageDelayed(msg, 10);
        return true;
    }

    /**
     * Runs synchronously on the caller's thread with no message and no listener callback.
     */
    public boolean delEcuDataLocalBackups(String filename) {
        return  EcuDataUtils.delLocalBackups(filename);
    }

    /**
     * Also called from onDownloadCompleted with the download's user state, which carries the file
     * key given to doDownloadFile.
     */
    public boolean notifyDownloadingSuccess(String keyPath) {
        startIfNecessary();
        Handler handler = getScheduleHandlerIfAvailable();
        if (null == handler) return false;
        Message msg = handler.obtainMessage(WHAT_DOWNLOAD);
        msg.obj = keyPath;
        handler.sendMessageDelayed(msg, 10);
        return true;
    }

    /**
     * The score result is passed through fixedErrorCode and delivered through
     * onECUDataScoreCompleted.
     */
    public boolean scoreFile(UserScoreParameter parameter) {
        startIfNecessary();
        Handler handler = getScheduleHandlerIfAvailable();
        if (null == handler) return false;
        Message msg = handler.obtainMessage(WHAT_SCORE);
        msg.obj = parameter;
        handler.sendMessageDelayed(msg, 10);
        return true;
    }

    /**
     * Posts WHAT_Vin; the parameter is put on the message, but handleMessage does not read it.
     */
    public boolean serviceMaterial(UserScoreParameter parameter) {
        startIfNecessary();
        Handler handler = getScheduleHandlerIfAvailable();
        if (null == handler) return false;
        Message msg = handler.obtainMessage(WHAT_Vin);
        msg.obj = parameter;
        handler.sendMessageDelayed(msg, 10);
        return true;
    }

    /**
     * Refuses to queue unless a current session with a non-null Result exists, because
     * doDownloadOSSFile may need that session's ID for the auth request; each refusal adds one
     * line to the collected log.
     */
    public boolean downloadFile(DownloadOSSFileParameter parameter) {
        StringBuilder sb = new StringBuilder();
        startIfNecessary();
        Handler handler = getScheduleHandlerIfAvailable();
        if (null == handler) {
            LogCollectionUtils.getInstance().addLog(sb.append(">>>>>>>>>>>>>downloadFile handler==null").append("\n").toString());
            return false;
        }
        OperatingResult session = applicationContext.getSessionManager().getCurrentSession();
        if(session==null||session.Result==null) {
            LogCollectionUtils.getInstance().addLog(sb.append(">>>>>>>>>>>>>downloadFile session==null").append("\n").toString());
            return false;
        }
        Message msg = handler.obtainMessage(WHAT_DOWNLOAD_FILE);
        msg.obj = parameter;
        handler.sendMessageDelayed(msg, 10);
        return true;
    }

    @Override
    protected void handleMessage(Message msg) {
        // Runs on the scheduler thread, so each worker below may block on network calls without
        // stalling the caller.
        switch (msg.what) {
            case WHAT_LIST_FILE:
                // The package name of the running app, not the message payload, decides which list
                // service is called.
                String name = AppUtils.getPackageName(ContextHolder.getContext());
                if(TextUtils.equals(name,"com.ralmezo.QC01")){// QC01远程请求
                    doQCListFile((ListQCFileParameter) msg.obj);
                }else {//普通版远程请求
                    doListFile((ListFileParameter) msg.obj);
                }
                break;
            case WHAT_DOWNLOAD:
                doNotifyDownloadingSuccess((String) msg.obj);
                break;
            case WHAT_SCORE:
                doScore((UserScoreParameter) msg.obj);
                break;
            case WHAT_DOWNLOAD_FILE:
                doDownloadOSSFile((DownloadOSSFileParameter) msg.obj);
                break;
            case WHAT_LOCAL_BACKUPS:
                // Keys must match those written in getEcuDataLocalBackups; a missing boolean reads
                // as false.
                Bundle bundle = msg.getData();
                String keyword = bundle.getString("keyword");
                String parent_abs_path = bundle.getString("path");
                boolean searchSubdir = bundle.getBoolean("searchSubdir");
                doLocalBackups(parent_abs_path, keyword, searchSubdir);
                break;
            case WHAT_LOCAL_UPDATA_BACKUPS:
                doUploadFile((UploadFileParmeter.ReqUploadFileParmeter)msg.obj);
                break;
            case WHAT_Vin:
                // This branch only reads a shared string and logs it; no listener is notified.
                String vin = MyExport.shareGetString();
                Log.i(TAG,"handleMessage123: "+vin);
                break;
        }
    }

    /**
     * Each public request method calls this first, so the worker thread starts on the first
     * request rather than in the constructor.
     */
    private void startIfNecessary() {
        if (this.isRunning()) return;
        this.start();
    }

    /**
     * Runs on the caller's thread and returns the whole OperatingResult serialized as JSON, error
     * fields included.
     */
    public String getUIControlInfo() {
        ECNMaterialService service = new ECNMaterialService(environment.getSettings().getModelProfile().getCloudUpgradeServiceUri());
        OperatingResult operatingResult = service.getUIControlInfo();
        return JSON.toJSONString(operatingResult);
    }

    public String getPlanModel(String language, String brandId, String modelId) {
        ECNMaterialService service = new ECNMaterialService(environment.getSettings().getModelProfile().getCloudUpgradeServiceUri());
        OperatingResult operatingResult = service.getPlanModelInfo(language, brandId, modelId);
        return JSON.toJSONString(operatingResult);
    }

    /**
     * Returns "405" without a network call when offline. Otherwise it returns the reply's "code"
     * field and sets the PtInfoProcessor type flag from it. For example, a reply with code "0"
     * sets type 1 and returns "0"; any other code, or none, sets type 0.
     */
    public String login(String name, String pwd, String sno) {
        if (!environment.isNetworkAvailable()) {
            return "405";
        }
        ECNMaterialService service = new ECNMaterialService(environment.getSettings().getModelProfile().getCloudUpgradeServiceUri());
        String code = JSONObject.parseObject(service.getLoginInfo(name, pwd, sno)).getString("code");
        PtInfoProcessor.setTDS900Type(!TextUtils.isEmpty(code) && code.equals("0")?1:0);
        return code;
    }

    /**
     * Only asks the ECU-data service for an upload target for savePath and normalizes the result;
     * no file is transferred here.
     */
    public StateResult<GetUploadUrlResult> customUploadRequestUrl(UploadFileParmeter.CustomUploadFileParmeter postParm) {
        ReqUploadUrlParmeter parmeter = new ReqUploadUrlParmeter();
        parmeter.source = "APP";
        parmeter.url = postParm.savePath;
        EcuDataService ecuDataService = new EcuDataService(ModelProfile.getEcuDataUri());
        return fixedErrorCode(ecuDataService.getUploadUrl(parmeter));
    }

    /**
     * When the profile has no OSS service URI, a fixed fallback URI is used. The endpoint host is
     * built as the bucket name, then ".oss-cn-" plus the region, and passed through
     * CloudAddress.rewrite before uploading.
     */
    public boolean uploadFile(String bucketName, String region, String objectName, String file) {
        String serviceUri = environment.getSettings().getModelProfile().getCloudOSSServiceUri();
        if (TextUtils.isEmpty(serviceUri)) {
            serviceUri = "http://203.0.113.10:9101/";
        }
        OSSCloudService service = new OSSCloudService(serviceUri);
        String endPoint = CloudAddress.rewrite("http://" + bucketName + ".oss-cn-" + region + ".aliyuncs.com");
        return service.uploadFile(objectName, file, endPoint);
    }

    /**
     * Makes at least one attempt: a tryTimes of zero or below is raised to 1, and an exception
     * counts as a failed attempt. For example, with tryTimes 3 where the first two attempts fail,
     * three uploads are made and the URL is returned. The result is null if every attempt fails.
     */
    public String uploadFileToOSS(String objectName, String file, int tryTimes) {
        String serviceUri = environment.getSettings().getModelProfile().getCloudOSSServiceUri();
        if (TextUtils.isEmpty(serviceUri)) {
            serviceUri = "http://203.0.113.10:9101/";
        }
        OSSCloudService service = new OSSCloudService(serviceUri);
        boolean result = false;
        if (tryTimes <= 0) {
            tryTimes = 1;
        }
        String endPoint = environment.getSettings().getModelProfile().getCloudOSSUploadBaseUri();
        while (tryTimes > 0) {
            try {
                result = service.uploadFile(objectName, file, endPoint);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (result) break;
            tryTimes--;
        }
        if (!result) return null;
        // No separator is inserted, so the base URI and objectName must join into a valid URL on
        // their own.
        return endPoint + objectName;
    }

    /**
     * Requests an upload key from the ECU-data service, uploads the local file to OSS under that
     * key, then registers it with the service, sending its md5, serial number and source name. An
     * OSS failure, or an exception while registering, reports code 2; a failed key request reports
     * that request's normalized code.
     */
    private void doUploadFile(UploadFileParmeter.ReqUploadFileParmeter postParm) {
        EcuDataService ecuDataService;
        ReqUploadUrlParmeter parmeter;
        StateResult<GetUploadUrlResult> automatic;
        OSSCloudService service;
        ApplicationEnvironment environment;
        StateResult<String> reponse;
        // This local shadows the field and is fetched fresh, so it follows any environment rebuilt
        // since construction.
        environment = applicationContext.getEnvironmentBuilder().getEnvironment();
        ecuDataService = new EcuDataService(ModelProfile.getEcuDataUri());
        ecuDataService.setTest(applicationContext.getEnvironmentBuilder().getEnvironment().isDebug());
        parmeter = new ReqUploadUrlParmeter();
        parmeter.source = "APP";
        // The remote path is the local path with every occurrence of the backups directory prefix
        // removed.
        parmeter.url = postParm.path.replace(EcuDataUtils.getBackupsPath(), "");
        automatic = fixedErrorCode(ecuDataService.getUploadUrl(parmeter));
        reponse = new StateResult<String>();
        // fixedErrorCode never returns null, so in practice the code alone decides which branch
        // runs.
        if (automatic != null && automatic.code == 0) {
            UploadFileParmeter.PostUploadFileParmeter downloadNotify = new UploadFileParmeter.PostUploadFileParmeter();
            String serviceUri = environment.getSettings().getModelProfile().getCloudOSSServiceUri();
            if (TextUtils.isEmpty(serviceUri)) {
                serviceUri = "http://203.0.113.10:9101/";
            }
            service = new OSSCloudService(serviceUri);
            service.setTest(applicationContext.getEnvironmentBuilder().getEnvironment().isDebug());
            String endPoint = CloudAddress.rewrite("http://" + automatic.data.bucketName + ".oss-cn-" + automatic.data.region + ".aliyuncs.com");
            boolean result;
            try {
                result = service.uploadFile(automatic.data.key, postParm.path, endPoint);
            } catch (Exception ex) {
                result = false;
            }
            if (result) {
                File srcFile = new File(postParm.path);
                //计算md5
                downloadNotify.md5 = FileUtils.calculateFileMD5(srcFile, 1024*4);
                downloadNotify.openid = postParm.openid;
                downloadNotify.sno = environment.getSettings().getUserProfile().getSerialNo();

                downloadNotify.url = automatic.data.key;
                downloadNotify.src_file_name = srcFile.getName();
                downloadNotify.source = "APP";
                downloadNotify.if_private = postParm.if_private;
                try {
                    reponse = ecuDataService.uploadFile(downloadNotify);// 上传到服务器
                } catch (Exception ex) {
                    reponse.code = 2;
                }
            } else {
                reponse.code = 2;
            }
        } else {
            reponse.code = automatic.code;
        }
        postECUDataUpdateNotificationCompleted(reponse);
    }

    /**
     * Lists the local backups. Each file under the backups directory is mapped to a remote name by
     * replacing that prefix with "ECUData/UserUpload/APP". The server is then asked which of those
     * names already exist. For example, "<backups>/x.bin" is checked as
     * "ECUData/UserUpload/APP/x.bin".
     */
    private void doLocalBackups(String path, String keyword, boolean searchSubdir) {
        StateResult<EcuDataLocalModel> result = new StateResult<>();
        // The code stays 0 even when nothing is found or the server check fails, so listeners tell
        // these cases apart only by the files and their hasUpload flags.
        result.code = 0;
        EcuDataLocalModel model = EcuDataUtils.listLocalBackups(path, keyword, searchSubdir);
        if (null != model && null != model.files && model.files.size() > 0) {
            String appfixpath = EcuDataUtils.getBackupsPath();
            List<String> list = new ArrayList<String>();
            for (EcuDataLocalModel.EcuFile file : model.files) {
                if (!TextUtils.isEmpty(file.filePath) && file.filePath.indexOf(appfixpath) != -1) {
                    list.add(file.filePath.replace(appfixpath, "ECUData/UserUpload/APP"));
                }
            }
            if (list.size() > 0) {
                try {
                    EcuDataService ecuDataService = new EcuDataService(ModelProfile.getEcuDataUri());
                    ecuDataService.setTest(applicationContext.getEnvironmentBuilder().getEnvironment().isDebug());
                    CheckUploadParameter parameter = new CheckUploadParameter();
                    parameter.sno = DeviceCompat.getSerialNo(ContextHolder.getContext());
                    parameter.objectNames = list;
                    StateResult data = ecuDataService.checkUpload(parameter);
                    if (null != data && data.code == 0 && null != data.data) {
                        for (EcuDataLocalModel.EcuFile file : model.files) {
                            if (!TextUtils.isEmpty(file.filePath) && file.filePath.indexOf(appfixpath) != -1) {
                                // The lookup key must use the same rewrite as the request above. A
                                // name missing from the server's map counts as not uploaded.
                                file.hasUpload = Boolean.TRUE.equals(((Map) data.data).get(file.filePath.replace(appfixpath, "ECUData/UserUpload/APP")));
                            }
                        }
                    }
                } catch (HttpHelper.HttpException exp) {
                    exp.printStackTrace();
                }
            }
        }
        result.data = model;
        postECUDataLocalBackupsCompleted(result);
    }

    /**
     * Uses the pad cloud service rather than the ECU-data service, and the result is not passed
     * through fixedErrorCode. A null result is still delivered to listeners.
     */
    private void doQCListFile(ListQCFileParameter parameter) {

        OperatingResult<ECUDataListResult> result;
        EcuDataQCService cloudService = new EcuDataQCService(environment.getSettings().getModelProfile().getCloudPadServiceUri());
        result = cloudService.getECUList(parameter);
        // The local-exists check runs only when a result body came back.
        if (result!=null&&result.Result!=null) {
            EcuDataUtils.checkQCLocalExists(result.Result.getEcuFiles());
        }
        postECUQCDataListFileCompleted(result);
    }
    /**
     * fixedErrorCode guarantees a non-null result, so only the data fields need null checks here.
     */
    private void doListFile(ListFileParameter parameter) {
        StateResult<ListFileResult> result;
        EcuDataService ecuDataService = new EcuDataService(ModelProfile.getEcuDataUri());
        ecuDataService.setTest(applicationContext.getEnvironmentBuilder().getEnvironment().isDebug());
        result = fixedErrorCode(ecuDataService.listFile(parameter));
        if (null != result.data && null != result.data.objectSummaries) {
            EcuDataUtils.checkLocalExists(result.data.objectSummaries);
            // The requested folder is copied into the result so a listener can tell which
            // directory the listing belongs to.
            result.data.parent_abs_path = parameter.parent_abs_path;
        }
        postECUDataListFileCompleted(result);
    }

    /**
     * Reports the completed download's key to the ECU-data service and delivers the normalized
     * reply.
     */
    private void doNotifyDownloadingSuccess(String keyPath) {
        EcuDataService ecuDataService = new EcuDataService(ModelProfile.getEcuDataUri());
        ecuDataService.setTest(applicationContext.getEnvironmentBuilder().getEnvironment().isDebug());
        StateResult<String> result = ecuDataService.downloadFile(keyPath);
        result = fixedErrorCode(result);
        postECUDataDownloadNotificationCompleted(result);
    }

    private void doScore(UserScoreParameter parameter) {
        EcuDataService ecuDataService = new EcuDataService(ModelProfile.getEcuDataUri());
        ecuDataService.setTest(applicationContext.getEnvironmentBuilder().getEnvironment().isDebug());
        StateResult<UserScoreResult> result = ecuDataService.userScore(parameter);
        result = fixedErrorCode(result);
        postECUDataScoreCompleted(result);
    }

    /**
     * Builds an auth request from the bucket, key, region and user culture. The session ID comes
     * from the logged-in user, or failing that from the current session.
     */
    private void doDownloadOSSFile(final DownloadOSSFileParameter parameter) {
        ApplicationEnvironment app = applicationContext.getEnvironmentBuilder().getEnvironment();
        GetAuthFileParameter ta = new GetAuthFileParameter();
        ta.Bucket = parameter.getBucket();
        ta.CultureInfo = app.getSettings().getUserProfile().getCulture();
        ta.Key = parameter.getKey();
        ta.Params = null;
        ta.Region = parameter.getRegion();
        if (null != app.getUser()) {
            ta.SessionID = app.getUser().SessionID;
        } else {
            OperatingResult session = applicationContext.getSessionManager().getCurrentSession();
            if (null != session && null != session.Result) {
                ta.SessionID = ((LoginServiceResult) session.Result).SessionID;
            }
        }
        NetPadCloudAuthService service = new NetPadCloudAuthService(app.getSettings().getModelProfile().getCloudPadServiceUri());
        service.setTest(app.isDebug());
        OperatingResult<OSSBaseModel> authInfo = service.getAuthInfo(ta);
        // An error code above zero or a missing signed URL ends the download at once with an error
        // notification that has no sender.
        if (null == authInfo || authInfo.ErrorCode > 0 || null == authInfo.Result.Data
                || TextUtils.isEmpty(authInfo.Result.Data.url)) {
            DownloadNotification notification = DownloadNotification.newInstance();
            notification.setHasError(true);
            notification.setProgress(0);
            notification.setTargetPath("");
            notification.setCurrentSize(0);
            notification.setInstall(false);
            notification.setIsfinish(true);
            notification.setState("END");
            notification.setTotalSize(0);
            notification.setUrl(parameter.getKey());
            notification.setCanceled(false);
            notification.setErrorCode(ERR_CLOUD_SERVICE_FAILED);
            this.postECUDataFileDownloadStateChanged(null, notification);
            // Recycled right after the listeners return, so a listener should copy any values it
            // needs during the callback instead of keeping the notification.
            notification.recycle();
        } else {
            String url = authInfo.Result.Data.url;
            // In this package build the raw key is used as the download URL, and the signed URL is
            // ignored.
            if(TextUtils.equals(AppUtils.getPackageName(ContextHolder.getContext()),"com.ralmezo.QC01")){
                 url = parameter.getKey();
              }
            this.doDownloadFile(url, parameter.getKey(), parameter.getStorageDir(), parameter.isShowProgress());
        }
    }

    /**
     * The key tag travels as the task's user state and comes back in onDownloadCompleted, where it
     * is reported to the service. A task rejected by the manager reports 30102; any other
     * exception reports 30103.
     */
    private void doDownloadFile(String keyUrl, String keyTag, String storagePath, boolean showProgress) {
        int errorCode = 0;
        try {
            if (null == this.downloadTaskManager) {
                this.downloadTaskManager = new DownloadTaskManager(this);
            }

            // The task manager takes an array of URLs; each call here queues a single one.
            String urls[] = new String[]{keyUrl};

            // 如果不赋值下载保存目录就统一保存到缺省保存目录中
            if (TextUtils.isEmpty(storagePath))
                storagePath = EcuDataUtils.createSavePath(keyUrl);

            DownloadParameter parameter = new DownloadParameter();
            parameter.setServiceName("ECUDataManager");
            parameter.setTargetDir(storagePath);
            parameter.setUrls(urls);
            parameter.setUserState(keyTag);
            parameter.setShowProgress(showProgress);

            boolean result = this.downloadTaskManager.addTask(parameter);
            if (!result) {
                // Set before throwing so the catch block keeps 30102 and does not overwrite it
                // with 30103.
                errorCode = 30102;
                throw new Exception("add download task failed.");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (0 == errorCode) {
                errorCode = 30103;
            }
            DownloadNotification notification = DownloadNotification.newInstance();
            notification.setHasError(true);
            notification.setProgress(0);
            notification.setTargetPath("");
            notification.setCurrentSize(0);
            notification.setInstall(false);
            notification.setIsfinish(true);
            notification.setState("END");
            notification.setTotalSize(0);
            notification.setUrl(keyUrl);
            notification.setCanceled(false);
            notification.setErrorCode(errorCode);
            this.postECUDataFileDownloadStateChanged(null, notification);
            notification.recycle();
        }
    }

    private class Response {

    }

    /**
     * Mutates and returns the same object, except that a null becomes a new result with 20002 and
     * a network hint. Code 101 becomes 20207 and 401 becomes 20102; for example, a 401 reply
     * reaches listeners as 20102. Every other code passes through unchanged.
     */
    public <T extends Serializable> StateResult<T> fixedErrorCode(StateResult<T> result) {
        if (null == result) {
            result = new StateResult<T>();
            result.data = null;
            result.code = ERR_CLOUD_SERVICE_FAILED;
            result.msg = "call service failed,please check your network.";
        } else if (result.code == 101) {
            result.code = ERR_CLOUD_ECU_DATA_FILE_LOST;
        } else if (result.code == 401) {
            result.code = ERR_CLOUD_PARAM_FORMAT_INVALID;
        }
        return result;
    }

    /**
     * Copies under the lock so callbacks run without holding it, and a listener may add or remove
     * listeners during a callback without disturbing the loop.
     */
    private List<IECUDataManagerEventListener> snapshotListeners() {
        synchronized (callbacks) {
            return new ArrayList<>(callbacks);
        }
    }

    private void postECUDataListFileCompleted(StateResult<ListFileResult> data) {
        for (IECUDataManagerEventListener listener : snapshotListeners()) {
            try {
                // Exceptions from one listener are swallowed so the remaining listeners are still
                // notified.
                listener.onECUDataListFileCompleted(data);
            } catch (Exception ex) {
            }
        }
    }

    private void postECUQCDataListFileCompleted(OperatingResult<ECUDataListResult> data) {
        for (IECUDataManagerEventListener listener : snapshotListeners()) {
            try {
                listener.onECUQCDataListFileCompleted(data);
            } catch (Exception ex) {
            }
        }
    }
    private void postECUDataLocalBackupsCompleted(StateResult<EcuDataLocalModel> data) {
        for (IECUDataManagerEventListener listener : snapshotListeners()) {
            try {
                listener.onECUDataLocalBackupsCompleted(data);
            } catch (Exception ex) {
            }
        }
    }

    private void postECUDataUpdateNotificationCompleted(StateResult<String> data) {
        for (IECUDataManagerEventListener listener : snapshotListeners()) {
            try {
                listener.onECUDataUpdateNotificationCompleted(data);
            } catch (Exception ex) {
            }
        }
    }

    private void postECUDataDownloadNotificationCompleted(StateResult<String> data) {
        for (IECUDataManagerEventListener listener : snapshotListeners()) {
            try {
                listener.onECUDataDownloadNotificationCompleted(data);
            } catch (Exception ex) {
            }
        }
    }

    private void postECUDataScoreCompleted(StateResult<UserScoreResult> data) {
        for (IECUDataManagerEventListener listener : snapshotListeners()) {
            try {
                listener.onECUDataScoreCompleted(data);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * sender is null for failures raised here before a downloader existed, and is the downloader
     * itself for relayed task events.
     */
    private void postECUDataFileDownloadStateChanged(DownloaderBase sender, DownloadNotification data) {
        for (IECUDataManagerEventListener listener : snapshotListeners()) {
            try {
                listener.onECUDataFileDownloadStateChanged(sender, data);
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public void onDownloadStart(DownloaderBase source, DownloadNotification data) {
        // Relayed unchanged; the task manager owns this notification.
        this.postECUDataFileDownloadStateChanged(source, data);
    }

    @Override
    public void onDownloadCompleted(DownloaderBase source, DownloadNotification data) {
        // Listeners see the completion first, then a WHAT_DOWNLOAD message is queued to report the
        // key tag to the service.
        this.postECUDataFileDownloadStateChanged(source, data);
        this.notifyDownloadingSuccess(data.getUserState());
    }

    @Override
    public void onDownloadTaskCompleted(DownloaderBase source) {

    }

    @Override
    public void onDownloadProgressChanged(DownloaderBase source, DownloadNotification data) {
        // Progress updates are relayed as-is with the real downloader as sender.
        this.postECUDataFileDownloadStateChanged(source, data);
    }
}
