package com.peldatix;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import com.orhanobut.logger.Logger;
import com.draronex.appcore.ApkVirtualDiagnosisPackageManager;
import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.recyclerview.activity.DataStreamActivityRpc;
import com.draronex.appcore.recyclerview.activity.UrlFileDownloadDialog;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.download.standalone.DownloadTaskManager;
import com.draronex.diagnostic.fs.PdfFileManager;
import com.draronex.diagnostic.fs.UIPackageFileManager;
import com.draronex.diagnostic.fwcom.AdvancePermissionManager;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.net.INetworkStateWatcherCallback;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;
import com.draronex.diagnostic.fwcom.vci.VCIChannelImpl;
import com.draronex.legacycore.BluetoothLegacyVCIChannel;

import java.io.File;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that bridges page actions to the diagnostic runner and pushes events back through
 * eventCallbackContext. It also receives permission and network state callbacks.
 */
public class DiagnosticApplicationPlugin extends CordovaPlugin implements
        AdvancePermissionManager.IAdvancePermissionManagerRequester,
        AdvancePermissionManager.IAdvancePermissionManagerListener,
        INetworkStateWatcherCallback {
    /**
     * Long-lived callback used to push events to the page. Event senders return early while it is
     * null.
     */
    private CallbackContext eventCallbackContext;

    private IApplicationContextCallbackImpl iApplicationContextCallback;
    private DownloadTaskManager  downloadTaskManager;
    private DiagnosticApplication myApplication;
    /**
     * Static, so one application context is shared by every plugin instance.
     */
    public static ApplicationContext  applicationContext;
    public CordovaInterface myCordova;
    private MainThreadHandler mainThreadHandler;

    private void isActivateThird(CallbackContext callbackContext, JSONArray args) {
        boolean isActivateThird = applicationContext.getThirdServiceManager().isActivateThird();
        JavascriptEvent jsEvent = new JavascriptEvent();
        jsEvent.setCode("EVENT_GET_THIRD_ACTIVATE_STATUS");
        // The activation state is sent as a boolean in the event data, answered on the calling
        // callback.
        jsEvent.setData(Boolean.valueOf((isActivateThird)));
        jsEvent.setFrom("isActivateThird");
        retResult(callbackContext,jsEvent.toString(),false);
    }

    private void isExternalStorageManager(CallbackContext callbackContext, JSONArray args ) {
        boolean b = true;
        // Before Android 11 there is no all-files access check, so storage is reported as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            b = Environment.isExternalStorageManager();
        }

        JavascriptEvent jsEvent = new JavascriptEvent();
        jsEvent.setCode("EVENT_GET_EXTERNAL_STATUS");
        jsEvent.setData(Boolean.valueOf(b));
        jsEvent.setFrom("isExternalStorageManager");
        retResult(callbackContext,jsEvent.toString(), false);
    }

    private void requestStoragePermission(CallbackContext callbackContext, JSONArray args) {
        returnNoResult(callbackContext);
    }

    /**
     * 诊断返回上一层。
     */
    private void diagnosticBack(CallbackContext callbackContext,JSONArray args) {
        // The callback is answered first with no result. The runner call then runs on the Cordova
        // thread pool rather than the calling thread.
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(()->{
            applicationContext.getDiagnosticPackageRunner().back();
        });
    }

    /**
     * 诊断返回上一层。
     * @param args args[0] = pt
     */
    private void diagnosticBackEx(CallbackContext callbackContext,final JSONArray args) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(()->{
            try {
                int pt =  args.getInt(0);
                applicationContext.getDiagnosticPackageRunner().backEx(pt);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 强制停止诊断运行命令。
     * @throws JSONException
     */
    private void forceStop(CallbackContext callbackContext,JSONArray args) throws JSONException {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(()->{
            applicationContext.getDiagnosticPackageRunner().forceStop();
        });
    }

    /**
     * args====[{"key":1001,"params":[1]}]
     */
    private void diagnosticSelect(CallbackContext callbackContext,final JSONArray args) {
        // The args arrive as a one-element array holding an object, such as
        // [{"key":1001,"params":[1]}]. It is parsed on the pool thread.
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObjectParams = ParseUtils.getInstance().safeJSONArray2JSONObject(args);
                int nKey = ParseUtils.getInstance().safeJSONObject2Int(jsonObjectParams, "key");
                int[] params = ParseUtils.getInstance().safeJSONObject2ArrInt(jsonObjectParams, "params");
                applicationContext.getDiagnosticPackageRunner().select(nKey, params);
            }
        });
    }
    /**
     * args===[{"pt":1,"key":1001,"params":[1]}]
     */
    private void diagnosticSelectEx(CallbackContext callbackContext,final JSONArray args) throws JSONException {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObjectParams = ParseUtils.getInstance().safeJSONArray2JSONObject(args);
                int pt = ParseUtils.getInstance().safeJSONObject2Int(jsonObjectParams, "pt");
                int nKey = ParseUtils.getInstance().safeJSONObject2Int(jsonObjectParams, "key");
                int[] params = ParseUtils.getInstance().safeJSONObject2ArrInt(jsonObjectParams, "params");
                applicationContext.getDiagnosticPackageRunner().selectEx(pt, nKey, params);
            }
        });
    }

    /**
     * [{"key":1001,"params":["abcd"]}]
     *
     */
    private void diagnosticInput(CallbackContext callbackContext, JSONArray args) throws JSONException {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(()->{
            JSONObject jsonObjectParams = ParseUtils.getInstance().safeJSONArray2JSONObject(args);
            String[] arrParams = ParseUtils.getInstance().safeJSONObject2ArrString(jsonObjectParams, "params");
            // An empty params array sends no input to the runner.
            if (arrParams.length == 0) return;

            int nKey = ParseUtils.getInstance().safeJSONObject2Int(jsonObjectParams, "key");
            applicationContext.getDiagnosticPackageRunner().input(nKey, arrParams);
        });
    }

    private void diagnosticInputEx(CallbackContext callbackContext,JSONArray args) throws JSONException {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(()->{
                JSONObject jsonObjectParams = ParseUtils.getInstance().safeJSONArray2JSONObject(args);
                int pt = ParseUtils.getInstance().safeJSONObject2Int(jsonObjectParams, "pt");
                int nKey = ParseUtils.getInstance().safeJSONObject2Int(jsonObjectParams, "key");
                // Unlike diagnosticInput, an empty params array is still passed on.
                String[] arrParams = ParseUtils.getInstance().safeJSONObject2ArrString(jsonObjectParams, "params");
                Log.i("diagnosticInputEx", "ptType = "+pt + "key = "+nKey);
                applicationContext.getDiagnosticPackageRunner().inputEx(pt, nKey, arrParams);
        });
    }

    private void diagnosticSelectList(CallbackContext callbackContext,JSONArray args) throws JSONException {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(()->{
                JSONObject jsonObjectParams = ParseUtils.getInstance().safeJSONArray2JSONObject(args);
                int nKey = ParseUtils.getInstance().safeJSONObject2Int(jsonObjectParams, "key");
                // selectedCount is passed separately from the items array, not derived from its
                // length.
                int nCount = ParseUtils.getInstance().safeJSONObject2Int(jsonObjectParams, "selectedCount");
                int[] nArr = ParseUtils.getInstance().safeJSONObject2ArrInt(jsonObjectParams, "items");
                applicationContext.getDiagnosticPackageRunner().selectList(nKey, nCount, nArr);
        });
    }

    private void diagnosticSelectListEx(CallbackContext callbackContext,JSONArray args) throws JSONException {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(()->{
                JSONObject jsonObjectParams = ParseUtils.getInstance().safeJSONArray2JSONObject(args);
                int pt = ParseUtils.getInstance().safeJSONObject2Int(jsonObjectParams, "pt");
                int nKey = ParseUtils.getInstance().safeJSONObject2Int(jsonObjectParams, "key");
                int nCount = ParseUtils.getInstance().safeJSONObject2Int(jsonObjectParams, "selectedCount");
                int[] nArr = ParseUtils.getInstance().safeJSONObject2ArrInt(jsonObjectParams, "items");
                applicationContext.getDiagnosticPackageRunner().selectListEx(pt, nKey, nCount, nArr);
        });
    }

    private void prepareLocalUIPackage(CallbackContext callbackContext, JSONArray args){
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(()->{
            applicationContext.getUiPackageInstaller().prepareUIPackage();
            // With no event channel registered yet, the completion event has nowhere to go, so the
            // main page is entered directly instead.
            if(eventCallbackContext == null){
                enterMainApplication(callbackContext,args);
                return;
            }
            JavascriptEvent jsEvent = new JavascriptEvent();
            jsEvent.setCode("PREPARE_LOCAL_UI_PACKAGE_COMPLETED");
            jsEvent.setData(true);
            jsEvent.setFrom("UiPackageInstaller");
            retResult(jsEvent.toString(), true);
        });

    }

    private void checkUpdateVersionInfo(CallbackContext callbackContext, JSONArray args){
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                // 如果当前设备没有连接网络则不进行升级检测。
                if (!applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable()) {
                    updateReturn("updateVersionAction","VERSION_CHECK_RESULT", 20001,"ERR_CLOUD_CONNECTION_LOST");
                    return;
                }


                OperatingResult<LoginServiceResult> ret = applicationContext.getSessionManager().getCurrentSession();
                // No user, no session, or expired authorization means no version check. The page
                // gets 20003 and only the configuration is checked.
                if(myApplication.getEnvironment().getUser() == null ||ret == null || applicationContext.getSessionManager().isAuthorizationExpires()){
                    updateReturn("updateVersionAction","VERSION_CHECK_RESULT", 20003,"DO NOT NEED UPDATE");
                    applicationContext.getApplicationUpdater().checkNewConfig();
                    return;
                }
                // This call sends no event to the page here.
                applicationContext.getApplicationUpdater().checkNewVersion(false);
            }
        });
    }
    private void startUrlDownload(CallbackContext callbackContext,JSONArray args){

        UrlFileDownloadDialog userUrlDownloadDialog = new UrlFileDownloadDialog(myCordova.getActivity());
        // The dialog hands back the entered URL. The start event is sent before the task is
        // queued, so the page sees START even if addTask later fails.
        userUrlDownloadDialog.setInputResult(url -> {
            myCordova.getThreadPool().submit(()->{
                JavascriptEvent.UserDownloadState state = new JavascriptEvent.UserDownloadState();
                state.state = "START";
                state.url = url;

                JavascriptEvent evt = new JavascriptEvent();
                evt.setFrom("UserUrlDownload");
                evt.setData(state);
                evt.setCode("URL_DOWNLOAD_START");
                retResult(evt.toString(), true);

                String[] urls = { url };
                // The manager is created on the first download and reused for later ones.
                if (this.downloadTaskManager == null)
                    this.downloadTaskManager = new DownloadTaskManager(iApplicationContextCallback);
                DownloadParameter parameter = new DownloadParameter();
                parameter.setServiceName("UserDefined");
                parameter.setShowProgress(true);
                String sdcard = Environment.getExternalStorageDirectory().getPath();
                // WildSerials devices write under the app-specific external files directory. All
                // others use the external storage root, and both get a "Diagnosis" subfolder.
                if(DeviceCompat.getDeviceSerials(ContextHolder.getContext()) == DeviceCompat.DeviceSerials.WildSerials) {
                    sdcard = ContextHolder.getContext().getExternalFilesDir(null).getAbsolutePath();
                }
                sdcard += File.separator + "Diagnosis";
                File ssdcard= new File(sdcard);
                if (!ssdcard.exists()){
                    ssdcard.mkdirs();
                }
                parameter.setTargetDir(sdcard);
                parameter.setUrls(urls);

                boolean result = downloadTaskManager.addTask(parameter);
                if (!result) {
                    Log.e("downloadTaskManager","add download task failed.");
                }
            });
        });
        userUrlDownloadDialog.show();
    }
    private void updateReturn(String from,String code, int i,String message){
        JavascriptEvent jsEvent = new JavascriptEvent();
        jsEvent.setFrom(from);
        jsEvent.setCode(code);
        OperatingResult<Object> updateResult = new OperatingResult<>();
        // The code and message go to the page wrapped in an OperatingResult as the event data.
        updateResult.ErrorCode = i;
        updateResult.Message = message;
        jsEvent.setData(updateResult);
        retResult(jsEvent.toString(), true);
    }
    private void getLocalPackages(CallbackContext callbackContext, JSONArray args) {
        // Send a correct plugin result with NO_RESULT to inhibit a callback.
        PluginResult res = new PluginResult(PluginResult.Status.NO_RESULT);
        callbackContext.sendPluginResult(res);
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                String cacheJson = applicationContext.getLocalPackageCache().getCacheJson();
                // An empty cache sends no list event, but the channel state is still refreshed.
                if (!TextUtils.isEmpty(cacheJson)) {
                    postLocalPackageCacheUpdated(cacheJson);
                }
                refreshChanneState();
            }
        });

    }
    private void postLocalPackageCacheUpdated(String data) {
        // 更新本地缓存信息
        if (this.eventCallbackContext == null) return;
        Logger.d("更新本地缓存信息");
        JavascriptEvent jsEvent = new JavascriptEvent();
        jsEvent.setCode("LOCAL_PACKAGE_LIST");
        JavascriptEvent.PackageInstallResult installMessage = new JavascriptEvent.PackageInstallResult();
        // 占位数据，序列化后替换为原始JSON
        int test = 1234;
        jsEvent.setData(test);
        jsEvent.setFrom("PackageManager");
        // The number 1234 is only a marker: after serializing, its text is swapped for the raw
        // cache JSON, so the data field carries the JSON object itself rather than a quoted
        // string. For example, "data":1234 becomes "data":{...cache...}.
        retResult(jsEvent.toString().replace(test + "", data), true);
        // The TPMS model list always follows the package list event.
        postLocalTPPackageModelInfo();
    }
    private void postLocalTPPackageModelInfo() {
        final String tpmsPackageInfoJson = applicationContext.getLocalPackageCache().
                getTpmsPackageInfoJson();

        // Skipped when there is no TPMS package info or no event channel.
        if (TextUtils.isEmpty(tpmsPackageInfoJson))
            return;

        /*
        向前端发送当前可用的TPMS包型号列表
        */
        if (this.eventCallbackContext == null) return;

        JavascriptEvent jsEvent = new JavascriptEvent();
        jsEvent.setCode("LOCAL_TP_MODEL_INFO");
        int test = 1234;
        jsEvent.setData(test);
        jsEvent.setFrom("PackageManager");
        // Same marker swap as the package list: 1234 in the serialized text becomes the TPMS model
        // JSON.
        retResult(jsEvent.toString().replace(test + "", tpmsPackageInfoJson), true);
    }
    public void onChannelOpened(VCIChannelImpl channel) {
        // 将通道类型映射为前端使用的协议编号
        int protocol = 0;
        switch (channel.getChannelType()) {
            case 1:
            case 8:
                protocol = 2;
                break;
            case 2:
            case 4:
                protocol = 1;
                break;
            case 16:
            case 32:
                protocol = 3;
                break;
            default:
                protocol = 0;
                break;
        }

        JavascriptEvent jsEvent = new JavascriptEvent();
        jsEvent.setFrom("EVENT_CHANNEL_PROTOCOL");
        jsEvent.setData(protocol);
        jsEvent.setCode("EVENT_CHANNEL_PROTOCOL");
        String text = jsEvent.toString();
        Logger.i("OnChannel: " + text);
        retResult(text, true);
        // The connection status goes to the data stream activity only when the VCI is not
        // integrated in the device. The page always gets the event above.
        if (!DeviceCompat.isVCIIntegrated(ContextHolder.getContext())) {
            DataStreamActivityRpc.sendConnectionStatus(protocol);
        }
    }
    private void refreshChanneState() {
        List<VCIChannelImpl> channels = applicationContext.getLegacyVCIDetector().getAvailableChannels();
        // With no detected channels, no protocol event is sent.
        if (channels == null || channels.size() == 0) return;

        // With several channels, null and BluetoothLegacyVCIChannel entries are skipped and every
        // remaining channel raises its own event. A single channel is reported even if it is
        // Bluetooth.
        if (channels.size() > 1) {
            for (VCIChannelImpl channel : channels) {
                if (channel == null || channel instanceof BluetoothLegacyVCIChannel)
                    continue;

                this.onChannelOpened(channel);
            }
        } else {
            this.onChannelOpened(channels.get(0));
        }
    }
    private void enterMainApplication(CallbackContext callbackContext,JSONArray args) {
        String uiDir = UIPackageFileManager.getNewestUIDir(myCordova.getContext());
        String url = uiDir + "/index.html";

        MainActivity activity = (MainActivity)myCordova.getActivity();

        activity.loadUrl("file://" + url); // 加载html
        activity.setInMainPage(true);

        /*
        进入主页时执行的代码
         */
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                // Start-up work runs on the thread pool so loading the page is not blocked. The
                // databases are upgraded only when the network is available.
                ApkVirtualDiagnosisPackageManager.killExclusiveApps(applicationContext.getContext());

                applicationContext.getVehicleDatabaseManager().copyAssetDatabaseFileToReadableDirectory();

                if (applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable()) {
                    Log.d("PluginCore", "start to check new version of vin database remote.");
                    applicationContext.getVinDatabaseUpgrader().upgradeIfNecessary();
                    Log.d("PluginCore", "start to check new version of vehicle database remote.");
                    applicationContext.getVehicleDatabaseUpgrader().upgradeIfNecessary();
                }
                PdfFileManager.clearPdfDir(myCordova.getActivity());
                // Detection starts only when detectBt returns null.
                if(applicationContext.getLegacyVCIDetector().detectBt()== null){
                    applicationContext.getLegacyVCIDetector().startDetect();
                }
            }
        });
        // Message 7 is posted 3 s after the main page starts loading, on the main thread handler.
        Message msg = mainThreadHandler.obtainMessage(7);
        mainThreadHandler.sendMessageDelayed(msg, 3000);

    }
    private void installLocalPackage(CallbackContext callbackContext, JSONArray args) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                LocalPackageInstaller localPackageInstaller = new LocalPackageInstaller();
                int number = localPackageInstaller.checkout();

                // The count is reported before installing. Installation runs only when checkout
                // finds at least one package.
                if(eventCallbackContext != null){
                    JavascriptEvent jsEvent = new JavascriptEvent();
                    jsEvent.setCode("LOCAL_PACKAGE_NUM");
                    jsEvent.setData(number);
                    jsEvent.setFrom("LocalPackageInstaller");
                    retResult(jsEvent.toString(), true);
                }

                if (number > 0) {
                    localPackageInstaller.install(applicationContext);
                    return;
                }
            }
        });
    }
    private void coolMethod(CallbackContext callbackContext,JSONArray args) throws JSONException {

        String message = args.getString(0);
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
            PluginResult res = new PluginResult(PluginResult.Status.OK, "{\"msg\":\"wowowo\"}");
            this.eventCallbackContext.sendPluginResult(res);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }
    private void installPackages(CallbackContext callbackContext,JSONArray args) throws JSONException {
        int length = args.length();
        String[] path = new String[length];
        for (int i=0; i< length; i++) {
            path[i] = args.getString(i);
        }

    }
    /**
     * 卸载诊断包或配置包
     * @param callbackContext 返回值处理
     * @param args args[0] = 包名
     */
    private void uninstallPackage(CallbackContext callbackContext,JSONArray args) throws JSONException {
        String packageName = args.getString(0);
        applicationContext.getDiagnosticPackageManager().uninstall(packageName);
        // After removal, the package is put in the upgrade cache and a refresh is flagged so the
        // updater sees it again.
        applicationContext.getDiagnosticPackageUpdaterManager().addPackageToUpgradeCache(packageName);
        applicationContext.getDiagnosticPackageUpdaterManager().setNeedRefresh(true);

    }


    /**
     * 检测Android版外设（VCI）是否已经激活。
     */
    private void checkActivated(CallbackContext callbackContext,JSONArray args) {
        // Answers with the string "1" or "0", not a boolean.
        callbackContext.success(DeviceCompat.isActivated(ContextHolder.getContext()) ? "1" : "0");
    }

    /**
     * 开始用户登录操作。
     */
    private  void login(CallbackContext callbackContext,JSONArray args) {
        applicationContext.getSessionManager().login();
        callbackContext.success("");
        // Message 2 is posted 5 s after login starts.
        Message msg = mainThreadHandler.obtainMessage(2);
        mainThreadHandler.sendMessageDelayed(msg, 5000);
        // service网络状态监听 网络状态变化
        applicationContext.getEnvironmentBuilder().addNetworkStateListener(this); // 网络监听
        // 上传用户日志并检查新版本
        if (applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable()) {
            applicationContext.getReportDataUploader().uploadUnmappedTraceLogs();
            applicationContext.getApplicationUpdater().checkNewVersion(false);
        }
    }
}
