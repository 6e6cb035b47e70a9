package com.peldatix;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.peldatix.opera.FlashUtil;
import com.peldatix.opera.UriUtil;
import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.thirdservice.FaultCodeFinder;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.RemoteServiceProxy;
import com.draronex.dcloud.models.ActivateSubscriptionServiceParameter;
import com.draronex.dcloud.models.ActivateSubscriptionServiceResult;
import com.draronex.dcloud.models.CallServiceParameter;
import com.draronex.dcloud.models.DiagnosisLog;
import com.draronex.dcloud.models.FeedbackBean;
import com.draronex.dcloud.models.LingPaoCertificateResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fs.UIPackageFileManager;
import com.draronex.diagnostic.fwcom.AdvancePermissionManager;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.SharedPreferencesHelper;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.media.CameraManager;
import com.draronex.diagnostic.fwcom.net.INetworkStateWatcherCallback;
import com.draronex.settings.AppConstant;
import com.draronex.settings.ClientConfigStorage;

import io.netty.util.internal.StringUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiagnosticApplicationPlugin extends CordovaPlugin implements AdvancePermissionManager.IAdvancePermissionManagerRequester,
        AdvancePermissionManager.IAdvancePermissionManagerListener, INetworkStateWatcherCallback {
    private DiagnosticApplication myApplication;
    public CordovaInterface myCordova;
    public static ApplicationContext applicationContext;
    private AdvancePermissionManager advancePermissionManager;
    private CameraManager cameraManager;
    private IApplicationContextCallbackImpl iApplicationContextCallback;
    private boolean isUndataServerTime;
    private CallbackContext currentCallback = null;

    /**
     * Execute的每个Action对应的Invoke实现方法。
     */
    private final Map<String, Method> executeMap = new HashMap<>();

    private void isSupportedFunctionOrNot() {
        Map<String, Object> map = new HashMap<>();
        map.put("VinVehicleYearShow", false);
        map.put("ShowSystemUpgrade", true);
        map.put("OpenSystemSetting", true);
        map.put("CNReportShowStream", AppConstant.isSupportCNDataStreamReport());
        JavascriptEvent<Map<String, Object>> event = new JavascriptEvent<>();
        event.setCode("IS_SUPPORTED_FUNCTION_OR_NOT");
        event.setData(map);
        event.setFrom("isSupportedFunctionOrNot");
        retResult(JSON.toJSONString(event), true);
    }

    private boolean doSomethingAfterAccountActivate(String str) {
        if (applicationContext == null) {
            return false;
        }
        ContentResolver resolver = applicationContext.getContext().getContentResolver();
        do {
            Settings.System.putString(resolver, "draronex_deviceid", str);
        } while (TextUtils.isEmpty(Settings.System.getString(resolver, "draronex_deviceid")));
        Settings.System.putLong(resolver, "draronex_activetime", new Date().getTime());
        Settings.System.putInt(resolver, "draronex_isactivated", 1);
        Settings.System.putLong(resolver, "draronex_lastsynctime", new Date().getTime());
        return true;
    }

    /**
     * 将事件通知给前端页面。
     */
    public <T> void notifyEventToFrontEndpoint(JavascriptEvent<T> event) {
        retResult(event.toString(), true);
    }

    private void saveTempData(List<DiagnosisLog> getDiagnosisLogs, String operatingRecordPath) {
        if (getDiagnosisLogs != null) {
            String jsonStr = JSON.toJSONString(getDiagnosisLogs);
            DiagnosticPackageFileManager.saveFile(jsonStr, operatingRecordPath + "/file.json");
            SharedPreferencesHelper.getInstance().put("OperatingRecord", jsonStr);
        }
    }

    private void getOperatingRecord() {
        String operatingRecordPath = DiagnosticPackageFileManager.getOperatingRecordPath(ContextHolder.getContext());
        String jsonStr = SharedPreferencesHelper.getInstance().get("OperatingRecord", "");
        ArrayList<DiagnosisLog> DiagnosisLogsNew = new ArrayList<>();
        JavascriptEvent<ArrayList<DiagnosisLog>> event = new JavascriptEvent<>();
        if (StringUtil.isNullOrEmpty(jsonStr)) {
            String jsonStr2 = DiagnosticPackageFileManager.readLocalJson(operatingRecordPath + "/file.json");
            if (!StringUtil.isNullOrEmpty(jsonStr2)) {
                ArrayList<DiagnosisLog> DiagnosisLogs = JSON.parseObject(jsonStr2, new TypeReference<ArrayList<DiagnosisLog>>() {
                });
                if (DiagnosisLogs != null) {
                    DiagnosisLogsNew.clear();
                    for (DiagnosisLog log : DiagnosisLogs) {
                        if (log != null && !log.isDel()) {
                            DiagnosisLogsNew.add(log);
                        }
                    }
                }
            }
        } else {
            ArrayList<DiagnosisLog> DiagnosisLogs = JSON.parseObject(jsonStr, new TypeReference<ArrayList<DiagnosisLog>>() {
            });
            if (DiagnosisLogs != null) {
                DiagnosisLogsNew.clear();
                for (DiagnosisLog log : DiagnosisLogs) {
                    if (log != null && !log.isDel()) {
                        DiagnosisLogsNew.add(log);
                    }
                }
            }
        }
        if (DiagnosisLogsNew.size() > 0) {
            event.setData(DiagnosisLogsNew);
            event.setCode("EVENT_OPERATING_RECORD");
            event.setFrom("OperatingRecord");
            retResult(event.toString(), true);
        }
    }

    private void delOperatingRecord() {
        String operatingRecordPath = DiagnosticPackageFileManager.getOperatingRecordPath(ContextHolder.getContext());
        SharedPreferencesHelper.getInstance().put("OperatingRecord", "");
        String jsonStr2 = DiagnosticPackageFileManager.readLocalJson(operatingRecordPath + "/file.json");
        if (!StringUtil.isNullOrEmpty(jsonStr2)) {
            ArrayList<DiagnosisLog> DiagnosisLogs = JSON.parseObject(jsonStr2, new TypeReference<ArrayList<DiagnosisLog>>() {
            });
            if (DiagnosisLogs != null && DiagnosisLogs.size() > 0) {
                for (int i = 0; i < DiagnosisLogs.size(); i++) {
                    if (DiagnosisLogs.get(i) != null && !DiagnosisLogs.get(i).isDel()) {
                        DiagnosisLogs.get(i).setDel(true);
                        if (DiagnosisLogs.get(i).isUpload()) {
                            DiagnosisLogs.remove(DiagnosisLogs.get(i));
                            i--;
                        }
                    }
                }
                DiagnosticPackageFileManager.saveFile(JSON.toJSONString(DiagnosisLogs), operatingRecordPath + "/file.json");
            }
        }
    }

    private void setImagePickResult(String imgPath) {
        com.alibaba.fastjson.JSONObject str = new com.alibaba.fastjson.JSONObject();
        List<FeedbackBean.FileList> list = new ArrayList<>();
        if (!TextUtils.isEmpty(imgPath)) {
            FeedbackBean.FileList fileList = new FeedbackBean.FileList();
            fileList.setPath(imgPath);
            fileList.setStatus(true);
            fileList.setId(imgPath);
            fileList.setOssPath("");
            list.add(fileList);
        }
        str.put("pictureList", list);
        JavascriptEvent<String> event = new JavascriptEvent<>();
        event.setCode("FEED_BACK_IMG_LIST");
        event.setData(str.toString());
        event.setFrom("FeedBackImage");
        retResult(event.toString(), true);
    }

    public void finishXSettings() {
        myCordova.getThreadPool().submit(() -> {
            JavascriptEvent<Map<String, Object>> event = new JavascriptEvent<>();
            event.setCode("EVENT_X_SETTINGS_FINISH");
            event.setData(null);
            retResult(event.toString(), true);
        });
    }

    private void sendServerTime() {
        final boolean isNetAvailable= applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable();
        com.alibaba.fastjson.JSONObject jsonObject=new com.alibaba.fastjson.JSONObject();
        JavascriptEvent<com.alibaba.fastjson.JSONObject> event = new JavascriptEvent<>();
        String operatingRecordPath = DiagnosticPackageFileManager.getOperatingRecordPath(ContextHolder.getContext());
        String example = operatingRecordPath + "/Timestamp.json";
        String timestamp = DiagnosticPackageFileManager.readLocalJson(example);
        if (isNetAvailable) {
            jsonObject.put("isNet", true);
        } else {
            jsonObject.put("isNet", false);
        }
        Log.d("PluginCore", "send service time ." + timestamp + "." + jsonObject.get("isNet"));
        if (!StringUtil.isNullOrEmpty(timestamp)) {
            jsonObject.put("timeStamp", timestamp);

        } else {
            jsonObject.put("timeStamp", -1);
        }
        event.setData(jsonObject);
        event.setCode("EVENT_GATSERVER_TIMESTAMP");
        event.setFrom("getTimestamp");
        retResult(event.toString(), true);

    }

    @Override
    public void onNetworkUnavailable() {

    }

    @Override
    public void onNetworkAvailable() {
        if (isUndataServerTime) {
            sendServerTime();
        }
    }

    private void futureSystemDormancy(String str) {
        int i = 0;
        if (!TextUtils.isEmpty(str)) {
            try {
                i = Integer.parseInt(str);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        applicationContext.getApplicationDevice().isStayUp(i > 0 ? true : false);
    }

    private String installEmbededUI() {
        String newestUIPackageFilePath = applicationContext.getEmbededUIManager().releaseEmbededUISync();
        if (applicationContext.getUiPackageInstaller().install(newestUIPackageFilePath)) {
            return getLocalNewestUI();
        }
        return "";
    }

    private String getLocalNewestUI() {
        String ui = "";
        try {
            ui = UIPackageFileManager.getNewestUIDir(myCordova.getContext());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("PluginCore", "check local ui failed:" + e.getMessage());
        }
        return ui;
    }

    /**
     * 打开App。
     */
    protected void openApp(final CallbackContext callbackContext, final JSONArray args) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {
            AppUtils.openApp(ParseUtils.getInstance().safeJSONArray2String(args, 0), myCordova.getContext());
        });
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        advancePermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 析构函数。
     */
    @Override
    public void onDestroy() {
        if (applicationContext != null) {
            applicationContext.removeApplicationContextListener(iApplicationContextCallback);
        }
        FlashUtil.getInstance().releaseResource();
        super.onDestroy();
    }

    /**
     * 接管Activity返回结果.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK) {
            // 2987: image picked for feedback
            if (requestCode == 2987) {
                String imgPath = "";
                if (intent.getData() != null) {
                    imgPath = Build.VERSION.SDK_INT < 19 ? UriUtil.handleImageBeforeKitKat(intent, myCordova.getContext()) : UriUtil.handleImageOnKitKat(intent, myCordova.getContext());
                }
                setImagePickResult(imgPath);
                return;
            } else {
                switch (requestCode) {
                    // image capture
                    case 1987: {
                        try {
                            Uri uri = cameraManager.getFileUriAfterCapture(true);
                            Log.d("PluginCore", "Capture image to:" + uri);
                            notifyMediaPath(uri.toString());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            notifyMediaPath("");
                        }
                        return;
                    }
                    // image from album
                    case 1988: {
                        try {
                            String imagePath = cameraManager.getFileUriFromAlbum(intent);
                            Log.d("PluginCore", "Pick image from: " + imagePath);
                            notifyMediaPath("file://" + imagePath);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            notifyMediaPath("");
                        }
                        return;
                    }
                    // barcode scan
                    case 1989: {
                        try {
                            String barcode = intent.getStringExtra("SCAN_RESULT");
                            Log.d("PluginCore", "Scanned barcode: " + barcode);
                            postScanBarcodeResult(barcode);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            postScanBarcodeResult("");
                        }
                        return;
                    }
                    // install permission
                    case 1990:
                        if (android.os.Build.VERSION.SDK_INT >= 26) {
                            boolean b = myCordova.getActivity().getPackageManager().canRequestPackageInstalls();
                            if (b) {
                                applicationContext.getAppDownloadAndInstaller().install(null, false);
                            }
                        }
                        return;
                    // manage external storage permission
                    case 1991: {
                        return;
                    }
                    default:
                        break;
                }
            }
        } else {
            if (requestCode == 2987) {
                setImagePickResult("");
                return;
            }
            else if(requestCode == 1990){
                if (android.os.Build.VERSION.SDK_INT >= 26) {
                    boolean b = myCordova.getActivity().getPackageManager().canRequestPackageInstalls();
                    if (b) {
                        applicationContext.getAppDownloadAndInstaller().install(null, false);
                    }
                }
                return;
            }
            else if (1991 == requestCode) {
                if (1991 == requestCode) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        if (!Environment.isExternalStorageManager()) {
                            System.exit(0);
                        } else {
                            applicationContext.getLocalPackageManager().start();
                            applicationContext.getLocalPackageManager().scanLegacyAppInstalledPackagesIfNecessary();
                        }
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    //region 自有方法。
    public void endApplication() {
        executeMap.clear();
        if (applicationContext != null) {
            applicationContext.stop();
        }
    }
    //endregion


    //region 诊断连接诊断，获取亮码
    private void topologyFaultCode(final CallbackContext callbackContext, final JSONArray args) throws JSONException {
        //取消回调
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {
            JavascriptEvent<String> event = new JavascriptEvent<>();
            event.setCode("EVENT_TOPOLOGY_FIG_FAULT_CODE");
            try {
                JSONObject params = ParseUtils.getInstance().safeJSONArray2JSONObject(args);
                JSONArray arr = params.getJSONArray("reqDtc");
                String json = FaultCodeFinder.getInstance().query(applicationContext, arr);
                event.setData(json);
                Log.i("PluginCore","runlink: "+ event.toString());
            }catch (Exception e){
                e.printStackTrace();
                event.setData("{\"ErrorCode\":20001}");
            }
            retResult(currentCallback, event.toString(), true);
        });
    }
    //endregion

    /**
     * IG关证书请求。
     */
    private void requestLingPaoCertificate(final CallbackContext callbackContext, final JSONArray args) {
        myCordova.getThreadPool().submit(() -> {
            String installedPackageRoot = DiagnosticPackageFileManager.getInstalledPackageRoot(ContextHolder.getContext());
            String certFile = installedPackageRoot + "/.Cert/TDS810Cert";

            String tds810TextfromFile = FileUtils.readAllText(new File(certFile), "UTF-8");
            if (!TextUtils.isEmpty(tds810TextfromFile)) {
                LingPaoCertificateResult certificateResult = JSON.parseObject(RemoteServiceProxy.desDecrypt(tds810TextfromFile), LingPaoCertificateResult.class);
                if (certificateResult != null && certificateResult.isCertificateValid()) {
                    retResult(callbackContext, "0", false);
                    return;
                }
            }

            boolean isNetAvailable = applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable();
            if (isNetAvailable) {
                CallServiceParameter callServiceParameter = new CallServiceParameter();
                callServiceParameter.ServiceName = "draronex.net.oem-igr";
                callServiceParameter.ContentType = "application/json; charset=UTF-8";
                callServiceParameter.Invoke = "/api/apiProxy/invoke";
                callServiceParameter.SessionID = applicationContext.getSessionManager().getSessionID();
                callServiceParameter.CultureInfo = myApplication.getEnvironment().getSettings().getUserProfile().getCulture();
                Map<String, String> map = new HashMap<>();
                map.put("subServiceName", "leapmotor");
                map.put("subMethod", "Post");
                map.put("subInvoke", "openlink/diagnostic/device/cert");
                map.put("subContentType", "application/x-www-form-urlencoded");
                map.put("subContent", String.format(Locale.ENGLISH, "sn=%s", DeviceCompat.getSerialNo(ContextHolder.getContext())));
                callServiceParameter.Content = JSON.toJSONString(map);

                NetPadCloudAuthService service = new NetPadCloudAuthService(myApplication.getEnvironment().getSettings().getModelProfile().getCloudPadServiceUri());
                OperatingResult<OperatingResult<OperatingResult<LingPaoCertificateResult>>> requestResult = service.requestLingPaoCertificate(callServiceParameter);
                if (requestResult.isSuccess()
                        && requestResult.Result != null && requestResult.Result.isSuccess()
                        && requestResult.Result.Result != null && requestResult.Result.Result.isSuccess()
                        && requestResult.Result.Result.Result != null) {
                    FileUtils.writeFile(certFile, RemoteServiceProxy.desEncrypt(requestResult.Result.Result.Result.toString()), false, "UTF-8");
                    retResult(callbackContext, "0", false);
                    return;
                } else {
                    int errCode = 20001;
                    if (requestResult.Result != null) {
                        OperatingResult<?> operatingResult = requestResult.Result.Result != null ? requestResult.Result.Result : requestResult.Result;
                        errCode = operatingResult.ErrorCode;
                    }
                    retResult(callbackContext, String.valueOf(errCode), false);
                    return;
                }
            } else {
                retResult(callbackContext, "20001", false);
                return;
            }
        });
    }

    private void clearLingPaoCertificate(final CallbackContext callbackContext, final JSONArray args) {
        myCordova.getThreadPool().submit(() -> {
            String installedPackageRoot = DiagnosticPackageFileManager.getInstalledPackageRoot(ContextHolder.getContext());
            String certFile = installedPackageRoot + "/.Cert";
            FileUtils.delete(certFile);
            retResult(callbackContext, "0", false);
        });
    }

    /**
     * 激活订阅服务。
     */
    private void activateSubscriptionService(final CallbackContext callbackContext, final JSONArray args) {
        myCordova.getThreadPool().submit(() -> {
            OperatingResult<ActivateSubscriptionServiceResult> toReturn = null;
            if (applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable()) {
                ActivateSubscriptionServiceParameter parameter = new ActivateSubscriptionServiceParameter();
                parameter.SessionID = applicationContext.getSessionManager().getSessionID();
                parameter.CardPassword = ParseUtils.getInstance().safeJSONArray2String(args, 0);

                NetPadCloudAuthService service = new NetPadCloudAuthService(myApplication.getEnvironment().getSettings().getModelProfile().getCloudPadServiceUri());
                toReturn = service.activateSubscriptionService(parameter);

                if (toReturn != null) {
                    if (toReturn.ErrorCode == 4
                            || (toReturn.isSuccess() && toReturn.Result != null && toReturn.Result.IsOK)) {
                        applicationContext.getSessionManager().forceLogin();
                    }

                    if (toReturn.isSuccess() && toReturn.Result != null && toReturn.Result.needRefreshClientConfig()) {
                        ClientConfigStorage.syncClientConfig(applicationContext.getEnvironmentBuilder().getEnvironment(), () -> {
                            applicationContext.getLocalPackageCache().invalidate();
                            applicationContext.getLocalPackageCache().getCacheObject();
                        });
                    }

                    retResult(callbackContext, JSON.toJSONString(toReturn), false);
                    return;
                }
            }

            //实在不行了，也得返回一个错误数据。
            toReturn = new OperatingResult<>();
            toReturn.ErrorCode = 20001;
            retResult(callbackContext, JSON.toJSONString(toReturn), false);
        });
    }

    private void refreshSubscriptionService(final CallbackContext callbackContext, final JSONArray args) {
        //取消回调
        returnNoResult(callbackContext);

        myCordova.getThreadPool().submit(() -> {
            applicationContext.getSessionManager().forceLogin();
        });
    }

}
