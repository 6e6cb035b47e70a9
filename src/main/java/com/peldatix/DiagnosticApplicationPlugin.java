/*
 * Bridges a Cordova web page to the native diagnosis application. execute turns each action name
 * into a method of the same name taking (CallbackContext, JSONArray), caches it, and calls it by
 * reflection. Most handlers close the call at once with NO_RESULT, do the work on Cordova's thread
 * pool, and push the outcome as a JavascriptEvent string on the long-lived event callback that
 * initJavascriptContext registers. One static ApplicationContext, created by the first initialize
 * and restarted by later ones, holds the services every handler uses, and
 * IApplicationContextCallbackImpl receives its notifications. Startup permissions gate execute
 * through isPermissionRequesting, and onActivityResult routes the results of activities started
 * here back to the page by request code.
 */
package com.peldatix;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.draronex.appcore.ApkVirtualDiagnosisPackageManager;
import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.DiagnosticPackageUpdaterManager;
import com.draronex.appcore.common.VoltageModel;
import com.draronex.appcore.common.GeoPosition;
import com.draronex.appcore.database.AppFileHelper;
import com.draronex.appcore.database.DiagnosticReportModel;
import com.draronex.appcore.database.SearchResult;
import com.draronex.appcore.datastreamplay.DataStreamPlayer;
import com.draronex.appcore.diagnosis.message.DiagnosticMessage;
import com.draronex.appcore.diagnosis.message.EndMessage;
import com.draronex.appcore.diagnosis.message.ReportMessage;
import com.draronex.appcore.ecudata.DownloadOSSFileParameter;
import com.draronex.appcore.localvin.VINDatabase;
import com.draronex.appcore.localvin.VINDatabaseInstaller;
import com.draronex.appcore.localvin.VINDatabaseManager;
import com.draronex.appcore.localvin.VINUploader;
import com.draronex.appcore.recyclerview.activity.DataStreamActivityRpc;
import com.draronex.appcore.recyclerview.activity.UrlFileDownloadDialog;
import com.draronex.appcore.recyclerview.csv.CSVDataTraceActivity;
import com.draronex.appcore.recyclerview.csv.CsvFileUtil;
import com.draronex.appcore.report.ReportDetailRecord;
import com.draronex.appcore.report.ReportManager;
import com.draronex.appcore.session.MaintainDocManager;
import com.draronex.appcore.share.ShareUtils;
import com.draronex.appcore.thirdservice.FaultCodeFinder;
import com.draronex.appcore.thirdservice.ScanCodeActivity;
import com.draronex.appcore.vci.VCIFirmwareUpgradeManager;
import com.draronex.appcore.vci.VCIInformation;
import com.draronex.appcore.vsearch.VehicleModel;
import com.draronex.dcloud.CloudAddress;
import com.draronex.dcloud.EmailCloudService;
import com.draronex.dcloud.MiscService;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.RemoteServiceProxy;
import com.draronex.dcloud.UICloudService;
import com.draronex.dcloud.models.AccountActivateParameter;
import com.draronex.dcloud.models.ActivateParameter;
import com.draronex.dcloud.models.ActivateServiceResult;
import com.draronex.dcloud.models.ActivateSubscriptionServiceParameter;
import com.draronex.dcloud.models.ActivateSubscriptionServiceResult;
import com.draronex.dcloud.models.AdasActivateParameter;
import com.draronex.dcloud.models.AdasActivateServiceResult;
import com.draronex.dcloud.models.AreaAllowInfoServiceResult;
import com.draronex.dcloud.models.CallServiceParameter;
import com.draronex.dcloud.models.DiagnosisLog;
import com.draronex.dcloud.models.EmailCheckParmeter;
import com.draronex.dcloud.models.ExpertLoginTypeParameter;
import com.draronex.dcloud.models.ExpertLoginTypeServiceResult;
import com.draronex.dcloud.models.FeedBackParameter;
import com.draronex.dcloud.models.FeedBackResult;
import com.draronex.dcloud.models.FeedbackBean;
import com.draronex.dcloud.models.LingPaoCertificateResult;
import com.draronex.dcloud.models.ListFileParameter;
import com.draronex.dcloud.models.ListQCFileParameter;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.PhoneCheckCodeParameter;
import com.draronex.dcloud.models.ReportVINServiceParameter;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.ThirdActivateAccountParameter;
import com.draronex.dcloud.models.ThirdActivateAccountServiceResult;
import com.draronex.dcloud.models.UploadFileParmeter;
import com.draronex.dcloud.models.UserScoreParameter;
import com.draronex.dcloud.models.ValidateContactWayParameter;
import com.draronex.diagnostic.download.standalone.DownloadTaskManager;
import com.draronex.diagnostic.dpack.PackageCacheFactory;
import com.draronex.diagnostic.dpack.v1.DiagnosticPackageParserV1;
import com.draronex.diagnostic.fs.DataStreamRecordFileManager;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fs.PdfFileManager;
import com.draronex.diagnostic.fs.UIPackageFileManager;
import com.draronex.diagnostic.fs.manager.FileSystem;
import com.draronex.diagnostic.fs.manager.UserMaintainFileStorage;
import com.draronex.diagnostic.fs.manager.iNode;
import com.draronex.diagnostic.fwcom.ACache;
import com.draronex.diagnostic.fwcom.AdvancePermissionManager;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.SharedPreferencesHelper;
import com.draronex.diagnostic.fwcom.bt.BluetoothManager;
import com.draronex.diagnostic.fwcom.bt.ble.BlueClient;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.io.ZipUtils;
import com.draronex.diagnostic.fwcom.log.DeviceUtil;
import com.draronex.diagnostic.fwcom.log.LogCollectionUtils;
import com.draronex.diagnostic.fwcom.media.CameraManager;
import com.draronex.diagnostic.fwcom.net.INetworkStateWatcherCallback;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode;
import com.draronex.diagnostic.fwcom.vci.VCIChannelImpl;
import com.draronex.diagnostic.fwcom.wifi.WifiManager;
import com.draronex.diagnostic.fwcom.wifi.WifiScanner;
import com.draronex.legacycore.BluetoothLegacyVCIChannel;
import com.draronex.settings.AdasProfile;
import com.draronex.settings.AppConstant;
import com.draronex.settings.ApplicationProfile;
import com.draronex.settings.ApplicationSettings;
import com.draronex.settings.ClientConfigStorage;
import com.draronex.settings.ModelProfile;
import com.draronex.settings.UIPackage;
import com.draronex.settings.UserProfile;
import com.draronex.xsettings.ui.MainSettingActivity;
import com.orhanobut.logger.Logger;
import com.peldatix.opera.FlashUtil;
import com.peldatix.opera.UriUtil;
import com.ralmezo.umeng.UMengEvent;
import com.ralmezo.umeng.UMengHelper;
import io.netty.util.internal.StringUtil;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As permission requester and listener for AdvancePermissionManager, the plugin sends permission
 * dialogs through Cordova and gets their outcome in onRequestPermissionsResultCompleted. As
 * network watcher it can resend the server timestamp when the network comes back. Its handlers are
 * private methods found by name, so renaming one silently breaks the page action of that name.
 */
public class DiagnosticApplicationPlugin extends CordovaPlugin implements AdvancePermissionManager.IAdvancePermissionManagerRequester, AdvancePermissionManager.IAdvancePermissionManagerListener, INetworkStateWatcherCallback {
    /**
     * Request codes for activities started by the plugin or by its helpers. onActivityResult
     * switches on these exact values, so each must stay distinct from the others and from
     * OPEN_GALLERY_PIC_CODE.
     */
    public static final int REQUEST_ALBUM = 1988;
    public static final int REQUEST_BARCODE_SCAN = 1989;
    public static final int REQUEST_CAMERA = 1987;
    public static final int REQUEST_EXTERNAL_CODE = 1991;
    public static final int REQUEST_INSTALL_PACKAGES = 1990;
    public static final String TAG = "PluginCore";
    /**
     * Static, so one application context is shared by every plugin instance. Handlers use it
     * without a null check, so it must be set before any action runs.
     */
    public static ApplicationContext applicationContext = null;
    /**
     * Request code of the feedback image pick. onActivityResult tests it before the switch, and it
     * is the only code whose cancel case still sends an answer: an empty picture list.
     */
    private static final int OPEN_GALLERY_PIC_CODE = 2987;
    private DiagnosticApplication myApplication;
    private AdvancePermissionManager advancePermissionManager;
    /**
     * Set only by openSystemSettings for the command WIFI-15 and never cleared here. Once true,
     * every onNetworkAvailable call pushes the server timestamp event again.
     */
    private boolean isUndataServerTime;
    /**
     * Gate read by execute: while it holds true, every incoming action spins. It starts true when
     * permissions are requested during initialize and false when the privacy-policy flow defers
     * the request. agreesPrivacy closes it again and onRequestPermissionsResultCompleted opens it.
     */
    private AtomicBoolean isPermissionRequesting;
    public CordovaInterface myCordova;
    /**
     * Cache of reflected handler methods keyed by action name, filled on first use by execute and
     * emptied by endApplication. Only names that resolved to a method get stored, so an unknown
     * action repeats the failed lookup each time it is called.
     */
    private final Map<String, Method> executeMap = new HashMap<>();
    /**
     * Replaced by a new instance on every openWifiSystem and connectWifi call. setWifiState acts
     * on whichever instance was created last and does nothing before the first one.
     */
    WifiManager wifiManager;
    private WifiScanner scanner;
    /**
     * Handler taken from MainActivity. Delayed UI work such as FINISH_APP, PRINT_PDF,
     * RESET_BACKGROUND and PAUSE_BACKGROUND_ANIMATION is posted through it.
     */
    private MainThreadHandler mainThreadHandler;
    /**
     * Kept open with keepCallback true. retResult(String, boolean) writes to it, and because
     * retResult skips a null callback, events raised before initJavascriptContext runs are
     * dropped.
     */
    private CallbackContext eventCallbackContext;//事件回调
    /**
     * Player of a recorded data stream. startDataStreamPlay replaces it, and the commonPost frame
     * commands and the stop, pause and resume handlers act on whichever player is current.
     */
    private DataStreamPlayer dataStreamPlayer;
    /**
     * Created on first use by download, startUrlDownload or RepairDownload and shared after that.
     * Its progress goes to the context callback it was built with.
     */
    private DownloadTaskManager downloadTaskManager;//下载任务管理器
    /**
     * Created by the first uploadVin with the session id of that moment. Later uploads reuse it
     * but put the current SessionID into each parameter.
     */
    private VINUploader vinUploader;
    /**
     * Receives the shared context's notifications for this plugin instance and forwards them to
     * the page. It also starts activities for the feedback image pick and the install permission
     * screen.
     */
    private IApplicationContextCallbackImpl iApplicationContextCallback;
    /**
     * Reply target for the commonPost cloud helpers and activateInformation. commonPost sets it to
     * the event callback, or for the four direct types to the call's own callback. Each commonPost
     * overwrites it, so a reply goes to whatever the latest call left there.
     */
    private CallbackContext currentCallback = null;
    /**
     * True when the model profile asks for the privacy policy first. In that mode execute skips
     * its write-permission check and permissions are requested only in agreesPrivacy.
     */
    private boolean isShowPrivacyPolicy;
    /**
     * Created by openMediaSystem and dropped by closeMediaSystem. capturePhoto and openAlbum do
     * nothing while it is null.
     */
    private CameraManager cameraManager;
    /**
     * Created in initialize on the Cordova web view and handed to the main thread handler, which
     * uses it when PRINT_PDF messages arrive.
     */
    private PrintAdapter printAdapter;

    public CallbackContext getEventCallbackContext() {
        return this.eventCallbackContext;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.e(TAG, ">>>>>>>>>>>>initialize");
        this.myCordova = cordova;
        MainActivity mainActivity = (MainActivity) cordova.getActivity();
        // Registers this plugin with the activity before anything else, so the activity can reach
        // it by the time the permission request below starts.
        mainActivity.setApplicationPlugin(this);

        mainThreadHandler = mainActivity.getMainThreadHandler_2();

        this.myApplication = (DiagnosticApplication) cordova.getActivity().getApplication();
        // A Boolean read from the model profile; null counts the same as false.
        Boolean supportShowPrivacyPolicy = this.myApplication.getEnvironment().getSettings().getModelProfile().getSupportShowPrivacyPolicy();
        // With the privacy policy enabled, the permission set is built but not requested and the
        // gate starts open; agreesPrivacy requests it later. Otherwise the request starts now and
        // the gate stays closed until the result arrives.
        if (supportShowPrivacyPolicy != null && supportShowPrivacyPolicy) {//延迟申请权限
            this.isShowPrivacyPolicy = true;
            this.isPermissionRequesting = new AtomicBoolean(false);
            this.advancePermissionManager = AdvancePermissionManager.builder()
                    .add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .add(Manifest.permission.READ_EXTERNAL_STORAGE)
                    .add(Manifest.permission.CHANGE_WIFI_STATE)
                    .add(Manifest.permission.ACCESS_COARSE_LOCATION)
                    .add(Manifest.permission.ACCESS_FINE_LOCATION)
                    .setListener(this)
                    .setRequester(this);
        } else {//申请权限
            this.isShowPrivacyPolicy = false;
            // Closed before request is called, so an action that reaches execute during the dialog
            // waits for the answer instead of passing the permission check early.
            this.isPermissionRequesting = new AtomicBoolean(true);
            this.advancePermissionManager = AdvancePermissionManager.builder()
                    .add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .add(Manifest.permission.READ_EXTERNAL_STORAGE)
                    .add(Manifest.permission.CHANGE_WIFI_STATE)
                    .add(Manifest.permission.ACCESS_COARSE_LOCATION)
                    .add(Manifest.permission.ACCESS_FINE_LOCATION)
                    .setListener(this)
                    .setRequester(this)
                    .request(cordova.getActivity());
        }

        // The first instance creates the shared context with boot mode 1 and turns off automatic
        // download and install of new packages. Later instances keep the existing context, attach
        // a new callback with boot mode 2, and start the context again.
        if (applicationContext == null) {
            applicationContext = new ApplicationContext(this.myApplication.getEnvironmentBuilder());
            // currentCallback is still null at this point, so the callback object is built with a
            // null reply target.
            this.iApplicationContextCallback = new IApplicationContextCallbackImpl(this, applicationContext, this.currentCallback, this.myCordova);
            this.iApplicationContextCallback.setBootMode(1);
            applicationContext.addApplicationContextListener(iApplicationContextCallback);
            applicationContext.start();
            applicationContext.getLocalPackageCache().addEventListener(iApplicationContextCallback);
            applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().setAutoDownloadAndInstallAvailableNewPackages(false);
        } else {
            this.iApplicationContextCallback = new IApplicationContextCallbackImpl(this, applicationContext, this.currentCallback, this.myCordova);
            applicationContext.addApplicationContextListener(iApplicationContextCallback);
            iApplicationContextCallback.setBootMode(2);
            applicationContext.getLocalPackageCache().addEventListener(iApplicationContextCallback);
            applicationContext.start();
        }
        // Printing needs the Android WebView inside Cordova's system engine; the casts assume that
        // engine is in use.
        SystemWebViewEngine ENGINE = (SystemWebViewEngine) this.webView.getEngine();
        this.printAdapter = new PrintAdapter((SystemWebView) ENGINE.getView(), this.iApplicationContextCallback);
        this.mainThreadHandler.setPrintAdapter(this.printAdapter);

        Log.e(TAG, ">>>>>>>>>>>>initialize finish");
    }

    /**
     * Runs many small requests through one action. args[0] is an object whose string field type
     * picks the operation and whose string field data carries its input.
     */
    private void commonPost(final CallbackContext callbackContext, final JSONArray args) throws JSONException {
        JSONObject jsonObject = ParseUtils.getInstance().safeJSONArray2JSONObject(args, 0);
        final String type = ParseUtils.getInstance().safeJSONObject2String(jsonObject, "type");
        final String data = ParseUtils.getInstance().safeJSONObject2String(jsonObject, "data");

        // Only openGuide, checkApp, clearActive and getHost answer on the caller's callback. Every
        // other type gets NO_RESULT at once and replies later on the event channel. For example
        // type getLocation closes its call here and later delivers LOCATION_RESULT through the
        // event callback.
        final String[] strings = {"openGuide", "checkApp", "clearActive", "getHost"};
        currentCallback = eventCallbackContext;
        if (!Arrays.asList(strings).contains(type)) {
            returnNoResult(callbackContext);
        } else {
            currentCallback = callbackContext;
        }
        final CallbackContext replyCallback = currentCallback;
        Log.i(TAG, "execute action:>>>>>> commonPost()." + type);
        // The four direct replies use the callback captured above, so a later commonPost call
        // cannot redirect them.
        this.myCordova.getThreadPool().submit(() -> {
            // Used only by the three check-code helpers, which fill in code COMMON_POST and set
            // from to the type. Other branches build their own events.
            final JavascriptEvent<Object> event = new JavascriptEvent<>();
            if (type.equals("openGuide")) {
                openGuide(replyCallback);
            } else if (type.equals("checkApp")) {
                AppUpdateHelper.checkApp(replyCallback, myCordova.getActivity());
            } else if (type.equals("clearActive")) {
                clearActive(replyCallback);
            } else if (type.equals("getHost")) {
                getHost(replyCallback);
            } else if (type.equals("SendPhoneCheckCode")) {//获取手机验证码
                SendPhoneCheckCode(type, data, event);
            } else if (type.equals("SendEmailCheckCode")) {//获取邮箱验证码
                SendEmailCheckCode(type, data, event);
            } else if (type.equals("ValidateContactWay")) {//验证码验证
                ValidateContactWay(type, data, event);
            } else if (type.equals("activateAccount")) {//激活账号
                // data is the JSON of an ActivateParameter, parsed with fastjson.
                ActivateParameter activateParameter = JSON.parseObject(data, ActivateParameter.class);
                activateAccount(activateParameter);
            } else if (type.equals("getLocation")) {//获取经纬度
                getLocation();
            } else if (type.equals("getSessionInfo")) {//获取会话信息
                getSessionInfo();
            } else if (type.equals("startBatteryMonitor")) {//开始电池监控
                startBatteryMonitor();
            } else if (type.equals("downloadingVolume")) {//未来系统休眠
                // data is an integer in text form: above zero keeps the device awake, anything
                // else lets it sleep.
                futureSystemDormancy(data);
            } else if (type.equals("isNetworkAvailable")) {//返回服务器时间
                // Despite the type name, this pushes the stored server timestamp together with the
                // current network flag.
                sendServerTime();
            } else if (type.equals("getOperatingRecord")) {//获取操作记录
                getOperatingRecord();
            } else if (type.equals("delAllOperatingRecord")) {//删除全部操作记录
                delOperatingRecord();
            } else if (type.equals("getDiagnosePackageInfo")) {//获取诊断包信息
                getDiagnosePackageInfo(data);
            } else if (type.equals("activateInformation")) {//账号激活信息
                activateInformation(data);
            } else if (type.equals("prevFrameData")) {//数据流前一帧
                // Read into a local so the null check and the call use the same player, even if
                // startDataStreamPlay swaps the field on another thread.
                DataStreamPlayer player = this.dataStreamPlayer;
                if (player != null) {
                    player.prev();
                }
            } else if (type.equals("nextFrameData")) {//数据流后一帧
                DataStreamPlayer player = this.dataStreamPlayer;
                if (player != null) {
                    player.next();
                }
            } else if (type.equals("someFrameData")) {//数据流跳转到指定帧
                try {
                    DataStreamPlayer player = this.dataStreamPlayer;
                    if (player != null) {
                        // data must be a decimal frame index. Text that is not a number is printed
                        // and ignored, and no frame is read.
                        player.readSomeFrame(Integer.parseInt(data));
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            } else if (type.equals("isSupportedFunctionOrNot")) {//是否支持该功能
                // An unknown type falls through every branch, so the caller receives only the
                // NO_RESULT sent earlier.
                isSupportedFunctionOrNot();
            }
        });
    }

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Spins on the calling thread until the permission gate opens. Every action arriving while
        // the dialog is shown waits here.
        while (this.isPermissionRequesting.get() != false) {
        }
        // Without the privacy-policy flow, a missing write-storage permission ends the app: a
        // toast, finishing the activity, then System.exit. In the privacy-policy flow this check
        // is skipped.
        if (!this.isShowPrivacyPolicy && !this.advancePermissionManager.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(this.myCordova.getActivity(), "no WRITE permission", Toast.LENGTH_SHORT).show();
            this.myCordova.getActivity().finish();
            System.exit(0);
            return false;
        }

        // An empty action does nothing and still reports success to Cordova.
        if (!TextUtils.isEmpty(action)) {
            Log.i(TAG, "execute action:>>>>>> " + action);
            try {
                Method method = null;
                if (executeMap.containsKey(action)) {
                    method = executeMap.get(action);
                } else {
                    // Lookup is by exact name with the parameter list (CallbackContext,
                    // JSONArray), among methods declared on this class, so private handlers
                    // qualify. Helpers with other signatures, such as openGuide(CallbackContext),
                    // cannot be reached as actions. setAccessible lets invoke call the private
                    // ones.
                    method = this.getClass().getDeclaredMethod(action, CallbackContext.class, JSONArray.class);
                    method.setAccessible(true);
                    executeMap.put(action, method);
                }
                if (method != null) {
                    // Any exception from the handler arrives wrapped and is printed together with
                    // lookup failures. true is returned in every case, so Cordova never reports an
                    // invalid action.
                    method.invoke(this, callbackContext, args);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;

        }
        return true;
    }

    @Override
    public void onRequestPermissionsResultCompleted(int requestCode, String[] permissions, int[] grantResults) {
        // The gate opens before the results are checked, so waiting execute calls continue even
        // when the app is about to close.
        this.isPermissionRequesting.set(false);
        boolean isExit = false;
        for (int grantResult : grantResults) {
            // -1 is PackageManager.PERMISSION_DENIED; one denied permission is enough to post
            // FINISH_APP after 500 ms.
            if (grantResult == -1) {
                isExit = true;
            }
        }

        if (isExit) {
            Message message = mainThreadHandler.obtainMessage(MainThreadHandler.FINISH_APP);
            mainThreadHandler.sendMessageDelayed(message, 500);
        }
    }

    @Override
    public void doRequestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Ignores the activity it is given and routes the request through Cordova, so the answer
        // comes back through onRequestPermissionResult.
        this.myCordova.requestPermissions(this, requestCode, permissions);
    }

    /**
     * data is a JSON object with name and version strings, stored on the context callback for
     * later diagnosis messages. Empty data leaves the earlier values.
     */
    private void getDiagnosePackageInfo(String data) {
        if (!StringUtil.isNullOrEmpty(data)) {
            com.alibaba.fastjson.JSONObject packageInfo = JSON.parseObject(data);
            iApplicationContextCallback.setDiagnosePackageName(packageInfo.getString("name"));
            iApplicationContextCallback.setDiagnosePackageVersion(packageInfo.getString("version"));
        }
    }

    /**
     * Posts GET_BATTERY_STATUS to the main thread handler; the battery readings themselves are
     * produced by that handler.
     */
    private void startBatteryMonitor() {
        MainThreadHandler handler = this.mainThreadHandler;
        if (handler != null) {
            handler.sendEmptyMessage(MainThreadHandler.GET_BATTERY_STATUS);
        }
    }

    /**
     * Builds a new auth service for the configured cloud URI on each call. It needs a current
     * session whose Result is a LoginServiceResult, because SessionID is read from it directly.
     * The phone number is the raw data text.
     */
    private void SendPhoneCheckCode(String type, String data, JavascriptEvent<Object> event) {
        String cloudPadServiceUri = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getCloudPadServiceUri();
        NetPadCloudAuthService netPadCloudAuthService = new NetPadCloudAuthService(cloudPadServiceUri);
        PhoneCheckCodeParameter requestBin = new PhoneCheckCodeParameter();
        LoginServiceResult currentSession = (LoginServiceResult) applicationContext.getSessionManager().getCurrentSession().Result;
        requestBin.SessionID = currentSession.SessionID;
        requestBin.CultureInfo = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture();
        requestBin.Phone = data;
        OperatingResult operatingResult = netPadCloudAuthService.SendPhoneCheckCode(requestBin);
        // Only the inner Result goes to the page here, whereas the email and validation helpers
        // send the whole OperatingResult.
        event.setData(operatingResult.Result);
        event.setCode("COMMON_POST");
        event.setFrom(type);
        // currentCallback is the event callback for this type, unless a later commonPost call has
        // replaced it.
        retResult(currentCallback, event.toString(), true);
    }

    private void SendEmailCheckCode(String type, String data, JavascriptEvent<Object> event) {
        String cloudPadServiceUri = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getCloudPadServiceUri();
        NetPadCloudAuthService netPadCloudAuthService = new NetPadCloudAuthService(cloudPadServiceUri);
        EmailCheckParmeter requestBin = new EmailCheckParmeter();
        LoginServiceResult currentSession = (LoginServiceResult) applicationContext.getSessionManager().getCurrentSession().Result;
        requestBin.SessionID = currentSession.SessionID;
        requestBin.CultureInfo = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture();
        // The email address is the raw data text.
        requestBin.Email = data;
        OperatingResult sendEmailResult = netPadCloudAuthService.SendEmailCheckCode(requestBin);
        event.setData(sendEmailResult);
        event.setCode("COMMON_POST");
        event.setFrom(type);
        retResult(currentCallback, event.toString(), true);
    }

    /**
     * data is a JSON string with Email and Phone fields. The device id from the user profile goes
     * in as ClientID.
     */
    private void ValidateContactWay(String type, String data, JavascriptEvent<Object> event) {
        String cloudPadServiceUri = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getCloudPadServiceUri();
        NetPadCloudAuthService netPadCloudAuthService = new NetPadCloudAuthService(cloudPadServiceUri);
        ValidateContactWayParameter requestBin = new ValidateContactWayParameter();
        LoginServiceResult currentSession = (LoginServiceResult) applicationContext.getSessionManager().getCurrentSession().Result;
        requestBin.SessionID = currentSession.SessionID;
        requestBin.CultureInfo = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture();
        requestBin.Email = ParseUtils.getInstance().safeString2JSONObject(data, "Email");
        requestBin.Phone = ParseUtils.getInstance().safeString2JSONObject(data, "Phone");
        requestBin.ClientID = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getDeviceID();
        OperatingResult validateResult = netPadCloudAuthService.ValidateContactWay(requestBin);
        // ErrorCode 0 means the server accepted the code, and only then is a new login forced. The
        // event carries the whole result either way.
        if (validateResult.ErrorCode == 0) {
            applicationContext.getSessionManager().forceLogin();
        }
        event.setData(validateResult);
        event.setCode("COMMON_POST");
        event.setFrom(type);
        retResult(currentCallback, event.toString(), true);
    }

    /**
     * Closes the call with NO_RESULT and does nothing else.
     */
    private void sendData(CallbackContext callbackContext, JSONArray args) {
        returnNoResult(callbackContext);
    }

    /**
     * 添加菜单路径到DataStreamActivity
     *
     * @param callbackContext
     * @param args
     */
    public void addMenuPath(CallbackContext callbackContext, JSONArray args) {
        // Sends no plugin result. The path is read from args[0].path on the pool thread and
        // forwarded to the data stream activity.
        this.myCordova.getThreadPool().submit(() -> {
            JSONObject jsonObject = ParseUtils.getInstance().safeJSONArray2JSONObject(args, 0);
            String path = ParseUtils.getInstance().safeJSONObject2String(jsonObject, "path");
            DataStreamActivityRpc.addMenuPath(path);
        });
    }

    /**
     * 关闭软件
     *
     * @param callbackContext
     * @param args
     */
    public void finishApp(CallbackContext callbackContext, JSONArray args) {
        returnNoResult(callbackContext);
        // Closes the call first so the page is not left waiting while the activity shuts down.
        MainActivity mainActivity = (MainActivity) cordova.getActivity();
        mainActivity.exitApp();
    }

    /**
     * 同意隐私政策
     *
     * @param callbackContext
     * @param jsonArray
     */
    private void agreesPrivacy(CallbackContext callbackContext, JSONArray jsonArray) {
        returnNoResult(callbackContext);
        // A new AtomicBoolean set to true closes the gate again, so execute calls block until
        // onRequestPermissionsResultCompleted. The request uses the permission set built in
        // initialize.
        this.isPermissionRequesting = new AtomicBoolean(true);
        this.advancePermissionManager.request(this.myCordova.getActivity());
    }

    /**
     * 检查网络是否可用
     *
     * @param callbackContext
     * @param jsonArray
     */
    private void feedback(CallbackContext callbackContext, JSONArray jsonArray) {
        // The status alone carries the answer: OK when the environment reports a network, ERROR
        // otherwise, with no payload. A null callback gets no answer.
        if (callbackContext == null) return;
        PluginResult.Status status = PluginResult.Status.OK;
        if (!myApplication.getEnvironment().isNetworkAvailable()) {
            status = PluginResult.Status.ERROR;
        }
        PluginResult pluginResult = new PluginResult(status);
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);
    }

    /**
     * 流量监控
     *
     * @param callbackContext
     * @param args
     */
    private void flowMonitoring(CallbackContext callbackContext, JSONArray args) {
        // The call closes at once; speed samples arrive later on the event channel. Empty args end
        // the handler after that.
        returnNoResult(callbackContext);
        // Null args throw here, and execute catches and prints the exception.
        Objects.requireNonNull(args);
        if (args.length() <= 0) {
            return;
        }
        try {
            JSONObject jsonObject = args.getJSONObject(0);
            // A missing or null flag counts as false, so an empty object {} stops monitoring. Each
            // speed sample from the listener goes out as EVENT_FLOW_MONITORING on the event
            // channel, with a recycle time of 2000.
            applicationContext.getNetworkInterfaceManager()
                    .isAutoTransfUnit(!jsonObject.isNull("isAutoTransfUnit") && jsonObject.getBoolean("isAutoTransfUnit"))
                    .setRecycleTime(2000L)
                    .setNetworkSpeedListener(speedBean -> retResult(new JavascriptEvent()
                            .setCodeAndFrom("EVENT_FLOW_MONITORING").setData(speedBean).toString(), true))
                    .isStartMonitoring(!jsonObject.isNull("isStartMonitoring") && jsonObject.getBoolean("isStartMonitoring"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the page's long-lived event channel. NO_RESULT with keepCallback true leaves the
     * JS callback alive for every later event. A second call replaces the earlier channel in all
     * three places it is stored.
     */
    private void initJavascriptContext(CallbackContext callbackContext, JSONArray args) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        pluginResult.setKeepCallback(true);
        eventCallbackContext = callbackContext;
        callbackContext.sendPluginResult(pluginResult);
        IApplicationContextCallbackImpl callback = this.iApplicationContextCallback;
        if (callback != null) {
            callback.setEventCallbackContext(callbackContext);
        }
        // A static copy in the application, so code outside the plugin can reach the same channel.
        DiagnosticApplication.callbackContext = callbackContext;
    }

    /**
     * 检查本地UI包，必要时安装内置UI，返回UI版本（可能为空）
     *
     * @param callbackContext
     * @param args
     */
    private void checkUIPackage(CallbackContext callbackContext, JSONArray args) {
        // Answers with the UI directory to load, or an empty string when the page should keep what
        // it has. No local UI: install the embedded one and return its directory, or empty if that
        // fails. Local UI and a network: empty. Local UI and no network: install the embedded UI
        // when settings hold no UI package or version, or when the embedded version is newer;
        // otherwise return the local directory.
        this.myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                String uiVersion = getLocalNewestUI();
                if (TextUtils.isEmpty(uiVersion)) {
                    uiVersion = installEmbededUI();
                } else {
                    if (myApplication.getEnvironment().isNetworkAvailable()) {
                        //已联网，返回空
                        uiVersion = "";
                    } else {
                        //未联网，内置UI较新时安装内置UI
                        UIPackage settingsUIPkg = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUIPackage();
                        // numericVersionCompare above zero means the embedded version is the newer
                        // one. For example embedded 2.1.0 against stored 2.0.9 reinstalls the
                        // embedded UI.
                        if (settingsUIPkg == null || TextUtils.isEmpty(settingsUIPkg.getVersionName()) || MiscUtils.numericVersionCompare(applicationContext.getEmbededUIManager().getUIVserion(), settingsUIPkg.getVersionName()) > 0) {
                            uiVersion = installEmbededUI();
                        }
                    }
                }

                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, TextUtils.isEmpty(uiVersion) ? "" : uiVersion);
                callbackContext.sendPluginResult(pluginResult);
            }
        });
    }

    /**
     * 返回桌面
     *
     * @param callbackContext
     * @param args
     */
    private void goLauncher3(CallbackContext callbackContext, JSONArray args) {
        returnNoResult(callbackContext);
        AppUtils.goLauncher3(this.myCordova.getActivity());
    }

    /**
     * 跳转系统设置
     *
     * @param callbackContext
     * @param args
     */
    private void startXSettings(final CallbackContext callbackContext, final JSONArray args) {
        // Passes the culture and unit lists as fastjson strings, plus the current culture, unit
        // and, if present, the UI version name. It starts from the activity itself with request
        // code 9568, so the result goes to the activity and not to this plugin's onActivityResult.
        returnNoResult(callbackContext);
        this.myCordova.getThreadPool().submit(() -> {
            Intent intent = new Intent(this.myCordova.getActivity(), MainSettingActivity.class);
            ApplicationProfile applicationProfile = this.myApplication.getEnvironment().getSettings().getApplicationProfile(false);
            intent.putExtra("Cultures", JSON.toJSONString(applicationProfile.getModelProfile().getCultures()));
            intent.putExtra("UnitList", JSON.toJSONString(applicationProfile.getModelProfile().getUnitList()));
            intent.putExtra("Culture", applicationProfile.getUserProfile().getCulture());
            intent.putExtra("Unit", applicationProfile.getUserProfile().getUnit());
            if (applicationProfile.getUiPackage() != null) {
                intent.putExtra("UiVerName", applicationProfile.getUiPackage().getVersionName());
            }
            myCordova.getActivity().startActivityForResult(intent, 9568);
        });
    }

    /**
     * Serializes with WriteMapNullValue so null fields appear as keys with null values. If
     * building or sending fails, the error text goes to the profile file through AppFileHelper and
     * the call gets no answer.
     */
    private void getApplicationProfile(CallbackContext callbackContext, JSONArray args) {
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    String s = JSON.toJSONString(getApplicationProfile(),
                            SerializerFeature.WriteMapNullValue);

                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, TextUtils.isEmpty(s) ? "" : s);
                    callbackContext.sendPluginResult(pluginResult);

                } catch (Exception e) {
                    AppFileHelper.saveProfileFile(("getApplicationProfile error>>>>" + e));
                }
            }
        });
    }


    /**
     * Works out which Bluetooth VCI counts as the last one used, then stamps the app version code,
     * version name and model onto the profile it returns. All Bluetooth work is skipped when the
     * VCI is integrated.
     */
    private ApplicationProfile getApplicationProfile() {
        ApplicationSettings settings = myApplication.getEnvironment().getSettings();

        ApplicationProfile applicationProfile = settings.getApplicationProfile(false);
        // Computed once from the device when the profile has no value, and stored on the model
        // profile for later calls.
        if (applicationProfile.getModelProfile().getVciIntegrated() == null) {
            applicationProfile.getModelProfile().setVciIntegrated(DeviceCompat.isVCIIntegrated(applicationContext.getContext()));
        }
        if (!applicationProfile.getModelProfile().getVciIntegrated()) {
            // Bonded devices are read only when the adapter is already on and
            // enableBluetoothAdapterIfNecessary also reports true.
            if (BluetoothManager.isBluetoothAdapterEnabled()) {
                if (BluetoothManager.enableBluetoothAdapterIfNecessary()) {
                    ArrayList<BluetoothDevice> listBoundDevices = BluetoothManager.findAllBoundDevices();
                    if (listBoundDevices != null && listBoundDevices.size() > 0) {
                        for (int i = 0; i < listBoundDevices.size(); i++) {
                            BluetoothDevice device = listBoundDevices.get(i);
                            // Each bonded device becomes a favourite, named by its MAC when it
                            // reports no name.
                            UserProfile.FavouriteBluetoothDevice fav = new UserProfile.FavouriteBluetoothDevice();
                            fav.setMac(device.getAddress());
                            fav.setName(device.getName());
                            if (TextUtils.isEmpty(fav.getName())) {
                                fav.setName(fav.getMac());
                            }
                            applicationProfile.getUserProfile().addFavouriteBluetoothDevice(fav);
                        }
                        UserProfile.FavouriteBluetoothDevice lastDevice = new UserProfile.FavouriteBluetoothDevice();
                        // With no last device yet, the bonded device named after this unit's
                        // serial number wins, else the first bonded device in the list.
                        if (applicationProfile.getUserProfile().getLastBluetoothDevice() == null) {

                            BluetoothDevice localDevice = BluetoothManager.findBoundDeviceByName(DeviceCompat.getSerialNo(myCordova.getActivity()));
                            if (localDevice != null) {

                                lastDevice.setName(localDevice.getName());
                                lastDevice.setMac(localDevice.getAddress());
                            } else {
                                lastDevice.setName(listBoundDevices.get(0).getName());
                                lastDevice.setMac(listBoundDevices.get(0).getAddress());
                            }
                            applicationProfile.getUserProfile().setLastBluetoothDevice(lastDevice);
                        } else {
                            UserProfile.FavouriteBluetoothDevice lastBluetoothDevice = applicationProfile.getUserProfile().getLastBluetoothDevice();
                            // With a last device whose name differs from the serial number, it
                            // switches to the bonded device of that name if one exists; otherwise
                            // the stored device stays.
                            if (!DeviceCompat.getSerialNo(myCordova.getActivity()).equals(lastBluetoothDevice.getName())) {
                                BluetoothDevice localDevice = BluetoothManager.findBoundDeviceByName(DeviceCompat.getSerialNo(myCordova.getActivity()));
                                if (localDevice != null) {
                                    lastBluetoothDevice.setName(localDevice.getName());
                                    lastBluetoothDevice.setMac(localDevice.getAddress());
                                }
                                applicationProfile.getUserProfile().setLastBluetoothDevice(lastBluetoothDevice);
                            }
                        }

                        // Persisted only when bonded devices were found, because only then did the
                        // profile change.
                        myApplication.getEnvironment().getSettings().persist();
                    }
                    listBoundDevices.clear();
                }

                UserProfile.FavouriteBluetoothDevice[] favouriteBluetoothDevices =
                        applicationProfile.getUserProfile().getFavouriteBluetoothDevices();

                UserProfile.FavouriteBluetoothDevice lastDevice = new UserProfile.FavouriteBluetoothDevice();
                // The stored last device is refreshed by device family. AnyScan units take the
                // favourite whose name equals the profile serial number. BLE VCI models take the
                // remote device for the stored MAC. Others take the bonded device named after the
                // serial number. Without a match, the stored name and MAC stay.
                if (applicationProfile.getUserProfile().getLastBluetoothDevice() != null) {

                    String bluetoothName = applicationProfile.getUserProfile().getLastBluetoothDevice().getName();
                    String bluetoothMac = applicationProfile.getUserProfile().getLastBluetoothDevice().getMac();
                    if (DeviceUtil.isAnyScan()) {
                        String serialNo = applicationProfile.getUserProfile().getSerialNo();
                        if (!TextUtils.isEmpty(serialNo)) {
                            for (int i = 0; i < favouriteBluetoothDevices.length; i++) {
                                if (serialNo.equals(favouriteBluetoothDevices[i].getName())) {
                                    bluetoothName = favouriteBluetoothDevices[i].getName();
                                    bluetoothMac = favouriteBluetoothDevices[i].getMac();
                                    break;
                                }
                            }

                        }
                    } else if (applicationProfile.getModelProfile().getBleVCI()) {
                        BluetoothDevice remoteBle = BluetoothManager.getRemoteDevice(bluetoothMac);
                        if (remoteBle != null) {
                            bluetoothName = remoteBle.getName();
                            bluetoothMac = remoteBle.getAddress();
                        }
                    } else {
                        BluetoothDevice localBle = BluetoothManager.findBoundDeviceByName(DeviceCompat.getSerialNo(myCordova.getActivity()));
                        if (localBle != null) {
                            bluetoothName = localBle.getName();
                            bluetoothMac = localBle.getAddress();
                        }
                    }
                    lastDevice.setName(bluetoothName);
                    lastDevice.setMac(bluetoothMac);
                    applicationProfile.getUserProfile().setLastBluetoothDevice(lastDevice);
                } else {
                    // With no last device: a bonded device named after the serial number records
                    // an empty name and MAC; otherwise the first favourite is used; with no
                    // favourites the last device stays null.
                    if (BluetoothManager.findBoundDeviceByName(DeviceCompat.getSerialNo(myCordova.getActivity())) != null) {
                        lastDevice.setName("");
                        lastDevice.setMac("");
                        applicationProfile.getUserProfile().setLastBluetoothDevice(lastDevice);
                    } else if (favouriteBluetoothDevices != null && favouriteBluetoothDevices.length > 0) {
                        String bluetoothName = favouriteBluetoothDevices[0].getName();
                        String bluetoothMac = favouriteBluetoothDevices[0].getMac();
                        lastDevice.setName(bluetoothName);
                        lastDevice.setMac(bluetoothMac);
                        applicationProfile.getUserProfile().setLastBluetoothDevice(lastDevice);
                    } else {
                        applicationProfile.getUserProfile().setLastBluetoothDevice(null);
                    }
                }
            }
        }
        applicationProfile.setAppVersionCode(AppUtils.getVersionCode(applicationContext.getContext()));
        applicationProfile.setAppVersionName(AppUtils.getVerName(applicationContext.getContext()));
        applicationProfile.setAppModel(DeviceCompat.getApplicationModel(applicationContext.getContext()));
        return applicationProfile;
    }

    /**
     * Replies SUCCESS or FAILURE on the caller's callback with keepCallback false, once the report
     * manager has deleted everything.
     */
    private void deleteAllDiagnoseReports(CallbackContext callbackContext, JSONArray args) {
        myCordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                boolean result = applicationContext.getDiagnosticPackageRunner().getReportManager().deleteAllReports();
                Log.e("deleteAllReport", "deleteAllDiagnoseReports() result: " + result);
                retResult(callbackContext, result ? "SUCCESS" : "FAILURE", false);
            }
        });


    }

    private void openFlashLight(CallbackContext callbackContext, JSONArray args) {
        // Without camera permission it only starts the request, with request code 0, and returns
        // without any answer; nothing here retries once the permission is granted.
        if (!PermissionHelper.hasPermission(this, "android.permission.CAMERA")) {
            String[] permissions = {"android.permission.CAMERA"};
            PermissionHelper.requestPermissions(this, 0, permissions);
            return;
        }
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                // Replies SUCCESS or FAILURE on the caller's callback.
                boolean result = FlashUtil.getInstance().openFlashlight();
                retResult(callbackContext, result ? "SUCCESS" : "FAILURE", false);
            }
        });
    }


    /**
     * args[0] is the profile JSON text; this overload only unwraps it, and the String overload
     * moves to the pool once more.
     */
    private void setApplicationProfile(CallbackContext callbackContext, JSONArray args) {
        myCordova.getThreadPool().submit(() -> {
            String apJsonStr = ParseUtils.getInstance().safeJSONArray2String(args, 0);
            setApplicationProfile(callbackContext, apJsonStr);
        });
    }

    /**
     * Replies 0 when the input is empty, does not parse, has no user profile, or matches the
     * stored profile, and 1 after saving. Exceptions are printed and send no answer.
     */
    private void setApplicationProfile(CallbackContext callbackContext, String jsonStr) {
        myCordova.getThreadPool().submit(() -> {
            if (TextUtils.isEmpty(jsonStr)) {
                sendPluginResult(callbackContext, "0");
                return;
            }
            try {
                ApplicationProfile newProfile = JSON.parseObject(jsonStr, ApplicationProfile.class);
                UserProfile newUserProfile = newProfile == null ? null : newProfile.getUserProfile();
                if (newProfile == null || newUserProfile == null) {
                    sendPluginResult(callbackContext, "0");
                    return;
                }
                // The page's JSON does not decide preCulture; it is copied from the stored profile
                // so the previous culture survives the replacement.
                String preCulture = myApplication.getEnvironment().getSettings().getUserProfile().getPreCulture();
                newUserProfile.setPreCulture(preCulture);

                UserProfile oldUserProfile = myApplication.getEnvironment().getSettings().getApplicationProfile(false).getUserProfile();
                String oldApplicationProfile = JSON.toJSONString(myApplication.getEnvironment().getSettings().getApplicationProfile(false));
                // Compares the stored profile's fastjson text with the incoming text character by
                // character. Any difference in field order or spacing counts as a change.
                if (TextUtils.equals(oldApplicationProfile, jsonStr)) {
                    sendPluginResult(callbackContext, "0");
                    return;
                }
                // upload local logo files and keep only the uploaded addresses
                if (applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable() && TextUtils.equals(AppUtils.getPackageName(ContextHolder.getContext()), "com.ralmezo.NITRO")) {
                    if (!TextUtils.isEmpty(newUserProfile.getLogo1()) && !newUserProfile.getLogo1().contains("oss")) {
                        String logo1 = applicationContext.getReportDataUploader().uploading(DeviceCompat.getSerialNo(ContextHolder.getContext()), newUserProfile.getLogo1(), 3);
                        if (!TextUtils.isEmpty(logo1) && logo1.contains("oss")) {
                            newUserProfile.setLogo1(logo1);
                        } else {
                            newUserProfile.setLogo1("");
                        }
                    }
                    if (!TextUtils.isEmpty(newUserProfile.getLogo2()) && !(newUserProfile.getLogo2().contains("oss"))) {
                        String logo2 = applicationContext.getReportDataUploader().uploading(DeviceCompat.getSerialNo(ContextHolder.getContext()), newUserProfile.getLogo2(), 3);
                        if (!TextUtils.isEmpty(logo2) && logo2.contains("oss")) {
                            newUserProfile.setLogo2(logo2);
                        } else {
                            newUserProfile.setLogo2("");
                        }
                    }
                }
                // The whole user profile is replaced, so fields the page leaves out are lost
                // except those copied back below.
                myApplication.getEnvironment().getSettings().getApplicationProfile(false).setUserProfile(newUserProfile);
                UserProfile.FavouriteBluetoothDevice currentLastBluetoothDevice = newUserProfile.getLastBluetoothDevice();
                // A non-empty MAC is selected by MAC. VCI detection restarts after 1500 only when
                // an old last device existed with a different MAC; a first selection does not
                // trigger it.
                if (currentLastBluetoothDevice != null && !TextUtils.isEmpty(currentLastBluetoothDevice.getMac())) {
                    myApplication.getEnvironment().getSettings().getApplicationProfile(false).getUserProfile().setLastBluetoothDeviceByMac(currentLastBluetoothDevice.getMac());
                    if (oldUserProfile != null) {
                        UserProfile.FavouriteBluetoothDevice originalLastBluetoothDevice = oldUserProfile.getLastBluetoothDevice();
                        if (originalLastBluetoothDevice != null && !TextUtils.equals(originalLastBluetoothDevice.getMac(), currentLastBluetoothDevice.getMac())) {
                            // the selected device changed, detect the VCI again
                            applicationContext.getLegacyVCIDetector().startDetectImmediately(1500L);
                        }
                    }
                }

                // The VCI serial number is kept from the old profile when the page sends none.
                if (TextUtils.isEmpty(newUserProfile.getVciSerialNo()) && !TextUtils.isEmpty(oldUserProfile.getVciSerialNo())) {
                    newUserProfile.setVciSerialNo(oldUserProfile.getVciSerialNo());
                }
                // A culture change is detected against the old profile before saving. For example
                // en-US replaced by de-DE is a change, and the same culture in other letter case
                // is one too, because equals is case-sensitive.
                boolean isChangeLanguage = oldUserProfile != null && !newUserProfile.getCulture().equals(oldUserProfile.getCulture());
                // update model url by culture
                if (isChangeLanguage) {
                    // On devices other than ECU flash units the model profile is replaced by the
                    // URLs that belong to the new culture.
                    if (!DeviceUtil.isECUFLASH()) {
                        ModelProfile modelProfile = AppConstant.getCultureModelProfileUrl(myApplication.getEnvironment().getSettings().getModelProfile(), newUserProfile.getCulture());
                        myApplication.getEnvironment().getSettings().getApplicationProfile(false).setModelProfile(modelProfile);
                    }
                    changeLanguage(newUserProfile.getCulture());
                    // On D9HD units a culture without cn in any letter case turns PDF support on.
                    // For example en-US turns it on, while zh-CN, lowered to zh-cn, leaves it
                    // unchanged.
                    if (DeviceUtil.isD9HD() && !newUserProfile.getCulture().toLowerCase().contains("cn")) {
                        myApplication.getEnvironment().getSettings().getModelProfile().setSupportPDFFile(true);
                    }
                }

                myApplication.getEnvironment().getSettings().persist();
                // reset the package updater after a culture change
                if (isChangeLanguage) {
                    // The updater resets only after persist has stored the new culture.
                    applicationContext.getDiagnosticPackageUpdaterManager().reset(true);
                }
                sendPluginResult(callbackContext, "1");

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Order: package manager culture, then the local cache culture followed by a rebuild through
     * getCacheObject, then a forced login.
     */
    private void changeLanguage(String culture) {
        applicationContext.getDiagnosticPackageManager().setCulture(culture);

        applicationContext.getLocalPackageCache().cultureChanged(culture);
        applicationContext.getLocalPackageCache().getCacheObject();
        applicationContext.getSessionManager().forceLogin();
    }


    /**
     * Called from native settings. It starts from the current profile rather than from page JSON,
     * so only the culture differs. An empty or unchanged culture does nothing.
     */
    public void setApplicationProfileCulture(String culture) {
        myCordova.getThreadPool().submit(() -> {
            ApplicationProfile newProfile = getApplicationProfile();
            if (newProfile == null) {
                return;
            }
            UserProfile newUserProfile = newProfile.getUserProfile();
            if (newUserProfile == null || TextUtils.isEmpty(culture) || newUserProfile.getCulture().equals(culture)) {
                return;
            }
            // The language switches before the profile is saved, and the page is told through
            // EVENT_X_SETTINGS_CHANGE before the save runs.
            changeLanguage(culture);
            newUserProfile.setPreCulture(newUserProfile.getCulture());
            newUserProfile.setCulture(culture);
            JavascriptEvent<String> event = new JavascriptEvent<String>();
            event.setCode("EVENT_X_SETTINGS_CHANGE");
            event.setData(newProfile.toString());
            retResult(event.toString(), true);
            // Saved with a null callback: the profile text must parse back into
            // ApplicationProfile, and the 0 or 1 reply has nowhere to go.
            setApplicationProfile(null, newProfile.toString());
        });

    }

    /**
     * Same flow as the culture setter for the measurement unit. An empty or unchanged unit does
     * nothing, and no language code runs.
     */
    public void setApplicationProfileUnit(String unit) {
        myCordova.getThreadPool().submit(() -> {
            ApplicationProfile newProfile = getApplicationProfile();
            if (newProfile == null) {
                return;
            }
            UserProfile newUserProfile = newProfile.getUserProfile();
            if (newUserProfile == null || TextUtils.isEmpty(unit) || newUserProfile.getUnit().equals(unit)) {
                return;
            }
            newUserProfile.setUnit(unit);
            JavascriptEvent<String> event = new JavascriptEvent<String>();
            event.setCode("EVENT_X_SETTINGS_CHANGE");
            event.setData(newProfile.toString());
            retResult(event.toString(), true);
            setApplicationProfile(null, newProfile.toString());
        });
    }

    /**
     * Sends the refreshed profile without any change check, so the page always gets
     * EVENT_X_SETTINGS_CHANGE and the profile is saved again.
     */
    public void setApplicationProfileBluetooth() {
        myCordova.getThreadPool().submit(() -> {
            ApplicationProfile newProfile = getApplicationProfile();
            if (newProfile == null) {
                return;
            }
            JavascriptEvent<String> event = new JavascriptEvent<String>();
            event.setCode("EVENT_X_SETTINGS_CHANGE");
            event.setData(newProfile.toString());
            retResult(event.toString(), true);
            setApplicationProfile(null, newProfile.toString());
        });
    }


    /**
     * Status OK with the text as message; Cordova's default keepCallback false closes the
     * callback.
     */
    private void sendPluginResult(CallbackContext callbackContext, String content) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, content);
        callbackContext.sendPluginResult(pluginResult);
    }


    /**
     * Sends on the event channel registered by initJavascriptContext.
     */
    final void retResult(String code, boolean keepCallback) {
        retResult(eventCallbackContext, code, keepCallback);
    }


    /**
     * A null callback is skipped without error, so events sent before the channel exists are lost.
     */
    private void retResult(CallbackContext callbackContext, String code, boolean keepCallback) {
        if (callbackContext != null) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, code);
            pluginResult.setKeepCallback(keepCallback);
            callbackContext.sendPluginResult(pluginResult);
        }
    }

    /**
     * Only starts the check; versions found and install progress come back through the updater's
     * listeners, not through this call.
     */
    private void downloadAndInstallUI(CallbackContext callbackContext, JSONArray jsonArray) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {
            applicationContext.getUiPackageUpdater().checkNewVersion();
        });
    }

    private void downloadAndInstallAllPackages(CallbackContext callbackContext, JSONArray jsonArray) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                // Downloads and installs every package the updater knows about; progress comes
                // back through the updater's listeners.
                applicationContext.getDiagnosticPackageUpdaterManager().downloadAndInstallAll();
            }
        });
    }

    private void downloadAndInstallPackage(CallbackContext callbackContext, JSONArray jsonArray) throws JSONException {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {
            // args[0] is the package name.
            String packageName = ParseUtils.getInstance().safeJSONArray2String(jsonArray, 0);
            applicationContext.getDiagnosticPackageUpdaterManager().downloadAndInstall(packageName);

        });
    }

    /**
     * args[0] is the package name. The outcome goes out under code
     * PREPARE_LOCAL_UI_PACKAGE_COMPLETED with from set to downloadCancel. It writes to
     * eventCallbackContext directly, so initJavascriptContext must have run.
     */
    private void downloadCancel(CallbackContext callbackContext, JSONArray jsonArray) throws JSONException {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {
            String packageName = ParseUtils.getInstance().safeJSONArray2String(jsonArray, 0);
            boolean downloadResult = applicationContext.getDiagnosticPackageUpdaterManager().downloadCancel(packageName);
            JavascriptEvent<Boolean> event = new JavascriptEvent<Boolean>();
            event.setCode("PREPARE_LOCAL_UI_PACKAGE_COMPLETED");
            event.setData(downloadResult);
            event.setFrom("downloadCancel");
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, event.toString());
            pluginResult.setKeepCallback(true);
            eventCallbackContext.sendPluginResult(pluginResult);
        });
    }

    private void runDiagnosticPackage(CallbackContext callbackContext, JSONArray jsonArray) throws JSONException {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                // args[0] is the package to run; its output reaches the page through the runner's
                // diagnosis messages.
                applicationContext.getDiagnosticPackageRunner().run(ParseUtils.getInstance().safeJSONArray2String(jsonArray, 0));
            }
        });
    }


    /**
     * Fields come from args[0]. A null service result becomes ErrorCode 10001. The activation
     * config is saved only on ErrorCode 0 with a non-null Result whose IsOK is true.
     * EVENT_THIRD_ACTIVATE is sent in every case.
     */
    private void activateThird(CallbackContext callbackContext, JSONArray jsonArray) throws JSONException {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                ThirdActivateAccountParameter param = new ThirdActivateAccountParameter();
                JSONObject jsonObject = ParseUtils.getInstance().safeJSONArray2JSONObject(jsonArray, 0);
                param.AType = ParseUtils.getInstance().safeJSONObject2String(jsonObject, "AType");
                param.SerialNo = ParseUtils.getInstance().safeJSONObject2String(jsonObject, "SerialNo");
                param.ThirdCode = ParseUtils.getInstance().safeJSONObject2String(jsonObject, "ThirdCode");
                param.Station = ParseUtils.getInstance().safeJSONObject2String(jsonObject, "Station");
                param.StationName = ParseUtils.getInstance().safeJSONObject2String(jsonObject, "StationName");
                param.CultureInfo = ParseUtils.getInstance().safeJSONObject2String(jsonObject, "CultureInfo");
                OperatingResult<ThirdActivateAccountServiceResult> result = applicationContext.getThirdServiceManager().activateThird(param);
                JavascriptEvent<OperatingResult<ThirdActivateAccountServiceResult>> ar = new JavascriptEvent<>();
                ar.setCode("EVENT_THIRD_ACTIVATE");
                ar.setFrom("activateThird");
                if (result == null) {
                    result = new OperatingResult<ThirdActivateAccountServiceResult>();
                    result.ErrorCode = 10001;
                } else if (result.ErrorCode == 0 && result.Result != null) {
                    if (result.Result.IsOK) {
                        applicationContext.getThirdServiceManager().saveThirdActivateCfg(param);
                    }
                }
                ar.setData(result);
                retResult(ar.toString(), true);
            }
        });
    }

    /**
     * Answers synchronously on the caller's callback and closes it.
     */
    private void isActivateThird(CallbackContext callbackContext, JSONArray args) {
        boolean isActivateThird = applicationContext.getThirdServiceManager().isActivateThird();
        JavascriptEvent jsEvent = new JavascriptEvent();
        jsEvent.setCode("EVENT_GET_THIRD_ACTIVATE_STATUS");
        jsEvent.setData(Boolean.valueOf((isActivateThird)));
        jsEvent.setFrom("isActivateThird");
        retResult(callbackContext,jsEvent.toString(),false);
    }

    private void isExternalStorageManager(CallbackContext callbackContext, JSONArray args ) {
        boolean b = true;
        // Below Android 11 there is no all-files-access setting, so the answer is always true
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            b = Environment.isExternalStorageManager();
        }

        JavascriptEvent jsEvent = new JavascriptEvent();
        jsEvent.setCode("EVENT_GET_EXTERNAL_STATUS");
        jsEvent.setData(Boolean.valueOf(b));
        jsEvent.setFrom("isExternalStorageManager");
        retResult(callbackContext,jsEvent.toString(), false);
    }

    /**
     * Closes the call with NO_RESULT and does nothing else.
     */
    private void requestStoragePermission(CallbackContext callbackContext, JSONArray args) {
        returnNoResult(callbackContext);
    }

    /**
     * 诊断返回上一层。
     */
    private void diagnosticBack(CallbackContext callbackContext,JSONArray args) {
        returnNoResult(callbackContext);
        // The runner's back step runs on the pool; screens that follow arrive as diagnosis
        // messages.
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
                // args[0] must be an integer; otherwise the JSONException is printed and the
                // runner is not called.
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
        // forceStop runs on the pool, so this call returns before the diagnosis has stopped.
        myCordova.getThreadPool().submit(()->{
            applicationContext.getDiagnosticPackageRunner().forceStop();
        });
    }

    /**
     * args====[{"key":1001,"params":[1]}]
     */
    private void diagnosticSelect(CallbackContext callbackContext,final JSONArray args) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                // The whole args array is turned into one object without an index. A missing key
                // or params leaves whatever defaults ParseUtils produces.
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
                // Same as diagnosticSelect plus the pt field from the object.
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
            // An empty params array ends the handler and the runner is never called. For example
            // {"key":1001,"params":[]} is dropped.
            if (arrParams.length == 0) return;

            int nKey = ParseUtils.getInstance().safeJSONObject2Int(jsonObjectParams, "key");
            applicationContext.getDiagnosticPackageRunner().input(nKey, arrParams);
        });
    }

    private void diagnosticInputEx(CallbackContext callbackContext,JSONArray args) throws JSONException {
        returnNoResult(callbackContext);
        // Unlike diagnosticInput, this forwards even an empty params array.
        myCordova.getThreadPool().submit(()->{
                JSONObject jsonObjectParams = ParseUtils.getInstance().safeJSONArray2JSONObject(args);
                int pt = ParseUtils.getInstance().safeJSONObject2Int(jsonObjectParams, "pt");
                int nKey = ParseUtils.getInstance().safeJSONObject2Int(jsonObjectParams, "key");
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
                // selectedCount is sent separately from items, so the runner receives the page's
                // count even if it differs from the array length.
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

    /**
     * Installs or prepares the local UI first. With no event channel yet, the main page is loaded
     * directly; otherwise the page hears PREPARE_LOCAL_UI_PACKAGE_COMPLETED and loads on its own.
     */
    private void prepareLocalUIPackage(CallbackContext callbackContext, JSONArray args){
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(()->{
            applicationContext.getUiPackageInstaller().prepareUIPackage();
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
                // No user, no session or expired authorization: the page hears 20003 and only the
                // config check runs. Otherwise checkNewVersion(false) reports through the
                // updater's listeners.
                if(myApplication.getEnvironment().getUser() == null ||ret == null || applicationContext.getSessionManager().isAuthorizationExpires()){
                    updateReturn("updateVersionAction","VERSION_CHECK_RESULT", 20003,"DO NOT NEED UPDATE");
                    applicationContext.getApplicationUpdater().checkNewConfig();
                    return;
                }
                applicationContext.getApplicationUpdater().checkNewVersion(false);
            }
        });
    }
    /**
     * Shows a URL input dialog and sends no answer to this call. Each entered URL is announced as
     * URL_DOWNLOAD_START, then queued as a single-URL download task.
     */
    private void startUrlDownload(CallbackContext callbackContext,JSONArray args){

        UrlFileDownloadDialog userUrlDownloadDialog = new UrlFileDownloadDialog(myCordova.getActivity());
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
                if (this.downloadTaskManager == null)
                    this.downloadTaskManager = new DownloadTaskManager(iApplicationContextCallback);
                DownloadParameter parameter = new DownloadParameter();
                parameter.setServiceName("UserDefined");
                parameter.setShowProgress(true);
                String sdcard = Environment.getExternalStorageDirectory().getPath();
                // WildSerials devices download into the app's own external files directory; all
                // others use the root of external storage. Both then get a Diagnosis folder,
                // created when missing.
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
    /**
     * Wraps a code and message in an OperatingResult and sends it on the event channel. For
     * example 20001 with ERR_CLOUD_CONNECTION_LOST tells the page the cloud is unreachable.
     */
    private void updateReturn(String from,String code, int i,String message){
        JavascriptEvent jsEvent = new JavascriptEvent();
        jsEvent.setFrom(from);
        jsEvent.setCode(code);
        OperatingResult<Object> updateResult = new OperatingResult<>();
        updateResult.ErrorCode = i;
        updateResult.Message = message;
        jsEvent.setData(updateResult);
        retResult(jsEvent.toString(), true);
    }
    private void getLocalPackages(CallbackContext callbackContext, JSONArray args) {
        // Send a correct plugin result with NO_RESULT to inhibit a callback.
        PluginResult res = new PluginResult(PluginResult.Status.NO_RESULT);
        callbackContext.sendPluginResult(res);
        // Pushes the cached package list only when it is non-empty, then reports the current VCI
        // channels in any case.
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                String cacheJson = applicationContext.getLocalPackageCache().getCacheJson();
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
        // The event is built with the number 1234 as data, and its text is then edited so the
        // cache JSON takes the number's place. This embeds the cache as raw JSON rather than as a
        // quoted string. String.replace swaps every occurrence of 1234 in the event text.
        jsEvent.setData(test);
        jsEvent.setFrom("PackageManager");
        retResult(jsEvent.toString().replace(test + "", data), true);
        // The TPMS model list follows every package list.
        postLocalTPPackageModelInfo();
    }
    private void postLocalTPPackageModelInfo() {
        final String tpmsPackageInfoJson = applicationContext.getLocalPackageCache().
                getTpmsPackageInfoJson();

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
        retResult(jsEvent.toString().replace(test + "", tpmsPackageInfoJson), true);
    }
    public void onChannelOpened(VCIChannelImpl channel) {
        // 将通道类型映射为前端使用的协议编号
        int protocol = 0;
        // Channel types 1 and 8 map to 2, types 2 and 4 to 1, types 16 and 32 to 3, and any other
        // to 0. For example a channel of type 4 is announced as protocol 1.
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
        // Without an integrated VCI the data stream activity also receives the protocol number.
        if (!DeviceCompat.isVCIIntegrated(ContextHolder.getContext())) {
            DataStreamActivityRpc.sendConnectionStatus(protocol);
        }
    }
    /**
     * With several channels, each non-null channel that is not a legacy Bluetooth channel is
     * announced. A single channel is announced even when it is a legacy Bluetooth one.
     */
    private void refreshChanneState() {
        List<VCIChannelImpl> channels = applicationContext.getLegacyVCIDetector().getAvailableChannels();
        if (channels == null || channels.size() == 0) return;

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
                // In the background: stop exclusive apps, copy the vehicle database from assets,
                // upgrade the VIN and vehicle databases when online, clear the PDF folder, and
                // start VCI detection only when detectBt returns null.
                ApkVirtualDiagnosisPackageManager.killExclusiveApps(applicationContext.getContext());

                applicationContext.getVehicleDatabaseManager().copyAssetDatabaseFileToReadableDirectory();

                if (applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable()) {
                    Log.d("PluginCore", "start to check new version of vin database remote.");
                    applicationContext.getVinDatabaseUpgrader().upgradeIfNecessary();
                    Log.d("PluginCore", "start to check new version of vehicle database remote.");
                    applicationContext.getVehicleDatabaseUpgrader().upgradeIfNecessary();
                }
                PdfFileManager.clearPdfDir(myCordova.getActivity());
                if(applicationContext.getLegacyVCIDetector().detectBt()== null){
                    applicationContext.getLegacyVCIDetector().startDetect();
                }
            }
        });
        // PAUSE_BACKGROUND_ANIMATION is posted 3 s after the main page starts loading, on the main thread handler.
        Message msg = mainThreadHandler.obtainMessage(MainThreadHandler.PAUSE_BACKGROUND_ANIMATION);
        mainThreadHandler.sendMessageDelayed(msg, 3000);

    }
    /**
     * The number of packages found is sent as LOCAL_PACKAGE_NUM when a channel exists.
     * Installation starts only when that number is above zero.
     */
    private void installLocalPackage(CallbackContext callbackContext, JSONArray args) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                LocalPackageInstaller localPackageInstaller = new LocalPackageInstaller();
                int number = localPackageInstaller.checkout();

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

        // args[0] must be a non-empty string and is echoed back through success. A fixed test
        // message also goes to the event channel, which must exist. An empty string gets an error
        // reply.
        String message = args.getString(0);
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
            PluginResult res = new PluginResult(PluginResult.Status.OK, "{\"msg\":\"wowowo\"}");
            // The event channel stays open for the events that follow.
            res.setKeepCallback(true);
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
        // args[0] is the package name. After uninstalling, the package is added to the updater's
        // upgrade cache and the refresh flag is set, which checkDiagnosticPackage reads through
        // isNeedRefresh. No reply is sent.
        String packageName = args.getString(0);
        applicationContext.getDiagnosticPackageManager().uninstall(packageName);
        applicationContext.getDiagnosticPackageUpdaterManager().addPackageToUpgradeCache(packageName);
        applicationContext.getDiagnosticPackageUpdaterManager().setNeedRefresh(true);

    }


    /**
     * 检测Android版外设（VCI）是否已经激活。
     */
    private void checkActivated(CallbackContext callbackContext,JSONArray args) {
        // Answers 1 or 0 synchronously.
        callbackContext.success(DeviceCompat.isActivated(ContextHolder.getContext()) ? "1" : "0");
    }

    /**
     * 开始用户登录操作。
     */
    private  void login(CallbackContext callbackContext,JSONArray args) {
        // Answers at once with an empty success; the login outcome reaches the page through the
        // session callbacks.
        applicationContext.getSessionManager().login();
        callbackContext.success("");
        // RESET_BACKGROUND is posted 5 s after login starts.
        Message msg = mainThreadHandler.obtainMessage(MainThreadHandler.RESET_BACKGROUND);
        mainThreadHandler.sendMessageDelayed(msg, 5000);
        // service网络状态监听 网络状态变化
        applicationContext.getEnvironmentBuilder().addNetworkStateListener(this); // 网络监听
        // 上传用户日志并检查新版本
        if (applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable()) {
            // Online only: upload pending trace logs, then check the app version.
            applicationContext.getReportDataUploader().uploadUnmappedTraceLogs();
            applicationContext.getApplicationUpdater().checkNewVersion(false);
        }
    }

    /**
     * Closes the call at once and answers on the event channel.
     */
    private void checkDiagnosticPackage(CallbackContext callbackContext, JSONArray args) {
        this.returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {
            UMengHelper.onEvent(UMengEvent.UpdateEnter);
            boolean networkAvailable = applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable();
            // If an update check is already running, no refresh is pending and the network is up,
            // the known remote states are resent as UPGRADE_LIST_PREPARED. toStringJson is used
            // here instead of toString.
            if (applicationContext.getDiagnosticPackageUpdaterManager().isWorking()
                    && !applicationContext.getDiagnosticPackageUpdaterManager().isNeedRefresh()
                    && networkAvailable) {
                /* An update check is already running: hand the known package states to the page. */
                String packageStates = DiagnosticPackageUpdaterManager.RemotePackageState.toArrayString(
                        applicationContext.getDiagnosticPackageUpdaterManager().getRemotePackageStates());
                JavascriptEvent<String> event = new JavascriptEvent();
                event.setCode("UPGRADE_LIST_PREPARED");
                event.setData(packageStates);
                event.setFrom("DiagnosticPackageUpdaterManager");
                this.retResult(event.toStringJson(), true);
                return;
            }
            if (!networkAvailable) {
                this.updateReturn("checkDiagnosticPackage", "LOAD_DIAGNOSIS_PACKAGE_RESULT", 20001, "ERR_CLOUD_CONNECTION_LOST");
                return;
            }
            OperatingResult session = applicationContext.getSessionManager().getCurrentSession();
            // A usable session has a Result and ErrorCode zero or below. Then a version check runs
            // and the refresh flag clears. Otherwise only a login starts, and the page must ask
            // again after it.
            if (session != null && session.Result != null && session.ErrorCode <= 0) {
                applicationContext.getDiagnosticPackageUpdater().checkNewVersion();
                applicationContext.getDiagnosticPackageUpdaterManager().setNeedRefresh(false);
            } else {
                /* No valid session yet, log in first. */
                applicationContext.getSessionManager().login();
            }
        });
    }

    private void getDiagReports(CallbackContext callbackContext,
                                JSONArray args) throws JSONException {
        this.returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {
            try {
                // args are search key, page index and page size. A missing one throws, and only a
                // printed stack trace results.
                String searchKey = args.getString(0);
                int pageIndex = args.getInt(1);
                int pageSize = args.getInt(2);
                UMengHelper.onEvent(UMengEvent.ReportEnter);
                SearchResult<DiagnosticReportModel> result = applicationContext.getDiagnosticPackageRunner().getReportManager().getReportsSummary(searchKey, pageIndex, pageSize, true);
                JavascriptEvent<SearchResult<DiagnosticReportModel>> event = new JavascriptEvent();
                event.setCode("DIAGNOSTIC_REPORT_SET");
                event.setData(result);
                event.setFrom("ReportManager");
                this.retResult(event.toString(), true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });


    }

    private void getDiagReportDetail(CallbackContext callbackContext,
                                     JSONArray args) throws JSONException {
        this.returnNoResult(callbackContext);
        // Read after NO_RESULT has gone out, so a bad id throws to execute while the page is no
        // longer waiting.
        int reportId = args.getInt(0);
        myCordova.getThreadPool().submit(() -> {

            UMengHelper.onEvent(UMengEvent.ReportReview);
            ReportDetailRecord ptr = applicationContext.getDiagnosticPackageRunner().getReportManager().getReportDetail(reportId, false);
            JavascriptEvent<ReportDetailRecord> event = new JavascriptEvent();
            event.setCode("DIAGNOSTIC_REPORT_DETAIL");
            event.setData(ptr);
            event.setFrom("ReportManager");
            this.retResult(event.toString(), true);
        });
    }

    /**
     * args[0] is a ReportMessage JSON whose vehicle and report fields are copied into the report
     * kept from the last auto scan.
     */
    public void saveAutoScanReport(CallbackContext callbackContext,
                                   JSONArray args) {
        this.returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {
            ReportMessage message = com.alibaba.fastjson.JSONObject.parseObject(ParseUtils.getInstance().safeJSONArray2String(args, 0), ReportMessage.class);
            ReportManager manager = applicationContext.getDiagnosticPackageRunner().getReportManager();
            ReportDetailRecord tempReport = manager.getAutoScanTempData();
            DiagnosticReportModel ptr = tempReport.master;
            if (tempReport.detail != null) {
                tempReport.detail.setVehicleName(message.vehicleName);
                tempReport.detail.setVehicleNumber(message.vehicleNumber);
                tempReport.detail.setVehicleYear(message.vehicleYear);
                tempReport.detail.setVin(message.vin);
                tempReport.detail.setReportName(message.reportName);

                // Mileage parses as a float and unit as an integer. Text that fails, such as
                // mileage "12 km", is ignored and the earlier value stays; "12.5" becomes 12.5.
                if (!TextUtils.isEmpty(message.mileage)) {
                    try {
                        tempReport.detail.setMileage(Float.parseFloat(message.mileage));
                    } catch (Exception e) {
                    }
                }
                if (!TextUtils.isEmpty(message.unit)) {
                    try {
                        tempReport.detail.setUnit(Integer.parseInt(message.unit));
                    } catch (Exception e) {
                    }
                }

                // The edited detail is saved as gzip-compressed fastjson text in the master
                // record, with the report name as customer name.
                ptr.content = ZipUtils.compressForGzip(JSON.toJSONString(tempReport.detail));
                ptr.cust_name = message.reportName;
            }
            int reportIdInDb = manager.getReportIdByGuid(tempReport.master.rep_guid);
            String reportGuid = tempReport.master.rep_guid;
            // A GUID not yet in the database (-1) inserts a new report, and the GUID the collector
            // returns is used. Otherwise only the remarks and compressed content of the existing
            // row are updated.
            if (reportIdInDb == -1) {
                /* It's a new report to insert into database. */
                reportGuid = manager.getReportDataCollector().saveAutoScanReport(ptr);
            } else {
                /* The report already exists in the database. */
                byte[] content = ptr.content;
                manager.addAdditionInformation(reportIdInDb, tempReport.master.remarks, content);
            }
            manager.setAutoScanReportSaved(true);
            JavascriptEvent<String> event = new JavascriptEvent();
            event.setCode("DIAGNOSTIC_SAVE_AUTOSCAN_REPORT_DETAIL");
            event.setData(reportGuid);
            event.setFrom("ReportManager");
            this.retResult(event.toString(), true);
            // Temp data is saved again only when a GUID exists; an empty GUID from a failed insert
            // skips it.
            if (!TextUtils.isEmpty(reportGuid)) {
                manager.saveReportTempData(ptr);
            }
        });
    }

    private void removeDiagReport(CallbackContext callbackContext,
                                  JSONArray args) throws JSONException {
        // Runs on the caller's thread and answers 1 or 0 with keepCallback false.
        int reportIdInDb = args.getInt(0);

        boolean result = applicationContext.getDiagnosticPackageRunner().getReportManager().removeReportDeep(reportIdInDb);
        PluginResult tmp = new PluginResult(PluginResult.Status.OK, result ? "1" : "0");
        tmp.setKeepCallback(false);
        callbackContext.sendPluginResult(tmp);
    }

    private void updateDiagReport(CallbackContext callbackContext,
                                  JSONArray args) throws JSONException {
        this.returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {

            // args[0] is a DiagnosticReportModel JSON. Unparsable or empty input sends result
            // false.
            DiagnosticReportModel ptr = JSON.parseObject(ParseUtils.getInstance().safeJSONArray2String(args, 0), DiagnosticReportModel.class);
            boolean result = false;
            if (ptr != null) {
                result = applicationContext.getDiagnosticPackageRunner().getReportManager().addAdditionInformation(ptr.reportId,
                        ptr.bill_order,
                        ptr.cust_name,
                        ptr.cust_email,
                        ptr.cust_tel,
                        ptr.cust_addr,
                        ptr.att_file1,
                        ptr.att_file2,
                        ptr.att_file3,
                        ptr.remarks
                );
            }

            JavascriptEvent<Boolean> event = new JavascriptEvent();
            event.setCode("DIAGNOSTIC_REPORT_UPDATE_RESULT");
            event.setData(result);
            event.setFrom("ReportManager");
            this.retResult(event.toString(), true);
        });
    }

    private void updateDiagReportEx(CallbackContext callbackContext,
                                    JSONArray args) throws JSONException {
        this.returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {

            String json = ParseUtils.getInstance().safeJSONArray2String(args, 0);
            ReportDetailRecord ptr = null;
            try {
                // Parse errors are logged, and the page receives false instead of a failure event.
                ptr = JSON.parseObject(json, ReportDetailRecord.class);
            } catch (Exception e) {
                Log.d("PluginCore", "updateDiagReportEx error:" + e.getMessage());
            }
            boolean result = false;
            if (ptr != null) {
                ReportManager manager = applicationContext.getDiagnosticPackageRunner().getReportManager();
                // The detail is compressed the same way as in saveAutoScanReport, so both paths
                // store the same format.
                byte[] content = ZipUtils.compressForGzip(JSON.toJSONString(ptr.detail));
                result = manager.addAdditionInformation(ptr.master.reportId, ptr.master.remarks, content);
            }

            JavascriptEvent<Boolean> event = new JavascriptEvent();
            event.setCode("DIAGNOSTIC_REPORT_UPDATE_RESULT");
            event.setData(result);
            event.setFrom("ReportManager");
            this.retResult(event.toString(), true);
        });
    }

    private void getDiagPath(CallbackContext callbackContext, JSONArray args) throws JSONException {
        this.returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {
            applicationContext.getDiagnosticPackageRunner().getDiagnosticPath();
        });
    }

    /**
     * A new Wi-Fi manager is built each call, and scan results go to the context callback.
     * WIFI_STATE carries 3 when Wi-Fi is on and 1 when it is off.
     */
    private void openWifiSystem(CallbackContext callbackContext,
                                JSONArray args) throws JSONException {
        this.returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {
            wifiManager = new WifiManager(applicationContext.getContext());
            scanner = wifiManager.getScanner();
            scanner.setNotification(iApplicationContextCallback);
            scanner.startScan();
            JavascriptEvent<Integer> event = new JavascriptEvent();
            event.setCode("WIFI_STATE");
            if (wifiManager.isWifiEnabled()) {
                event.setData(3);
            } else {
                event.setData(1);
            }
            event.setFrom("WifiManager");
            this.retResult(event.toString(), true);
        });
    }

    private void connectWifi(CallbackContext callbackContext,
                             JSONArray args) throws JSONException {
        this.returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {
            // args are SSID and password; connection progress goes through
            // WifiConnectStateReporter to this plugin.
            String ssid = ParseUtils.getInstance().safeJSONArray2String(args, 0);
            String password = ParseUtils.getInstance().safeJSONArray2String(args, 1);
            wifiManager = new WifiManager(applicationContext.getContext());
            wifiManager.setOnConnectState(new WifiConnectStateReporter(this));
            wifiManager.WifiConnect(ssid, password);
        });
    }

    private void closeWifiSystem(CallbackContext callbackContext,
                                 JSONArray args) throws JSONException {
        this.returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {
            // Does nothing before the first openWifiSystem.
            if (scanner == null) return;
            scanner.stopScan();
        });
    }

    private void setWifiState(CallbackContext callbackContext,
                              JSONArray args) throws JSONException {
        this.returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {
            // The text 1 enables Wi-Fi; any other value, an empty one included, disables it.
            boolean state = TextUtils.equals(ParseUtils.getInstance().safeJSONArray2String(args, 0), "1");
            if (wifiManager == null) return;
            wifiManager.enableWifi(state);
        });
    }

    /**
     * Prepares the camera manager used for taking photos and opening the album.
     */
    private void openMediaSystem(CallbackContext callbackContext,
                                 JSONArray args) throws JSONException {
        // NO_RESULT is sent from the pool thread here rather than before the submit. MEDIA_STATE 1
        // follows.
        myCordova.getThreadPool().submit(() -> {

            this.returnNoResult(callbackContext);
            if (cameraManager == null) {
                cameraManager = new CameraManager(myCordova.getActivity(), iApplicationContextCallback);
            }
            JavascriptEvent<Integer> event = new JavascriptEvent();
            event.setCode("MEDIA_STATE");
            event.setData(1);
            event.setFrom("MediaManager");
            this.retResult(event.toString(), true);
        });
    }

    private void closeMediaSystem(CallbackContext callbackContext,
                                  JSONArray args) throws JSONException {
        // Sends MEDIA_STATE 0 synchronously, even when no media system was open.
        this.returnNoResult(callbackContext);
        if (cameraManager != null) {
            cameraManager = null;
        }
        JavascriptEvent<Integer> event = new JavascriptEvent();
        event.setCode("MEDIA_STATE");
        event.setData(0);
        event.setFrom("MediaManager");
        this.retResult(event.toString(), true);

    }

    private void capturePhoto(CallbackContext callbackContext,
                              JSONArray args) throws JSONException {
        this.returnNoResult(callbackContext);
        if (cameraManager == null) return;
        // The photo's URI arrives later through onActivityResult as MEDIA_RESULT.
        cameraManager.capturePhoto(REQUEST_CAMERA);
    }

    private void openAlbum(CallbackContext callbackContext,
                           JSONArray args) throws JSONException {
        this.returnNoResult(callbackContext);
        if (cameraManager == null) return;
        cameraManager.openAlbum(REQUEST_ALBUM);
    }

    /**
     * Sends MEDIA_RESULT with the path; an empty path means capture or pick failed.
     */
    private void notifyMediaPath(String path) {
        JavascriptEvent<String> event = new JavascriptEvent();
        event.setCode("MEDIA_RESULT");
        event.setData(path);
        event.setFrom("MediaManager");
        this.retResult(event.toString(), true);
    }

    private void getBoundBluetooth(CallbackContext callbackContext,
                                   JSONArray args) throws JSONException {
        // Args[0] is an object whose "name" is matched against device names. It is read
        // before the empty answer is sent, so a missing name throws to the caller.
        String bluetoothName = args.getJSONObject(0).getString("name");
        this.returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {

            BlueClient bluetoothManager = BlueClient.getInstance();
            JavascriptEvent<List<UserProfile.FavouriteBluetoothDevice>> event = new JavascriptEvent();
            event.setCode("BLUETOOTH_LIST");

            UserProfile userProfile = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile();

            List<UserProfile.FavouriteBluetoothDevice> bluetoothDeviceList = new ArrayList<>();

            BluetoothDevice tmp = bluetoothManager.getBluetoothDevice();
            // A connected device whose name contains the requested text is reported at once. For
            // example the request V1 matches a connected V1-0042, while the scan below needs an
            // exact name.
            if (tmp != null && tmp.getName() != null && tmp.getName().contains(bluetoothName) && bluetoothManager.isConnected()) {
                UserProfile.FavouriteBluetoothDevice device = new UserProfile.FavouriteBluetoothDevice();
                device.setMac(tmp.getAddress());
                device.setName(tmp.getName());
                bluetoothDeviceList.add(device);
                event.setData(bluetoothDeviceList);
                event.setFrom("BluetoothManager");
                this.retResult(event.toString(), true);
                // Saved as the last device only when a last device is already stored and its MAC
                // differs from the connected one.
                if (userProfile.getLastBluetoothDevice() != null
                        && !userProfile.getLastBluetoothDevice().getMac().equals(tmp.getAddress())) {
                    applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().setLastBluetoothDevice(device);
                    applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().setChanged(true);
                    applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().persist();
                }
                return;
            }
            // Scans for up to 15 * 1000 ms; the first device of exactly that name is saved as the
            // last device, reported, and stops the scan.
            bluetoothManager.scan(15 * 1000, new BluetoothNameScanCallback(this, bluetoothName, event));


        });
    }

    /**
     * Lists every bonded device by name and MAC as BLUETOOTH_LIST, without scanning.
     */
    private void getBoundBluetoothAsyn(CallbackContext callbackContext,
                                       JSONArray args) throws JSONException {
        this.returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {

            List<BluetoothDevice> tempDeviceList = BluetoothManager.findAllBoundDevices();
            List<UserProfile.FavouriteBluetoothDevice> bluetoothDeviceList = new ArrayList<>();
            for (int i = 0; i < tempDeviceList.size(); i++) {
                UserProfile.FavouriteBluetoothDevice tmp = new UserProfile.FavouriteBluetoothDevice();
                tmp.setName(tempDeviceList.get(i).getName());
                tmp.setMac(tempDeviceList.get(i).getAddress());
                bluetoothDeviceList.add(tmp);
            }
            JavascriptEvent<List<UserProfile.FavouriteBluetoothDevice>> event = new JavascriptEvent();
            event.setCode("BLUETOOTH_LIST");
            event.setData(bluetoothDeviceList);
            event.setFrom("BluetoothManager");
            this.retResult(event.toString(), true);
            tempDeviceList.clear();
            bluetoothDeviceList.clear();
        });
    }

    private void startScanVin(CallbackContext callbackContext, JSONArray args) throws JSONException {
        this.returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                // VIN_SCAN_BEGIN_STATE with data 1 goes out only when the scan started; a failed
                // start sends nothing.
                boolean result = applicationContext.getDiagnosticPackageRunner().runVinScan();
                int ret = result ? 1 : 0;
                if (ret != 0) {
                    JavascriptEvent<Integer> event = new JavascriptEvent();
                    event.setCode("VIN_SCAN_BEGIN_STATE");
                    event.setData(ret);
                    event.setFrom("DAVMService");
                    retResult(event.toString(), true);
                }
            }
        });
    }

    private void stopScanVin(CallbackContext callbackContext, JSONArray args) throws JSONException {
        // Runs synchronously and answers 1 or 0 from forceStop.
        boolean result = applicationContext.getDiagnosticPackageRunner().forceStop();
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result ? "1" : "0"));
    }

    private void scanBarcode(CallbackContext callbackContext, JSONArray args) throws JSONException {
        // Sends no answer to this call; the code comes back as a BARCODE_RESULT event.
        startBarcodeScan();
    }

    public void startBarcodeScan() {
        if (myCordova == null) return;
        Intent intent = new Intent(this.cordova.getActivity(), ScanCodeActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing scanner to the front instead of stacking a
        // second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // REQUEST_BARCODE_SCAN is the request code that comes back with this activity's result.
        myCordova.startActivityForResult(this, intent, REQUEST_BARCODE_SCAN);
    }

    /**
     * An empty barcode means the scan failed.
     */
    private void postScanBarcodeResult(String barcode) {
        JavascriptEvent<String> event = new JavascriptEvent();
        event.setCode("BARCODE_RESULT");
        event.setData(barcode);
        event.setFrom("BarcodeScanner");
        this.retResult(event.toString(), true);
    }

    /**
     * Launches the main activity of another app, given its package name.
     */
    private void launchMainActivity(CallbackContext callbackContext, JSONArray args) throws JSONException {
        // args[0] is the package to launch. The reply is 1 or 0, and one fixed package name also
        // records an analytics event.
        String package_name = ParseUtils.getInstance().safeJSONArray2String(args, 0);
        boolean ret = AppUtils.launchMainActivity(package_name, this.myCordova.getActivity());

        PluginResult result = new PluginResult(PluginResult.Status.OK, ret ? "1" : "0");
        result.setKeepCallback(false);
        callbackContext.sendPluginResult(result);

        if (!TextUtils.isEmpty(package_name) && package_name.equals("com.teamviewer.quicksupport.market")) {
            /* Track launches of TeamViewer */
            UMengHelper.onEvent(UMengEvent.OpenTeamViewer);
        }
    }

    private void getUserMaintainStorages(CallbackContext callbackContext, JSONArray args) throws JSONException {
        // Each arg is a repository name. The answer is the JSON array of storages, or [] when none
        // exist. The debug flag is passed along.
        String[] repositories = new String[args.length()];
        for (int i = 0; i < args.length(); i++) {
            repositories[i] = ParseUtils.getInstance().safeJSONArray2String(args, i);
        }


        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                UMengHelper.onEvent(UMengEvent.OpenFileManager);
                String[] result = UserMaintainFileStorage.getUserMaintainStorages(repositories, myCordova.getActivity(), myApplication.getEnvironment().isDebug());
                String resultData = "[]";
                if (result != null && result.length > 0) {
                    resultData = JSON.toJSONString(result);
                }
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, resultData);
                pluginResult.setKeepCallback(false);
                callbackContext.sendPluginResult(pluginResult);
            }
        });

    }

	/**
	 * args are the node path and whether it is a file. The file system is rooted at the path's
	 * parent. The page hears STORAGE_OPERATION_RESULT with ADD_NODE and state false on any
	 * exception.
	 */
	private void addStorageNode(final CallbackContext callbackContext , JSONArray args) throws JSONException 
	{
		final String  path   = args.getString(0);
		final boolean isFile = args.getBoolean(1);
		
		returnNoResult(callbackContext);
		
		myCordova.getThreadPool().submit(new Runnable()
		{
			
			@Override
			public void run() 
			{
				JavascriptEvent.StorageOperationResult evt = new JavascriptEvent.StorageOperationResult();
				
				boolean result = false;
				
				evt.optCode = "ADD_NODE";
				evt.fromPath = path;
				
				try
				{
					 File     file = new File(path);
					 
					 FileSystem fileSystem = new FileSystem(file.getParent());
					 
					 result = fileSystem.createNode(path , isFile);
					 
				}
				catch(Exception e)
				{
					 e.printStackTrace();
				}
				
				evt.state = result;
				
				JavascriptEvent<JavascriptEvent.StorageOperationResult> e = new JavascriptEvent<>();
				e.setFrom("FileSystem");
				e.setData(evt);
				e.setCode( "STORAGE_OPERATION_RESULT" );
				
				retResult(e.toString() , true);
			}
		});
	}
	
	
	
	private void removeStorageNode(final CallbackContext callbackContext , JSONArray args) throws JSONException 
	{
		returnNoResult(callbackContext);
		
		myCordova.getThreadPool().submit(() -> {
			
			String fromPath = ParseUtils.getInstance().safeJSONArray2String(args, 0);
			
			JavascriptEvent.StorageOperationResult evt = new JavascriptEvent.StorageOperationResult();
			
			evt.optCode  = "DEL_NODE";
			evt.fromPath = fromPath;
			
			boolean result = false;
			
			try
			{
				File     file = new File(fromPath);
				
				// A missing or empty path skips removal, so state stays false.
				if ((!TextUtils.isEmpty(fromPath)) && file.exists())
				{	
					String rootPath = DiagnosticPackageFileManager.getInstalledPackageInternalRoot(applicationContext.getContext());
					FileSystem fileSystem = new FileSystem(file.getParent());
					
					// Package IDs under the installed-package root are collected before the node
					// is removed. They are reported as uninstalled only if removal succeeded.
					List<String> packIdList =  fileSystem.formFileDirFindPackageID(rootPath, fromPath); 
					
					result = fileSystem.removeNode(fromPath);
					
					if(result)
					{
						for (int i = 0; i < packIdList.size(); i++) {
							Log.i("PluginCore", "remove storage pack size : " + packIdList.size() + "," + i);
							
							applicationContext.getLocalPackageCache().packageUninstalled(packIdList.get(i));
						}
					}
				}
				
			}
			catch(Exception e)
			{
				 e.printStackTrace();
			}
			
			evt.state = result;
			
			JavascriptEvent<JavascriptEvent.StorageOperationResult> e = new JavascriptEvent<>();
			e.setFrom("FileSystem");
			e.setData(evt);
			e.setCode( "STORAGE_OPERATION_RESULT" );
			
			// The package cache refreshes even when removal failed.
			applicationContext.getLocalPackageCache().refresh();
			retResult(e.toString() , true);
		});
	}
	
	private void copyStorageNode(final CallbackContext callbackContext , JSONArray args) throws JSONException 
	{
		returnNoResult(callbackContext);
		
		myCordova.getThreadPool().submit(() -> {
			
			String fromPath = ParseUtils.getInstance().safeJSONArray2String(args, 0);
			String toPath   = ParseUtils.getInstance().safeJSONArray2String(args, 1);
			
			JavascriptEvent.StorageOperationResult evt = new JavascriptEvent.StorageOperationResult();
			
			evt.optCode  = "COPY_NODE";
			evt.fromPath = fromPath;
			evt.toPath   = toPath;
			
			boolean result = false;
			
			try
			{
				String rootPath = DiagnosticPackageFileManager.getInstalledPackageInternalRoot(applicationContext.getContext());
				FileSystem fileSystem =  new FileSystem(new File(fromPath).getParent());
				
				// After a successful copy, the packages found under the source path are reported
				// as installed.
				result = fileSystem.copyNode(fromPath, toPath);
				
				if(result)
				{
					List<String> packIdList =  fileSystem.formFileDirFindPackageID(rootPath, fromPath); 
					
					for (int i = 0; i < packIdList.size(); i++) {
						Log.i("PluginCore", "remove storage pack size : " + packIdList.size() + "," + i);
						
						applicationContext.getLocalPackageCache().packageInstalled(packIdList.get(i));
					}
					
				}
				
			}
			catch(Exception e)
			{
				 e.printStackTrace();
			}
			
			evt.state = result;
			
			JavascriptEvent<JavascriptEvent.StorageOperationResult> e = new JavascriptEvent<>();
			e.setFrom("FileSystem");
			e.setData(evt);
			e.setCode( "STORAGE_OPERATION_RESULT" );
			
			retResult(e.toString() , true);
		});
		
	}
	
	private void selectFeedBackImg(final CallbackContext callbackContext , JSONArray args) throws JSONException
	{
		returnNoResult(callbackContext);
		myCordova.getThreadPool().submit(new Runnable() {
			@Override
			public void run() {
				Intent intent = null;
				
				if (Build.VERSION.SDK_INT < 19) {
					intent = new Intent(Intent.ACTION_GET_CONTENT);  
					intent.setType("image/*");  
				} else {
					intent = new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				}
				// OPEN_GALLERY_PIC_CODE is the request code of the feedback image pick
				iApplicationContextCallback.startActivityForResult(
						intent,OPEN_GALLERY_PIC_CODE);
				
			}
		});
		
	}
	
	/**
	 * Offline gives FEED_BACK_COMMIT with 20001. args[0] is a FeedbackBean JSON. Each listed file
	 * that exists is uploaded first; files that do not exist are skipped without counting as
	 * failures.
	 */
	private void commitFeedBackInfo(final CallbackContext callbackContext , JSONArray args) throws JSONException
	{
		returnNoResult(callbackContext);
		myCordova.getThreadPool().submit(()->{
			
			JavascriptEvent javascriptEvent = new JavascriptEvent<>();
			
			if(!applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable())
			{
				updateReturn( "updateVersionAction" , "FEED_BACK_COMMIT" , 20001
						, "ERR_CLOUD_CONNECTION_LOST");
				return ;
			}
			
			String jsonData = ParseUtils.getInstance().safeJSONArray2String(args, 0);
			FeedbackBean feedBackInfo = JSON.parseObject(jsonData, FeedbackBean.class);
			
			boolean succALl =  true;
			
			if((null != feedBackInfo) && null!= feedBackInfo.getFileList() && feedBackInfo.getFileList().size()>0) {
				for(  FeedbackBean.FileList fileitem    :feedBackInfo.getFileList())
				{
					String filePath= fileitem.getPath();
					File file = new File(filePath);
					if(file.exists())
					{
						String ossPath = applicationContext.getReportDataUploader().uploading(
								DeviceCompat.getSerialNo(ContextHolder.getContext()), filePath, 3);
						fileitem.setOssPath(TextUtils.isEmpty(ossPath) ? "" :ossPath);
						fileitem.setStatus(!TextUtils.isEmpty(ossPath));
						if(TextUtils.isEmpty(ossPath))
						{
							succALl =  false;
						}
					}
				}
			}
			// Any failed upload stops the commit and sends the list with per-file status as
			// FEED_BACK_IMG_LIST_MIDDLE. For example two images where the second upload returns
			// nothing: the second gets status false and the form is not sent.
			if(!succALl)
			{
				Log.d("succALl-->",  succALl+"");
				
				com.alibaba.fastjson.JSONObject jsonObject = new com.alibaba.fastjson.JSONObject();
				jsonObject.put("pictureList", feedBackInfo.getFileList());
				
				JavascriptEvent feedbackEvent = new JavascriptEvent<>();
				feedbackEvent.setCode("FEED_BACK_IMG_LIST_MIDDLE");
				feedbackEvent.setData(JSON.toJSONString(jsonObject));
				feedbackEvent.setFrom("FeedBackImage");
				retResult(feedbackEvent.toString(), true);
				 
				return ;
			}
			
			
			UMengHelper.onEvent(UMengEvent.DSThresholdReview);
			
			String[] ossPath = new String[ feedBackInfo.getFileList().size()];
			
			for(int index = 0 ; index < feedBackInfo.getFileList().size() ; index ++)
			{
				ossPath[index] = feedBackInfo.getFileList().get(index).getOssPath();
			}


			JavascriptEvent payloadEvent = javascriptEvent;

			OperatingResult operatingResult = null;
			ApplicationSettings applicationSettings= applicationContext.getEnvironmentBuilder().getEnvironment().getSettings();

			NetPadCloudAuthService               cloudService = new NetPadCloudAuthService(
					applicationSettings.getModelProfile().getCloudPadServiceUri());

			FeedBackParameter parm = new FeedBackParameter();
			parm.BackType = feedBackInfo.getQuestionType() ;

			parm.SNo = DeviceCompat.getSerialNo(ContextHolder.getContext());
			parm.Content = feedBackInfo.getFeedbackContent();
			parm.Imgs = ossPath;
			parm.Contact = feedBackInfo.getContactNum();
			// Needs a current session whose Result is a LoginServiceResult.
			parm.SessionID = ((LoginServiceResult) applicationContext.getSessionManager().getCurrentSession().Result).SessionID;

			// Model, version, path and UI version are optional; a failure while reading them
			// leaves the later ones unset and the form is still sent.
			try {
				parm.Model = DeviceCompat.getModel(ContextHolder.getContext());
				parm.AppVer = AppUtils.getVerName(ContextHolder.getContext());
				parm.Path = feedBackInfo.getPath();
				parm.UiVer = applicationSettings.getUIPackage().getVersionName();
			}catch(Exception e){

			}
			operatingResult = cloudService.feedbackCommit(parm);

			payloadEvent.setFrom("FeedBackForm");
			payloadEvent.setCode("FEED_BACK_COMMIT");

			OperatingResult<FeedBackResult>  resultFeedBackForm = new OperatingResult<FeedBackResult>();
			if(operatingResult != null) {
				// IsOK maps to 0 and anything else to 20003, and a null service result also gives
				// 20003.
				resultFeedBackForm.ErrorCode = ((FeedBackResult)operatingResult.Result).IsOK ? 0 : 20003 ;
				resultFeedBackForm.Message   = operatingResult.Message;
			}else{
				resultFeedBackForm.ErrorCode = 20003 ;
			}
			UMengHelper.onEvent(
					resultFeedBackForm.ErrorCode == 0 ?
							UMengEvent.FeedbackSubmitOK
							:
							UMengEvent.FeedbackSubmitFail
			);
			payloadEvent.setData(resultFeedBackForm);
			retResult(payloadEvent.toString() , true);
		});
		
	}
	
	
	private void listStorageNodes(final CallbackContext callbackContext , JSONArray args) throws JSONException  
	{
		returnNoResult(callbackContext);
		
		// args are the folder path and a flag passed to listNodes.
		String  opPath = args.getString(0);
		boolean fdFlag = args.getBoolean(1);
		
		myCordova.getThreadPool().submit(() ->{
			
			// A path ending in that fixed folder name copies the database files there first, so
			// the listing includes them.
			if(opPath.endsWith(File.separator + "DRARONEX"))
				AppFileHelper.copyDataBase();
			
			JavascriptEvent.StorageOperationResult evt = new JavascriptEvent.StorageOperationResult();
			evt.optCode  = "LIST_NODE";
			evt.fromPath = opPath;
			
			boolean result = false;
			
			try
			{
				FileSystem fileSystem = new FileSystem(opPath);
				
				iNode[] list = fileSystem.listNodes(fdFlag);
				
				// A null listing becomes an empty array; state is false only after an exception.
				if(null != list)
				{
					evt.list = FileSystem.iNodeSorter.sort(list);
				}
				else
				{
					evt.list = new iNode[0];
				}
				
				result = true;
				
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			evt.state = result;
			
			JavascriptEvent<JavascriptEvent.StorageOperationResult> e = new JavascriptEvent<>();
			e.setFrom("FileSystem");
			e.setData(evt);
			e.setCode( "STORAGE_OPERATION_RESULT" );
			
			retResult(e.toString() , true);
		});
	}
	
	
	private void startDataStreamRecord(final CallbackContext callbackContext , JSONArray args)
	{
		returnNoResult(callbackContext);
		
		myCordova.getThreadPool().submit(() -> {
			// DATA_STREAM_RECORDER_STATE START carries the runner's result.
			boolean result = applicationContext.getDiagnosticPackageRunner().startDataStreamRecord();
			
			JavascriptEvent.DataStreamRecorderState evt = new JavascriptEvent.DataStreamRecorderState();
			evt.optCode = "START";
			evt.state   = result;
			
			JavascriptEvent<JavascriptEvent.DataStreamRecorderState> e = new JavascriptEvent<>();
			e.setFrom("DataStreamRecorder");
			e.setData(evt);
			e.setCode( "DATA_STREAM_RECORDER_STATE" );
			
			retResult(e.toString() , true);
		});
	}
	
	private void stopDataStreamRecord(final CallbackContext callbackContext , JSONArray args)
	{
		returnNoResult(callbackContext);
		
		myCordova.getThreadPool().submit(()->{
			// STOP always reports true, whatever the runner did.
			applicationContext.getDiagnosticPackageRunner().stopDataStreamRecord();
			
			JavascriptEvent.DataStreamRecorderState evt = new JavascriptEvent.DataStreamRecorderState();
			evt.optCode = "STOP";
			evt.state   = true;
			
			JavascriptEvent<JavascriptEvent.DataStreamRecorderState> e = new JavascriptEvent<>();
			e.setFrom("DataStreamRecorder");
			e.setData(evt);
			e.setCode( "DATA_STREAM_RECORDER_STATE" );
			
			retResult(e.toString() , true);
		});
	}
	
	private void startDataStreamExport(final CallbackContext callbackContext , JSONArray args) throws JSONException 
	{
		returnNoResult(callbackContext);
		
		// args[0] is the export target given to the runner, while the event reports the external
		// export folder.
		String exportPath = args.getString(0);
		
		myCordova.getThreadPool().submit(() -> {
			boolean result = applicationContext.getDiagnosticPackageRunner().startDataStreamExport(exportPath);
			
			JavascriptEvent.DataStreamExporterState evt = new JavascriptEvent.DataStreamExporterState();
			evt.optCode = "START";
			evt.state   = result;
			evt.exportPath = DataStreamRecordFileManager.getExternalStorageDataStreamExportDir(ContextHolder.getContext());
			
			JavascriptEvent<JavascriptEvent.DataStreamExporterState> e = new JavascriptEvent<>();
			e.setFrom("DataStreamExporter");
			e.setData(evt);
			e.setCode( "DATA_STREAM_EXPORTER_STATE" );
			
			retResult(e.toString() , true);
		});
	}
	
	private void stopDataStreamExport(final CallbackContext callbackContext , JSONArray args)
	{
		returnNoResult(callbackContext);
		
		myCordova.getThreadPool().submit(() -> {
			String exportFilePath = applicationContext.getDiagnosticPackageRunner().stopDataStreamExport();
			
			JavascriptEvent.DataStreamExporterState evt = new JavascriptEvent.DataStreamExporterState();
			evt.optCode = "STOP";
			evt.state   = true;
			
			// The exported file path goes back only on H6D phones; elsewhere the event has the
			// folder alone.
			if(!TextUtils.isEmpty(exportFilePath))
			{
				if(DeviceUtil.isH6DPhone())
				{
					evt.exportFilePath = exportFilePath;
				}
			}
			
			JavascriptEvent<JavascriptEvent.DataStreamExporterState> e = new JavascriptEvent<>();
			e.setFrom("DataStreamExporter");
			e.setData(evt);
			e.setCode( "DATA_STREAM_EXPORTER_STATE" );
			
			retResult(e.toString() , true);
		});
	}
	
	private void startDataStreamPlay(final CallbackContext callbackContext, JSONArray args)
	{
		returnNoResult(callbackContext);
		
		// args[0] is the recording to play.
		String tarFilePath =  ParseUtils.getInstance().safeJSONArray2String(args, 0);
		
		UMengHelper.onEvent(UMengEvent.PlaybackReview);

		// The old player stops without notifying the page, so the page sees only the new player's
		// events.
		if(dataStreamPlayer != null )
		{
			dataStreamPlayer.stopWithoutNotice();
			dataStreamPlayer = null;
		}

		// Built on the caller's thread and started on the pool; its progress goes through the
		// context callback.
		dataStreamPlayer = new DataStreamPlayer(tarFilePath , iApplicationContextCallback);
        myCordova.getThreadPool().submit(() -> {
			dataStreamPlayer.start();
		});
	}
	
	private void stopDataStreamPlay(final CallbackContext callbackContext , JSONArray args)
	{
		returnNoResult(callbackContext);
		
		myCordova.getThreadPool().submit(()->{
			
			// With no player, STOP false is sent here. With a player, no event is sent from this
			// method.
			if(dataStreamPlayer == null)
			{
				JavascriptEvent.DataStreamPlayerState evt = new JavascriptEvent.DataStreamPlayerState();
				evt.optCode = "STOP";
				evt.state   = false;
				
				JavascriptEvent<JavascriptEvent.DataStreamPlayerState> e = new JavascriptEvent<>();
				e.setFrom("DataStreamPlayer");
				e.setData(evt);
				e.setCode( "DATA_STREAM_PLAYER_STATE" );
				
				retResult(e.toString() , true);
			}
			else
			{
				dataStreamPlayer.stop();
			}

		});

	}

	private void pauseDataStreamPlay(final CallbackContext callbackContext , JSONArray args)
	{
		returnNoResult(callbackContext);
		
		myCordova.getThreadPool().submit(()->{
			
			JavascriptEvent.DataStreamPlayerState evt = new JavascriptEvent.DataStreamPlayerState();
			evt.optCode = "PAUSE";
			
			// PAUSE is true after pausing and false when no player exists.
			if(dataStreamPlayer == null)
			{
				evt.state   = false;
			}
			else
			{
				dataStreamPlayer.pause();
				evt.state   = true;
			}
			
			JavascriptEvent<JavascriptEvent.DataStreamPlayerState> e = new JavascriptEvent<>();
			e.setFrom("DataStreamPlayer");
			e.setData(evt);
			e.setCode( "DATA_STREAM_PLAYER_STATE" );
			
			retResult(e.toString() , true);
		});
	}
	
	private void resumeDataStreamPlay(final CallbackContext callbackContext , JSONArray args)
	{
		returnNoResult(callbackContext);
		
		myCordova.getThreadPool().submit(()->{

			JavascriptEvent.DataStreamPlayerState evt = new JavascriptEvent.DataStreamPlayerState();
			evt.optCode = "RESUME";
			
			if(dataStreamPlayer == null)
			{
			
				evt.state   = false;
				
			}
			else
			{
				// RESUME calls consume and reports true, or false when no player exists.
				dataStreamPlayer.consume();
				evt.state   = true;
			}
			
			JavascriptEvent<JavascriptEvent.DataStreamPlayerState> e = new JavascriptEvent<>();
			e.setFrom("DataStreamPlayer");
			e.setData(evt);
			e.setCode( "DATA_STREAM_PLAYER_STATE" );
			
			retResult(e.toString() , true);
		});
	}
	
	private void installEmbededVinDatabase(final CallbackContext callbackContext , JSONArray args)
	{
		returnNoResult(callbackContext);
		
		myCordova.getThreadPool().submit(()->{
			
			String filePath = null;
			
			VINDatabaseManager databaseManager = applicationContext.getVinDatabaseManager();
			
			// An empty path means nothing needs installing, and END true is sent.
			filePath =  databaseManager.installDatabaseIfNecessary(myApplication.getApplicationContext());
			
			JavascriptEvent.VINDatabaseState evt = new JavascriptEvent.VINDatabaseState();
			evt.optCode = "INSTALL";
			
			if(TextUtils.isEmpty(filePath))
			{
				evt.optStat = "END";
				evt.state   = true;
			}
			else
			{
				VINDatabaseInstaller vinDatabaseInstaller = databaseManager.getInstaller();
				
				// A listener already set on the installer is kept; otherwise the context callback
				// receives the install progress.
				if(vinDatabaseInstaller.getListener() == null)
				{
					vinDatabaseInstaller.setListener(iApplicationContextCallback);
				}
				
				vinDatabaseInstaller.start();
				
				// Called with a fixed version string. BEGIN true means installation started; END
				// false means it was refused.
				if(vinDatabaseInstaller.install(filePath , "5.4.8") == true)
				{
					evt.optStat = "BEGIN";
					evt.state   = true;
				}
				else
				{
					evt.optStat = "END";
					evt.state   = false;
				}
				
				
			}
			
			JavascriptEvent<JavascriptEvent.VINDatabaseState> e = new JavascriptEvent<>();
			e.setFrom("VINDatabase");
			e.setData(evt);
			e.setCode( "VIN_DATABASE_STATE" );
			
			retResult(e.toString() , true);
		});
		
	}

	/**
	 * Runs on the caller's thread. The VIN's comma-separated code numbers are looked up in the
	 * vehicle database, and the result is sent on this call.
	 */
	private void findVehicleByVin(CallbackContext callbackContext, JSONArray args) {
        UMengHelper.onEvent(UMengEvent.DiagAutoScanInput);

        String vin = ParseUtils.getInstance().safeJSONArray2String(args, 0);
		UserProfile userProfile = this.applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile();
		VINDatabase vinDatabase = this.applicationContext.getVinDatabaseManager().getNewestDatabase();

		String codeNos = vinDatabase.getSeacher().findVehicle(vin);

		JavascriptEvent.VinVehicleInfo vinVehicleInfo = new JavascriptEvent.VinVehicleInfo();
		vinVehicleInfo.vin = vin;
		vinVehicleInfo.items = null;

		if(!TextUtils.isEmpty(codeNos)){
			String [] packageCodes = codeNos.split(",");
			List<VehicleModel> vehicles = this.applicationContext.getVehicleDatabaseManager().getSearcher().queryCodeNosByVehicles(packageCodes);
			if(vehicles!=null && vehicles.size()>0){
				vinVehicleInfo.items = new ArrayList<JavascriptEvent.VinVehicleInfo.VinVehicleInfoItem>();
				String packagecodecache = ACache.get(ContextHolder.getContext()).getAsString("RemotePackageCodeCache");

				for(VehicleModel vm : vehicles){
					JavascriptEvent.VinVehicleInfo.VinVehicleInfoItem item = new JavascriptEvent.VinVehicleInfo.VinVehicleInfoItem();

					// On mobile phone products a leading PS_ is rewritten to DG_. For example
					// PS_ABC becomes DG_ABC; elsewhere the code stays as it is.
					if (DeviceUtil.isMobilePhoneProducts()){
						if (vm.codeNo.startsWith("PS_")){
							item.packageCode = vm.codeNo.replaceAll("PS_", "DG_");
						}else{
							item.packageCode = vm.codeNo;
						}
					}else{
						item.packageCode = vm.codeNo;
					}

						//判断NC是否存在该程序
					boolean ncExist = false;
					// The cached remote code list is searched for the code followed by a comma.
					// For example with cache A,B, the code B is found and isNegation is 0.
					if(!TextUtils.isEmpty(packagecodecache) && packagecodecache.indexOf(vm.codeNo+",")!=-1){
							ncExist = true;
						}
					item.isNegation = ncExist ? 0 : 1;

					// Not in the remote list but present locally for the user's culture also gives
					// 0, otherwise 1.
					if(!ncExist && PackageCacheFactory.buildFilePackageCacheEx(userProfile.getCulture(),
						this.myCordova.getActivity()).filterByCulture(userProfile.getCulture(), vm.codeNo) != null){
						item.isNegation = 0;
					}

					item.category = vm.categoryName;
					item.vehicleName = vm.getVehicleName(userProfile.getCulture());
					vinVehicleInfo.items.add(item);
				}
			}
		}

		// items stays null when nothing matched.
		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, vinVehicleInfo.toString()));
		// With no match, a non-empty VIN and a VIN database that has a version, the VIN is
		// reported to the server as unknown.
		if(vinVehicleInfo.items==null || vinVehicleInfo.items .size() == 0){
			//vin是否有效
			if(TextUtils.isEmpty(vin)){
				return;
			}

			//是否有vin数据库
			if(TextUtils.isEmpty(vinDatabase.getVersion())){
				return;
			}

            applicationContext.getReportDataUploader().registerUnknownVin(vin);
		}
	}

	/**
	 * args[0] is the app id, args[1] the method number as text, and the rest are parameters. For
	 * example ["APP","2","a","b"] runs method 2 with [a, b]. A parse failure is printed and no
	 * answer is sent.
	 */
	private void runDiagnosticPackageEx(CallbackContext callbackContext, JSONArray args) {
		try {
			String appId = ParseUtils.getInstance().safeJSONArray2String(args, 0);
			int method = Integer.parseInt(ParseUtils.getInstance().safeJSONArray2String(args, 1));
			List<String> objList = new ArrayList<String>();
			for (int i = 2; i < args.length(); i++) objList.add(args.getString(i));
			String[] params = new String[objList.size()];
			objList.toArray(params);
			objList.clear();
			this.runDiagnosticPackageExImpl(callbackContext, appId, null, method, params);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * args are app id, xrn, method text, QR code and a JSON string. The parameter array is always
	 * empty, and the whole args text is passed along as well.
	 */
	private void runDiagnosticPackageTP(CallbackContext callbackContext, JSONArray args) {
		try {
			String appId = ParseUtils.getInstance().safeJSONArray2String(args, 0);
			String xrn = ParseUtils.getInstance().safeJSONArray2String(args, 1);
			int method = Integer.parseInt(ParseUtils.getInstance().safeJSONArray2String(args, 2));
			String qrCode = ParseUtils.getInstance().safeJSONArray2String(args, 3);
			String jsonString = ParseUtils.getInstance().safeJSONArray2String(args, 4);
			List<String> objList = new ArrayList<String>();
			String[] params = new String[objList.size()];
			objList.toArray(params);
			objList.clear();
			this.applicationContext.getDiagnosticPackageRunner().runTP(appId, xrn, qrCode, args.toString(),jsonString, params);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	private void runDiagnosticLinkPackageEX(CallbackContext callbackContext, JSONArray args) {
		try {
			String appId = args.getString(0);
			String linkAppId = args.getString(1);
			// A non-numeric method throws NumberFormatException, which this catch does not handle,
			// so execute's handler prints it.
			int method = Integer.valueOf(args.getString(2));
			List<String> objList = new ArrayList<String>();
			for (int i = 3; i < args.length(); i++) objList.add(args.getString(i));
			String[] params = new String[objList.size()];
			objList.toArray(params);
			objList.clear();
			this.runDiagnosticPackageExImpl(callbackContext, appId, linkAppId, method, params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void runDiagnosticPackageExImpl(final CallbackContext callbackContext, final String appId, final String linkAppId, final int method, final String[] params) {
		this.returnNoResult(callbackContext);
		this.myCordova.getThreadPool().submit(new Runnable() {
			@Override
			public void run() {
				try {

					// Virtual packages first announce their end with code 14, errorCode 0 and
					// reportId -1, and only then launch.
					if(ApkVirtualDiagnosisPackageManager.isApkVirtualDiagnosisPackage(appId)){
						// virtual packages end at once: report a diagnosis end message
						EndMessage endMessage = new EndMessage();
						endMessage.errorCode = 0;
						endMessage.errorText = "R.text.DIAGNOSEEND";
						endMessage.reportId = -1;

						DiagnosticMessage diagnosticMessage = new DiagnosticMessage();
						diagnosticMessage.setAppId(appId);
						diagnosticMessage.setBody(JSON.toJSONString(endMessage));
						diagnosticMessage.setCode(14);
						iApplicationContextCallback.onDiagnosticMessageArrived(diagnosticMessage);

						boolean isVirtualPackageRunSucc = ApkVirtualDiagnosisPackageManager.runVirtualPackage(applicationContext,appId);
						// A missing external app gives EXT_APP_MISSED with its package name and
						// download URL, serialized with JSON.toJSONString rather than toString.
						if(!isVirtualPackageRunSucc ){

                            JavascriptEvent.ExternalApp externalApp = new JavascriptEvent.ExternalApp();
                            externalApp.appId = appId;
                            externalApp.packageName = ApkVirtualDiagnosisPackageManager.getVirtualPackageName(appId);
                            externalApp.url = ApkVirtualDiagnosisPackageManager.getVirtualPackageDownloadUrl(applicationContext, appId);
                            JavascriptEvent<JavascriptEvent.ExternalApp> javascriptEvent = new JavascriptEvent<>();
                            javascriptEvent.setCode("EXT_APP_MISSED");
                            javascriptEvent.setData(externalApp);
                            javascriptEvent.setFrom("runEx");
                            String json = JSON.toJSONString(javascriptEvent);
                            retResult(json, true);

						}else{
							// One virtual id closes the app after 500; another opens its local
							// manual through openUrl with an empty sandbox.
							if(appId.equals("LXH_VIR_OBDPREVIEW")){
								Message msg = mainThreadHandler.obtainMessage(MainThreadHandler.FINISH_APP);
								mainThreadHandler.sendMessageDelayed(msg, 500);
							}
							else if(appId.equals("LXH_VIR_PDF_FILE")){
								String pdfLocalFileFullName = ApkVirtualDiagnosisPackageManager.getProductManualLocalFilePath(applicationContext, appId);
								JSONArray openUrlArgs = new JSONArray();
								openUrlArgs.put(pdfLocalFileFullName);
								openUrlArgs.put("");
								openUrl(callbackContext,openUrlArgs);
							}
						}
					}
					else{
						// An empty linkAppId runs the package alone; otherwise it runs linked to
						// the second app.
						if (TextUtils.isEmpty(linkAppId)) applicationContext.getDiagnosticPackageRunner().runEx(appId, method, params);
						else applicationContext.getDiagnosticPackageRunner().runLinkEx(appId, linkAppId, method, params);
					}
				} catch (Exception e){
					e.printStackTrace();
				}
			}
		});
	}

    private void printPdf(CallbackContext callbackContext, JSONArray args) throws JSONException {
        boolean printImg = true;
        // args are path, paper type and an optional print-images flag that defaults to true. The
        // paper type travels as pages in the bundle.
        if(args.length()>=3){
            printImg = args.getBoolean(2);
        }
        String path = args.getString(0);
        int paperType = args.getInt(1);
        this.returnNoResult(callbackContext);

        UMengHelper.onEvent(UMengEvent.ReportPDFPrint);

        Message msg = mainThreadHandler.obtainMessage(MainThreadHandler.PRINT_PDF);
        Bundle b = new Bundle();
        b.putString("path",path);
        b.putBoolean("printImg", printImg);
        b.putInt("pages", paperType);
        msg.setData(b);
        // Printing happens on the main thread through the handler and its PrintAdapter.
        mainThreadHandler.sendMessage(msg);
    }

    private void sendEmail(CallbackContext callbackContext, JSONArray args) throws JSONException {
		this.returnNoResult(callbackContext);
		this.myCordova.getThreadPool().submit(new Runnable() {
			@Override
			public void run() {

                UMengHelper.onEvent(UMengEvent.ReportPDFShare);

				JavascriptEvent.SendMailResult result = new JavascriptEvent.SendMailResult();
				try {
					String[] files = null;
					// Attachments are args from index 3 on, used only when args[3] is non-empty.
					// Each path goes through PrintAdapter.getCorrectFormatFilePath.
					String attachments = ParseUtils.getInstance().safeJSONArray2String(args, 3);
					if (!TextUtils.isEmpty(attachments)&&args.length() >= 4) {
						files = new String[args.length() - 3];
						for (int i = 0; i < files.length; i++) {
							files[i] = PrintAdapter.getCorrectFormatFilePath(args.getString(i + 3));
						}
					}

					String subject = ParseUtils.getInstance().safeJSONArray2String(args, 0);
					String emails = ParseUtils.getInstance().safeJSONArray2String(args, 1);
					String content = ParseUtils.getInstance().safeJSONArray2String(args, 2);
					if(applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable()){
						String sendUri = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getEmailSendUri();
						EmailCloudService emailCloudService = new EmailCloudService(sendUri);
						Map<String, String> emailValues = new HashMap<String, String>();
						Context context = applicationContext.getContext();
						String productId = DeviceCompat.getApplicationModel(context);
						String model = DeviceCompat.getApplicationModel(context);
						String sno = DeviceCompat.getSerialNo(context);
						String timestamp = "" + System.currentTimeMillis();
						// sign is the MD5 of "send@" plus product id, model, serial number and
						// timestamp, upper-cased. Product id and model come from the same call, so
						// both are equal. For example product P, serial S and time T hash
						// "send@PPST".
						String sign = "send@" + productId + model + sno + timestamp;
						sign = FileUtils.getMD5FromString(sign);

						emailValues.put("productId", productId);
						emailValues.put("sno", sno);
						emailValues.put("model", model);
						emailValues.put("timestamp", timestamp);
						emailValues.put("sign", sign.toUpperCase());
						emailValues.put("subject", subject);
						emailValues.put("content", content);
						emailValues.put("emails", emails);

						Map<String,String> attachmentFiles = null;
						if(files!=null && files.length>0){
							attachmentFiles = new HashMap<String,String>();
							for(String s:files){
								// Attachment keys and values are both the file path.
								attachmentFiles.put(s,s);
							}
						}

						// Codes: 0 on success, 10101 when sending fails or throws (with the
						// message), 20001 offline.
						if((result.state = emailCloudService.sendEmail(emailValues, attachmentFiles))){
							result.errorCode = 0;
						}else{
							result.errorCode = 10101;
						}
					}else{
						result.state = false;
						result.errorCode = 20001;
					}
				} catch (Exception e) {
					e.printStackTrace();
					result.state = false;
					result.errorCode = 10101;
					result.errorText = e.getMessage();
				}
				JavascriptEvent<JavascriptEvent.SendMailResult> sendMailResultJavascriptEvent = new JavascriptEvent<>();
				sendMailResultJavascriptEvent.setFrom("MailSender");
				sendMailResultJavascriptEvent.setData(result);
				sendMailResultJavascriptEvent.setCode("SEND_MAIL_RESULT");
				retResult(sendMailResultJavascriptEvent.toString(), true);
			}
		});
	}

    /**
     * Each arg is one URL. Errors: 30101 with no URLs, 30102 when the task is refused, 30103 for
     * anything else, each sent as USER_DOWNLOAD_STATE with state TASK_END. Progress of an accepted
     * task comes through the context callback.
     */
    private void download(CallbackContext callbackContext, JSONArray args){
        this.returnNoResult(callbackContext);
        this.myCordova.getThreadPool().submit(() -> {
            int err = 0;
            try {
                List<String> objList = new ArrayList<String>();
                for (int i = 0; i < args.length(); i++) objList.add(args.getString(i));
                String [] urls = null;
                if( objList.size()==0){
                    err = 30101;
                    throw new Exception("no urls.");
                }
                urls = new String[objList.size()];
                objList.toArray(urls);
                objList.clear();

                if(downloadTaskManager==null){
                    //初始化 文件下载管理器
                    downloadTaskManager = new DownloadTaskManager(iApplicationContextCallback);
                }
                //设置 下载参数
                DownloadParameter downloadParameter = new DownloadParameter();
                downloadParameter.setServiceName("UserDefined");
                downloadParameter.setShowProgress(true);
                // Files go to the app's own Downloads folder in external files.
                downloadParameter.setTargetDir(applicationContext.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
                downloadParameter.setUrls(urls);

                if(!downloadTaskManager.addTask(downloadParameter)){
                    err = 30102;
                    throw new Exception("add download task failed.");
                }
            }
            catch (Exception e){
                e.printStackTrace();
                if(err == 0) err = 30103;

                JavascriptEvent.UserDownloadState userDownloadState = new JavascriptEvent.UserDownloadState();
                userDownloadState.canceled = false;
                userDownloadState.canceledNum = 0;
                userDownloadState.currentSize = 0;
                userDownloadState.errorCode = err;
                userDownloadState.errorText = e.getMessage();
                userDownloadState.failedNum = 0;
                userDownloadState.hasError = true;
                userDownloadState.state = "TASK_END";
                userDownloadState.successNum = 0;
                userDownloadState.totalSize = 0;
                userDownloadState.url = null;

                JavascriptEvent<JavascriptEvent.UserDownloadState> userDownloadStateJavascriptEvent = new JavascriptEvent<>();
                userDownloadStateJavascriptEvent.setFrom("UserDefinedDownload");
                userDownloadStateJavascriptEvent.setData(userDownloadState);
                userDownloadStateJavascriptEvent.setCode("USER_DOWNLOAD_STATE");
                this.retResult(userDownloadStateJavascriptEvent.toString(), true);
            }
        });
    }

	/**
	 * Codes: 10001 offline, 20107 for empty or unparsable JSON or an exception, 20004 without a
	 * session, 10102 when upload returns false. An event is sent only on failure.
	 */
	private void uploadVin(CallbackContext callbackContext, JSONArray args){
		this.returnNoResult(callbackContext);
		this.myCordova.getThreadPool().submit(() -> {
			JavascriptEvent.UploadVinResult result = new JavascriptEvent.UploadVinResult();
			try {
				if(applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable()){
					String jsonVin = ParseUtils.getInstance().safeJSONArray2String(args, 0);
					if(TextUtils.isEmpty(jsonVin)){
						result.errorCode = 20107;
						result.errorText = "";
						result.state = false;
					}else{
						ReportVINServiceParameter p = JSON.parseObject(jsonVin, ReportVINServiceParameter.class);
						if(p==null){
							result.errorCode = 20107;
							result.errorText = "";
							result.state = false;
						}else{
							OperatingResult o = applicationContext.getSessionManager().getCurrentSession();
							if(o!=null && o.Result!=null && !TextUtils.isEmpty(((LoginServiceResult)o.Result).SessionID)){
								if(vinUploader==null){
									vinUploader = new VINUploader(applicationContext.getEnvironmentBuilder(),
											((LoginServiceResult)o.Result).SessionID, iApplicationContextCallback);
								}
								// Culture and SessionID are set fresh on every parameter, even
								// when the uploader is reused.
								p.CultureInfo = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture();
								p.SessionID = ((LoginServiceResult)o.Result).SessionID;
								result.state = vinUploader.upload(p);
								if(!result.state){
									result.errorCode = 10102;
								}
							}else{
								result.errorCode = 20004;
								result.errorText = "";
								result.state = false;
							}
						}
					}
				}else{
					result.errorCode = 10001;
					result.state = false;
				}
			}catch (Exception e){
				e.printStackTrace();
				result.errorCode = 20107;
				result.errorText = e.getMessage();
				result.state = false;
			}

			if(!result.state){
				JavascriptEvent<JavascriptEvent.UploadVinResult> javascriptEvent = new JavascriptEvent<>();
				javascriptEvent.setFrom("VINUploader");
				javascriptEvent.setData(result);
				javascriptEvent.setCode("UPLOAD_VIN_RESULT");
				this.retResult(javascriptEvent.toString(), true);
			}
		});
	}

	/**
	 * args are URL and sandbox. The reply is 1 or 0 with keepCallback false; an empty URL answers
	 * 0.
	 */
	private void openUrl(CallbackContext callbackContext, JSONArray args) throws JSONException {
		String url = ParseUtils.getInstance().safeJSONArray2String(args, 0);
		String sandbox = ParseUtils.getInstance().safeJSONArray2String(args, 1);
		boolean b = false;
		if(!TextUtils.isEmpty(url)){
			// PDFs are opened from a temporary copy
			if (url.toLowerCase().endsWith(".pdf")){
				if(url.startsWith("file://")) {
					url = url.replace("file://", "");
				}
				String name = url.substring(url.lastIndexOf('/')+1);

				String tmpPdfPath = PdfFileManager.newPdfTempFileFullPath(this.cordova.getActivity(), name);
				if(!TextUtils.isEmpty(tmpPdfPath)){
					FileUtils.copyFile(url, tmpPdfPath);
					File f = new File(tmpPdfPath);
					if(f.exists()){
						url = tmpPdfPath;
					}
				}
			}

			b = AppUtils.openUri(url, sandbox, this.cordova.getActivity());
		}
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, b?"1":"0");
		pluginResult.setKeepCallback(false);
		callbackContext.sendPluginResult(pluginResult);
	}

	private void getMaintainDoc(CallbackContext callbackContext, JSONArray args) throws JSONException {
		this.returnNoResult(callbackContext);
		this.myCordova.getThreadPool().submit(() -> {
			if(applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable()){
				// Without a session only a login starts; the document is not fetched on this call.
				if(applicationContext.getSessionManager().getCurrentSession()==null){
					//重新登录
					applicationContext.getSessionManager().login();
				}else{
					applicationContext.getMaintainDocManager().getMaintainDoc();
				}
			}else{
				JavascriptEvent<MaintainDocManager.MaintainDocEventArguments> javascriptEvent = new JavascriptEvent<>();
				MaintainDocManager.MaintainDocEventArguments maintainDocEventArguments = new MaintainDocManager.MaintainDocEventArguments();
				maintainDocEventArguments.setErrorCode(20001);
				javascriptEvent.setFrom("MaintainDocManager");
				javascriptEvent.setData(maintainDocEventArguments);
				javascriptEvent.setCode("MAINTAIN_DOC_DETAIL");
				this.retResult(javascriptEvent.toString(), true);
			}
		});
	}

    private void restAPI(final CallbackContext callbackContext, final JSONArray args) throws JSONException {
        returnNoResult(callbackContext);

        // args are URL and POST body.
        final String url = ParseUtils.getInstance().safeJSONArray2String(args, 0);
        String data = ParseUtils.getInstance().safeJSONArray2String(args, 1);
        String host = ParseUtils.getInstance().safeJSONArray2String(args, 2);
        // Offline sends REST_API_RESULT at once on the caller's thread with 10001 and a text key.
        // Online, the POST runs on the pool, and an IOException gives 20002 with its message.
        if (!applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable()) {
            //发出事件
            JavascriptEvent.RestApiResult restApiResult = new JavascriptEvent.RestApiResult();
            restApiResult.data = null;
            restApiResult.errorCode = 10001;
            restApiResult.url = url;
            restApiResult.errorText = "R.text.NETWORKLOST";
            JavascriptEvent<JavascriptEvent.RestApiResult> evtRestApiResult = new JavascriptEvent<>();
            evtRestApiResult.setFrom("RestSystem");
            evtRestApiResult.setData(restApiResult);
            evtRestApiResult.setCode("REST_API_RESULT");
            retResult(evtRestApiResult.toString(), true);
        } else {
            myCordova.getThreadPool().submit(() -> {
                JavascriptEvent.RestApiResult restApiResult = new JavascriptEvent.RestApiResult();
                restApiResult.data = null;
                restApiResult.errorCode = 0;
                restApiResult.url = url;
                restApiResult.errorText = "";

                try {
                    restApiResult.data = RemoteServiceProxy.httpPost(url, data, null, 0, 0);
                } catch (IOException e) {
                    e.printStackTrace();
                    restApiResult.errorCode = 20002;
                    restApiResult.errorText = e.getMessage();
                }
                JavascriptEvent<JavascriptEvent.RestApiResult> evtRestApiResult = new JavascriptEvent<>();
                evtRestApiResult.setFrom("RestSystem");
                evtRestApiResult.setData(restApiResult);
                evtRestApiResult.setCode("REST_API_RESULT");
                retResult(evtRestApiResult.toString(), true);
            });

        }
    }

    /**
     * 打开系统设置
     *
     * @param callbackContext
     * @param args
     * @throws JSONException
     */
    private void openSystemSettings(final CallbackContext callbackContext, final JSONArray args) throws JSONException {
        boolean result = false;
        String cmdName = ParseUtils.getInstance().safeJSONArray2String(args, 0);
        // Commands starting with WIFI open Wi-Fi settings, and WIFI-15 also arms the server-time
        // resend. BLUETOOTH opens Bluetooth settings. Any other command answers 0.
        if (!TextUtils.isEmpty(cmdName)) {
            if (cmdName.startsWith("WIFI")) {
                if (cmdName.equals("WIFI-15")) {
                    isUndataServerTime = true;
                }

                result = AppUtils.openWifiSetting(myCordova.getActivity());
            } else if (cmdName.equals("BLUETOOTH")) {
                result = AppUtils.openBluetoothSetting(myCordova.getActivity());
            }
        }
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result ? "1" : "0");
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);
    }

    /**
     * 分享文件到微信好友
     *
     * @param callbackContext
     * @param args
     */
    public void shareFileToWechat(final CallbackContext callbackContext, final JSONArray args) {
        // A fixed messaging app must be installed, otherwise 20002. An existing file is handed to
        // it and no event is sent; a missing file gives 40001.
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {
            final JavascriptEvent<JavascriptEvent.RestApiResult> evtRestApiResult = new JavascriptEvent<>();
            final JavascriptEvent.RestApiResult restApiResult = new JavascriptEvent.RestApiResult();
            evtRestApiResult.setCode("WECHAT_SHARE_RESULT");
            evtRestApiResult.setFrom("WechatShare");
            if (!ShareUtils.isInstallApp(cordova.getContext(), "com.tencent.mm")) {
                restApiResult.errorCode = 20002;
                evtRestApiResult.setData(restApiResult);
                retResult(evtRestApiResult.toString(), true);
                return;
            }
            String shareFilePath = ParseUtils.getInstance().safeJSONArray2String(args, 0);
            File shareFile = new File(shareFilePath);
            if (shareFile.exists()) {
                Log.e("SHARE_FILE_PATH", shareFile.getAbsolutePath());
                ShareUtils.shareWechatFriend(cordova.getActivity(), shareFile);
            } else {
                restApiResult.errorCode = 40001;
                evtRestApiResult.setData(restApiResult);
                retResult(evtRestApiResult.toString(), true);
            }
        });
    }

    private void openGuide(CallbackContext callbackContext) {
        // Only Normal devices open the guide. The reply is 1 or 0, and on Normal devices the app
        // then closes after 500 whatever the guide returned.
        DeviceCompat.DeviceType deviceType = DeviceCompat.getDeviceType(myCordova.getActivity());
        boolean success = false;
        int res = 1;
        if (deviceType == DeviceCompat.DeviceType.Normal) {
            success = AppUtils.openGuide(myCordova.getActivity());
            res = 0;
        }
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, success ? "1" : "0");
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);
        if (res == 0) {
            Message msg = mainThreadHandler.obtainMessage(MainThreadHandler.FINISH_APP);
            mainThreadHandler.sendMessageDelayed(msg, 500);
        }
    }

    /**
     * args are package name and silent flag. On Android 8 and later, a non-silent install without
     * install permission first calls install with silent true, then opens the unknown-sources
     * screen. onActivityResult retries with install(null, false) once permission exists.
     */
    private void installMasterApp(CallbackContext callbackContext, JSONArray args) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {
            try {
                final String packageName = args.getString(0);
                final boolean silence = args.getBoolean(1);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !silence) {
                    if (!myCordova.getActivity().getPackageManager().canRequestPackageInstalls()) {
                        applicationContext.getAppDownloadAndInstaller().install(packageName, true);
                        Intent intent =
                                new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                        iApplicationContextCallback.startActivityForResult(intent, REQUEST_INSTALL_PACKAGES);
                    } else {
                        applicationContext.getAppDownloadAndInstaller().install(packageName, silence);
                    }
                } else {
                    applicationContext.getAppDownloadAndInstaller().install(packageName, silence);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 车辆自检
     *
     * @param callbackContext
     * @param args
     */
    private void startSelfTest(CallbackContext callbackContext, JSONArray args) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {
            // SELF_TEST_STATE carries whether the self test started.
            boolean result = applicationContext.getDiagnosticPackageRunner().runSelfTest();
            JavascriptEvent<Boolean> exceptionEvt = new JavascriptEvent<>();
            exceptionEvt.setCode("SELF_TEST_STATE");
            exceptionEvt.setData(result);
            exceptionEvt.setFrom("DAVMService");
            retResult(exceptionEvt.toString(), true);
        });
    }

    /**
     * 停止车辆自检
     *
     * @param callbackContext
     * @param args
     */
    private void stopSelfTest(CallbackContext callbackContext, JSONArray args) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {
            applicationContext.getDiagnosticPackageRunner().stopSelfTest();
        });
    }


    /**
     * 获取诊断次数
     *
     * @param callbackContext
     * @param args
     */
    private void getTryoutTimes(CallbackContext callbackContext, JSONArray args) {
        // -1 means the device is activated. Otherwise the answer is the allowed count minus the
        // used count for any package. For example 10 allowed and 3 used gives 7.
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {
            int tryoutTime = -1;
            if (!DeviceCompat.isActivated(applicationContext.getContext())) {
                int tryoutTimeDefined = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getTryoutTimes();
                tryoutTime = tryoutTimeDefined - applicationContext.getDiagnosticPackageRunner().getTryoutManager().getTryoutTimes("ANY_DIAGNOSIS_PACKAGE");
            }
            JavascriptEvent<Integer> evtRemainder = new JavascriptEvent<>();
            evtRemainder.setCode("RESERVED_TRYOUT_TIMES");
            evtRemainder.setData(tryoutTime);
            evtRemainder.setFrom("TryoutManager");
            retResult(evtRemainder.toString(), true);
        });
    }

    /**
     * 清除序列号
     *
     * @param callbackContext
     */
    private void clearActive(CallbackContext callbackContext) {
        ApplicationSettings applicationSettings = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings();
        applicationSettings.getUserProfile().setSerialNo("");
        applicationSettings.getUserProfile().setDeviceID("");
        applicationSettings.getUserProfile().setTel("");
        boolean result = applicationSettings.persist();
        if (result) {
            DeviceCompat.setSerialNo(applicationContext.getContext(), "");
            DeviceCompat.setDeviceID(applicationContext.getContext(), "");
        }
        retResult(callbackContext, "" + result, false);
    }

    /**
     * Answers with the fixed base address after CloudAddress.rewrite, on the caller's callback
     * with keepCallback false.
     */
    private void getHost(CallbackContext callbackContext) {
        String userCulture = applicationContext.getEnvironmentBuilder().getEnvironment()
                .getSettings().getUserProfile().getCulture();
        String url = "http://203.0.113.10:55231/";
        if (!TextUtils.isEmpty(userCulture)) {
            if (userCulture.toLowerCase().contains("cn")) {
            }
        }
        retResult(callbackContext, CloudAddress.rewrite(url), false);
    }

    //激活

    private void activateAccount(ActivateParameter activateParameter) {
        String url = applicationContext.getEnvironmentBuilder().getEnvironment()
                .getSettings().getModelProfile().getCloudPadServiceUri();
        NetPadCloudAuthService netPadCloudAuthService = new NetPadCloudAuthService(url);
        netPadCloudAuthService.setTest(applicationContext.getEnvironmentBuilder().getEnvironment().isDebug());
        OperatingResult operatingResult = netPadCloudAuthService.activateAccount(activateParameter);
        int errorCode;
        if (operatingResult == null) {
            errorCode = 10001;
        } else if (operatingResult.ErrorCode > 0) {
            // 服务端错误码映射为应用错误码
            switch (operatingResult.ErrorCode) {
                case 16:
                    errorCode = 20102;
                    break;
                case 2:
                    errorCode = 20101;
                    break;
                case 8:
                    errorCode = 20122;
                    break;
                case 9:
                    errorCode = 20109;
                    break;
                case 19:
                    errorCode = 20113;
                    break;
                default:
                    errorCode = operatingResult.ErrorCode;
                    break;
            }
        } else {
            // On success the serial number, client id and any phone are stored in both profile and
            // DeviceCompat, then persisted before login.
            ApplicationSettings applicationSettings = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings();
            applicationSettings.getUserProfile().setSerialNo(activateParameter.SerialNo);
            applicationSettings.getUserProfile().setDeviceID(((ActivateServiceResult) operatingResult.Result).ClientID);
            if (!TextUtils.isEmpty(activateParameter.Phone)) {
                applicationSettings.getUserProfile().setTel(activateParameter.Phone);
            }
            DeviceCompat.setSerialNo(applicationContext.getContext(), activateParameter.SerialNo);
            DeviceCompat.setDeviceID(applicationContext.getContext(), ((ActivateServiceResult) operatingResult.Result).ClientID);
            applicationSettings.persist();
            applicationContext.getSessionManager().login();
            errorCode = 0;
        }
        // Offline overrides every code with 20001, even after a success above.
        if (!applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable()) {
            errorCode = 20001;
        }
        JavascriptEvent.ActivateResult activate = new JavascriptEvent.ActivateResult();
        activate.errorCode = errorCode;
        // A null result gives an empty text; otherwise the server message is passed on.
        activate.errorText = operatingResult == null ? "" : operatingResult.Message;
        JavascriptEvent<JavascriptEvent.ActivateResult> javascriptEvent = new JavascriptEvent<>();
        javascriptEvent.setCode("ACCOUNT_ACTIVATE_RESULT");
        javascriptEvent.setData(activate);
        javascriptEvent.setFrom("activateAccount");
        retResult(JSON.toJSONString(javascriptEvent), true);
    }

    /**
     * 获取定位坐标
     */
    private void getLocation() {
        String result = applicationContext.getLocationReporter().getLastPositionData();
        GeoPosition geoPosition = null;
        if (!TextUtils.isEmpty(result)) {
            try {
                geoPosition = JSON.parseObject(result, GeoPosition.class);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        JavascriptEvent<GeoPosition> javascriptEvent = new JavascriptEvent<>();
        javascriptEvent.setCode("LOCATION_RESULT");
        javascriptEvent.setData(geoPosition);
        javascriptEvent.setFrom("getLocation");
        retResult(JSON.toJSONString(javascriptEvent), true);
    }

    // 将当前会话通知JS端
    private void getSessionInfo() {
        iApplicationContextCallback.loginCompleted(applicationContext.getSessionManager().getCurrentSession());
    }

    /**
     * VCI detection pauses while the upgrade list is shown, and the updater starts tracking
     * upgrade state; exitUpgradeListView undoes both. No reply is sent.
     */
    private void enterUpgradeListView(CallbackContext callbackContext, JSONArray args) {
        applicationContext.getLegacyVCIDetector().pause();
        applicationContext.getDiagnosticPackageUpdaterManager().careUpgradeState();
    }

    private void exitUpgradeListView(CallbackContext callbackContext, JSONArray args) {
        applicationContext.getLegacyVCIDetector().resume();
        applicationContext.getDiagnosticPackageUpdaterManager().donotCareUpgradeState();
    }

    /**
     * Detection pauses while the ECU file list is open and resumes in exitEcuFileListView.
     */
    private void enterEcuFileListView(CallbackContext callbackContext, JSONArray args) {
        applicationContext.getLegacyVCIDetector().pause();
    }

    private void exitEcuFileListView(CallbackContext callbackContext, JSONArray args) {
        applicationContext.getLegacyVCIDetector().resume();
    }

    /**
     * 车辆电压
     *
     * @param callbackContext
     * @param args
     */
    private void getVoltage(CallbackContext callbackContext, JSONArray args) {
        // VEHICLE_VOLTAGE carries the voltage the runner reads.
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {
            JavascriptEvent<VoltageModel.Voltage> evtData = new JavascriptEvent<>();
            evtData.setCode("VEHICLE_VOLTAGE");
            VoltageModel.Voltage voltage = applicationContext.getDiagnosticPackageRunner().getVoltage();
            evtData.setData(voltage);
            evtData.setFrom("Voltage");
            retResult(evtData.toString(), true);
        });
    }

    /**
     * vci固件升级
     *
     * @param callbackContext
     * @param args
     */
    private void vciFwUpgrade(CallbackContext callbackContext, JSONArray args) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {
            VCIFirmwareUpgradeManager vciFirmwareUpgradeManager = applicationContext.getVciFirmwareUpgradeManager();
            // Adds the context callback as listener on every call before starting the upgrade.
            vciFirmwareUpgradeManager.addEventListener(iApplicationContextCallback);
            vciFirmwareUpgradeManager.firmwareUpgrade();
        });
    }

    /**
     * 获取vci固件
     *
     * @param callbackContext
     * @param args
     */
    private void getVCIInfo(CallbackContext callbackContext, JSONArray args) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {
            VCIInformation info = applicationContext.getVciFirmwareUpgradeManager().getVCIInfo();
            JavascriptEvent<VCIInformation> exceptionEvt = new JavascriptEvent<>();
            exceptionEvt.setCode("VCI_INFO");
            exceptionEvt.setData(info);
            exceptionEvt.setFrom("VCIInformation");
            retResult(exceptionEvt.toString(), true);

        });
    }

    /**
     * 地区是否允许
     *
     * @param callbackContext
     * @param args
     */
    private void getAreaAllowInfo(CallbackContext callbackContext, JSONArray args) throws JSONException {
        // Answers synchronously on the caller's callback and closes it.
        AreaAllowInfoServiceResult.AllowInfo allowInfo = applicationContext.getAreaAllowInfoMgr().getAreaAllowInfo();
        JavascriptEvent<AreaAllowInfoServiceResult.AllowInfo> exceptionEvt = new JavascriptEvent<>();
        exceptionEvt.setCode("EVENT_GET_AREA_ALLOWINFO");
        exceptionEvt.setData(allowInfo);
        exceptionEvt.setFrom("getAreaAllowInfo");
        retResult(callbackContext, exceptionEvt.toString(), false);
    }

    /**
     * 获取Adas激活状态
     *
     * @param callbackContext
     * @param args
     */
    private void getAdasActivationStatus(CallbackContext callbackContext, JSONArray args) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {
            // Models without ADAS support get no event at all.
            boolean supportAdas = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getSupportAdas();
            if (supportAdas == true) {
                AdasProfile adasProfile = applicationContext.getAdasManager().getAdasActivationStatus();
                JavascriptEvent<AdasProfile> exceptionEvt = new JavascriptEvent<>();
                exceptionEvt.setCode("EVENT_GET_ADAS_STATUS");
                exceptionEvt.setData(adasProfile);
                exceptionEvt.setFrom("getAdasActivationStatus");
                retResult(exceptionEvt.toString(), true);
            }
        });
    }

    /**
     * Adas激活
     *
     * @param callbackContext
     * @param args
     */
    private void activateAdas(CallbackContext callbackContext, JSONArray args) throws JSONException {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {
            // args[0] holds adasSerialNo and activateCode. With no session, an empty SessionID is
            // sent.
            JSONObject jsonObject = ParseUtils.getInstance().safeJSONArray2JSONObject(args, 0);
            AdasActivateParameter adasActivateParameter = new AdasActivateParameter();
            UserProfile userProfile = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile();
            OperatingResult<LoginServiceResult> operatingResult = applicationContext.getSessionManager().getCurrentSession();
            if (operatingResult == null || operatingResult.Result == null || TextUtils.isEmpty(operatingResult.Result.SessionID)) {
                adasActivateParameter.SessionID = "";
            } else {
                adasActivateParameter.SessionID = operatingResult.Result.SessionID;
            }
            adasActivateParameter.CultureInfo = userProfile.getCulture();
            adasActivateParameter.PartSerialNo = ParseUtils.getInstance().safeJSONObject2String(jsonObject, "adasSerialNo");
            adasActivateParameter.ActivateCode = ParseUtils.getInstance().safeJSONObject2String(jsonObject, "activateCode");
            adasActivateParameter.PadSerialNo = userProfile.getSerialNo();
            OperatingResult<AdasActivateServiceResult> adasActivateServiceResult = applicationContext.getAdasManager().activateAdas(adasActivateParameter);
            JavascriptEvent<OperatingResult<AdasActivateServiceResult>> exceptionEvt = new JavascriptEvent<>();
            exceptionEvt.setCode("EVENT_ADAS_ACTIVATE");
            exceptionEvt.setFrom("activateAdas");
            // A null result becomes 10001. ErrorCode 0 stores the ADAS profile, with bind time
            // when the server returned one.
            if (adasActivateServiceResult == null) {
                adasActivateServiceResult = new OperatingResult<>();
                adasActivateServiceResult.ErrorCode = 10001;
            } else if (adasActivateServiceResult.ErrorCode == 0) {
                AdasProfile adasProfile = new AdasProfile();
                adasProfile.setActivate(true);
                adasProfile.setActivateCode(adasActivateParameter.ActivateCode);
                adasProfile.setSerialNo(adasActivateParameter.PartSerialNo);
                adasProfile.setDeviceSerialNo(adasActivateParameter.PadSerialNo);
                if (adasActivateServiceResult.Result != null) {
                    adasProfile.setDatetime(adasActivateServiceResult.Result.BindDateTime);
                }
                applicationContext.getAdasManager().saveAdasCfg(adasProfile);
            }
            exceptionEvt.setData(adasActivateServiceResult);
            retResult(exceptionEvt.toString(), true);
        });
    }

    /**
     * Only data equal to the text true with an integer msg sets the type. For example data true
     * with msg 2 gives 2, and msg x gives 0. The value goes into UserProfile's static temporary
     * slot.
     */
    private void setExpertLoginType(ExpertLoginTypeServiceResult result) {
        int expertType = 0;
        if ("true".equals(result.data)) {
            try {
                expertType = Integer.parseInt(result.msg);
            } catch (Exception ex) {
                expertType = 0;
            }
        }
        UserProfile.setExpertTypeTemp(expertType);
    }

    private void getExpertLoginType(CallbackContext callbackContext, JSONArray args) throws JSONException {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {
            ExpertLoginTypeParameter expertLoginTypeParameter = new ExpertLoginTypeParameter();
            JSONObject jsonObject = ParseUtils.getInstance().safeJSONArray2JSONObject(args, 0);
            // args[0] holds pno, loginno, pwd and diag_sno.
            expertLoginTypeParameter.pno = ParseUtils.getInstance().safeJSONObject2String(jsonObject, "pno");
            expertLoginTypeParameter.loginno = ParseUtils.getInstance().safeJSONObject2String(jsonObject, "loginno");
            expertLoginTypeParameter.pwd = ParseUtils.getInstance().safeJSONObject2String(jsonObject, "pwd");
            expertLoginTypeParameter.diag_sno = ParseUtils.getInstance().safeJSONObject2String(jsonObject, "diag_sno");
            ExpertLoginTypeServiceResult expertLoginTypeServiceResult = MiscService.doPermissionLogin(expertLoginTypeParameter);
            JavascriptEvent<ExpertLoginTypeServiceResult> exceptionEvt = new JavascriptEvent<>();
            exceptionEvt.setCode("EVENT_EXPERT_LOGIN_TYPE");
            exceptionEvt.setFrom("getExpertLoginType");

            setExpertLoginType(expertLoginTypeServiceResult);
            exceptionEvt.setData(expertLoginTypeServiceResult);
            retResult(exceptionEvt.toString(), true);
        });
    }


    private void listEcuDataFile(CallbackContext callbackContext, JSONArray args) throws JSONException {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {
            // For one fixed package name the query is built here: own serial, page 1, size 1000,
            // empty file name, current session. Other packages send args[0] as a
            // ListFileParameter.
            if (TextUtils.equals(AppUtils.getPackageName(ContextHolder.getContext()), "com.ralmezo.QC01")) {
                ListQCFileParameter listQCFileParameter = new ListQCFileParameter();
                listQCFileParameter.SerialNo = DeviceCompat.getSerialNo(ContextHolder.getContext());
                listQCFileParameter.PageSize = 1000;
                listQCFileParameter.PageIndex = 1;
                listQCFileParameter.FileName = "";
                listQCFileParameter.SessionID = applicationContext.getSessionManager().getCurrentSession().Result.SessionID;
                boolean result = applicationContext.getEcuDataManager().listFile(listQCFileParameter);
                Log.d("==========", "what are you fucking doing???" + result);

                // A refused request is reported as StateResult code 20002 through
                // onECUDataScoreCompleted.
                if (!result) {
                    StateResult stateResult = new StateResult();
                    stateResult.code = 20002;
                    iApplicationContextCallback.onECUDataScoreCompleted(stateResult);
                }
            } else {
                //正常的显示方法
                ListFileParameter listFileParameter = null;
                try {
                    listFileParameter = JSON.parseObject(args.getJSONObject(0).toString(), ListFileParameter.class);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                boolean result = applicationContext.getEcuDataManager().listFile(listFileParameter);
                Log.d("==========", "what are you fucking doing???" + result);

                if (!result) {
                    StateResult stateResult = new StateResult();
                    stateResult.code = 20002;
                    iApplicationContextCallback.onECUDataScoreCompleted(stateResult);
                }
            }
        });

    }

    /**
     * 为诊断数据文件评分
     *
     */
    private void scoreEcuDataFile(final CallbackContext callbackContext, final JSONArray args) throws JSONException {
        // Runs on the caller's thread, and a refused score is reported as 20002 through the same
        // callback as listing.
        String ecuData = args.getJSONObject(0).toString();
        UserScoreParameter parameter = JSON.parseObject(ecuData, UserScoreParameter.class);
        returnNoResult(callbackContext);
        boolean result = applicationContext.getEcuDataManager().scoreFile(parameter);
        if (!result){
            StateResult stateResult = new StateResult<>();
            stateResult.code = 20002;
            iApplicationContextCallback.onECUDataScoreCompleted(stateResult);
        }
    }

    /**
     * 下载诊断数据文件
     *
     */
    private void downloadEcuDataFile(final CallbackContext callbackContext, final JSONArray args) {
        returnNoResult(callbackContext);
        this.myCordova.getThreadPool().submit(() -> {
            DownloadOSSFileParameter parameter = new DownloadOSSFileParameter();
            try {
                String packageName = AppUtils.getPackageName(ContextHolder.getContext());
                // For one fixed package name only args[0].url is used, as the key. Other packages
                // send the whole object as a DownloadOSSFileParameter.
                if (TextUtils.equals(packageName, "com.ralmezo.QC01")) {
                    // QC01 包只取 url 作为下载 key
                    parameter.setKey(args.getJSONObject(0).getString("url"));
                } else {
                    // 其他包解析完整的下载参数
                    parameter = JSON.parseObject(args.getJSONObject(0).toString(), DownloadOSSFileParameter.class);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            parameter.setShowProgress(true);

            int errCode = 0;
            StringBuilder errorContent = new StringBuilder();
            OperatingResult loginResult = applicationContext.getSessionManager().getCurrentSession();
            // Without a usable session a login starts, and the page hears an END notice with error
            // 20001 at once.
            if (loginResult == null
                    || loginResult.Result == null
                    || loginResult.ErrorCode > 0) {
                applicationContext.getSessionManager().login();
                errorContent.append(">>>>>>>>>>>downloadEcuDataFile error:").append(JSON.toJSONString(loginResult)).append("\n");
                LogCollectionUtils.getInstance().addLog(errorContent.toString());
                DownloadNotification downloadNotification = DownloadNotification.newInstance();
                downloadNotification.setHasError(true);
                downloadNotification.setProgress(0);
                downloadNotification.setTargetPath("");
                downloadNotification.setCurrentSize(0L);
                downloadNotification.setInstall(false);
                downloadNotification.setIsfinish(true);
                downloadNotification.setState("END");
                downloadNotification.setTotalSize(0L);
                downloadNotification.setUrl(parameter.getKey());
                downloadNotification.setCanceled(false);
                downloadNotification.setErrorCode(20001);
                iApplicationContextCallback.onECUDataFileDownloadStateChanged(null, downloadNotification);
                downloadNotification.recycle();
                return;
            }

            try {
                boolean result = applicationContext.getEcuDataManager().downloadFile(parameter);
                if (!result) {
                    errorContent.append(">>>>>>>>>>>downloadFile==false error").append("\n");
                    errCode = 20002;
                    throw new Exception("operation of ECUDataManager.downloadFile failed.");
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A refused download gives 20002, anything else 30103. The notice is recycled
                // after the callback has handled it.
                if (errCode == 0) errCode = 30103;
                LogCollectionUtils.getInstance().addLog(errorContent.toString());
                DownloadNotification downloadNotification = DownloadNotification.newInstance();
                downloadNotification.setHasError(true);
                downloadNotification.setProgress(0);
                downloadNotification.setTargetPath("");
                downloadNotification.setCurrentSize(0L);
                downloadNotification.setInstall(false);
                downloadNotification.setIsfinish(true);
                downloadNotification.setState("END");
                downloadNotification.setTotalSize(0L);
                downloadNotification.setUrl(parameter.getKey());
                downloadNotification.setCanceled(false);
                downloadNotification.setErrorCode(errCode);
                iApplicationContextCallback.onECUDataFileDownloadStateChanged(null, downloadNotification);
                downloadNotification.recycle();
            }

        });
    }

    /**
     * 获取本地诊断数据包
     *
     */
    private void getEcuDataLocalBackups(final CallbackContext callbackContext, final JSONArray args) {
        returnNoResult(callbackContext);
        this.myCordova.getThreadPool().submit(() -> {
            JSONObject param = ParseUtils.getInstance().safeJSONArray2JSONObject(args, 0);
            String path = ParseUtils.getInstance().safeJSONObject2String(param, "path");
            String keyword = ParseUtils.getInstance().safeJSONObject2String(param, "keyword");
            // searchSubDir stays false when the key is missing.
            boolean searchSubDir = false;
            try {
                searchSubDir = param.getBoolean("searchSubDir");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            applicationContext.getEcuDataManager().getEcuDataLocalBackups(path, keyword, searchSubDir);
        });
    }
    /**
     * 上传本地诊断数据文件
     */
    private void UpdataEcuDataLocalFile(final CallbackContext callbackContext, final JSONArray args) throws JSONException {
        returnNoResult(callbackContext);
        this.myCordova.getThreadPool().submit(() -> {
            String ecuData = null;
            try {
                ecuData = args.getJSONObject(0).toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Nothing is uploaded when args[0] cannot be read.
            if (TextUtils.isEmpty(ecuData)) return;
            UploadFileParmeter.ReqUploadFileParmeter parameter = JSON.parseObject(ecuData, UploadFileParmeter.ReqUploadFileParmeter.class);
            applicationContext.getEcuDataManager().UpdataEcuDataLocalFile(parameter);
        });
    }

    /**
     * 追加BPIC的URL参数
     *
     */
    private void appendBPICUrl(final CallbackContext callbackContext, final JSONArray args) {
        returnNoResult(callbackContext);
        this.myCordova.getThreadPool().submit(() -> {
            // args[0] is a JSON string with appId and valueId, and the result goes out as
            // EVENT_BPIC_FINISH.
            String jsonString = ParseUtils.getInstance().safeJSONArray2String(args, 0);
            String appId = ParseUtils.getInstance().safeString2JSONObject(jsonString, "appId");
            String valueId = ParseUtils.getInstance().safeString2JSONObject(jsonString, "valueId");
            String data = applicationContext.getBpicManager().appendBPICUrl(appId, valueId);
            JavascriptEvent<Object> javascriptEvent = new JavascriptEvent<>();
            javascriptEvent.setCode("EVENT_BPIC_FINISH");
            javascriptEvent.setData(data);
            // On the event channel: currentCallback is only what the last commonPost left there.
            retResult(javascriptEvent.toString(), true);
        });
    }

    /**
     * 获取CSV文件列表
     *
     */
    private void getCSVDataList(final CallbackContext callbackContext, final JSONArray args) {
        // Sends no NO_RESULT; the list goes to the event channel as CSV_FILE_LIST.
        com.alibaba.fastjson.JSONObject jsonObject = new com.alibaba.fastjson.JSONObject();
        jsonObject.put("csvDataList", CsvFileUtil.getCsvFiles());

        JavascriptEvent<Object> javascriptEvent = new JavascriptEvent<>();
        javascriptEvent.setCode("CSV_FILE_LIST");
        javascriptEvent.setData(jsonObject.toString());
        javascriptEvent.setFrom("csvDataList");
        retResult(javascriptEvent.toString(), true);
    }

    /**
     * 删除csv文件并刷新列表
     */
    public void deleteCsvFilePaths(final CallbackContext callbackContext, final JSONArray args) {
        this.cordova.getThreadPool().submit(() -> {
            JSONArray csvIds;
            try {
                // args[0] is an array of paths. Missing files are skipped, and the list is resent
                // afterward.
                csvIds = args.getJSONArray(0);
                for (int i = 0; i < csvIds.length(); i++) {
                    String path = csvIds.getString(i);
                    File f = new File(path);
                    if (f.exists()) {
                        f.delete();
                    }
                }
                getCSVDataList(callbackContext, args);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 进入csv数据跟踪页面
     *
     */
    private void enterCsvPage(final CallbackContext callbackContext, final JSONArray args) {
        returnNoResult(callbackContext);
        // args[0] is the CSV file the trace activity opens.
        String csvFilePath = ParseUtils.getInstance().safeJSONArray2String(args, 0);
        Intent intent = new Intent(this.myCordova.getContext(), CSVDataTraceActivity.class);
        intent.putExtra("csvFilePath", csvFilePath);
        this.myCordova.getContext().startActivity(intent);
    }

    /**
     * 获取维修资料的控件数据
     *
     */
    private void RepairList(final CallbackContext callbackContext, final JSONArray args) {
        returnNoResult(callbackContext);
        this.cordova.getThreadPool().submit(() -> {
            // USER_DOWNLOAD_REPAIR_LIST carries the control data as returned.
            String list = applicationContext.getEcuDataManager().getUIControlInfo();
            JavascriptEvent<Object> javascriptEvent = new JavascriptEvent<>();
            javascriptEvent.setCode("USER_DOWNLOAD_REPAIR_LIST");
            javascriptEvent.setData(list);
            retResult(javascriptEvent.toString(), true);
        });
    }

    /**
     * 获取某控件的子列表
     *
     */
    private void RepairChildTable(final CallbackContext callbackContext, final JSONArray args) {
        returnNoResult(callbackContext);
        this.cordova.getThreadPool().submit(() -> {
            String param = ParseUtils.getInstance().safeJSONArray2String(args, 0);
            String lang = ParseUtils.getInstance().safeString2JSONObject(param, "lang");
            // en-US becomes en; every other language passes through unchanged.
            if (lang.equals("en-US")) {
                lang = "en";
            }
            String brandid = ParseUtils.getInstance().safeString2JSONObject(param, "brandid");
            String modelid = ParseUtils.getInstance().safeString2JSONObject(param, "modelid");
            String data = applicationContext.getEcuDataManager().getPlanModel(lang, brandid, modelid);
            JavascriptEvent<Object> javascriptEvent = new JavascriptEvent<>();
            javascriptEvent.setCode("USER_DOWNLOAD_REPAIR_CHILDTABLE");
            javascriptEvent.setData(data);
            retResult(javascriptEvent.toString(), true);
        });
    }

    /**
     * 下载控件对应的维修资料，已下载过则直接打开
     *
     */
    private void RepairDownload(final CallbackContext callbackContext, final JSONArray args) {

        String href = ParseUtils.getInstance().safeJSONArray2String(args, 0);
        // The file name is the last segment of href plus .pdf. For example .../docs/brake gives
        // brake.pdf.
        String url = href + ".pdf";
        String pdfName = url.substring(url.lastIndexOf("/") + 1);
        File file = new File(applicationContext.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
        String[] lists = file.list();
        boolean isExist = false;
        for (int i = 0; i < lists.length; i++) {
            if (lists[i].equals(pdfName)) {
                isExist = true;
                break;
            }
        }

        // A file already in the app's Downloads folder opens with sandbox 2. The call gets 1 or 0,
        // then EVENT_VERSION_PDF_RESULT goes to currentCallback.
        if (isExist) {
            boolean result = AppUtils.openUri(applicationContext.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + pdfName, "2", ContextHolder.getContext());
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result ? "1" : "0");
            pluginResult.setKeepCallback(false);
            callbackContext.sendPluginResult(pluginResult);

            JavascriptEvent<Object> javascriptEvent = new JavascriptEvent<>();
            javascriptEvent.setCode("EVENT_VERSION_PDF_RESULT");
            javascriptEvent.setData("正在打开文件");
            retResult(currentCallback, javascriptEvent.toString(), true);
        } else {
            // Otherwise the PDF is downloaded with the same codes as download, and failures go out
            // as USER_DOWNLOAD_REPAIRDOWNLOAD. This call gets no answer.
            this.myCordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    int errCode = 0;
                    try {
                        JSONArray urlArray = new JSONArray();
                        urlArray.put(url);
                        List<String> urls = new ArrayList<String>();

                        for (int i = 0; i < urlArray.length(); i++) {
                            urls.add(urlArray.getString(i));
                        }
                        if (urls.size() == 0) {
                            errCode = 30101;
                            throw new Exception("no urls.");
                        }

                        String[] downloadUrls = new String[urls.size()];
                        urls.toArray(downloadUrls);
                        urls.clear();

                        if (downloadTaskManager == null) {
                            downloadTaskManager = new DownloadTaskManager(iApplicationContextCallback);
                        }

                        DownloadParameter parameter = new DownloadParameter();
                        parameter.setServiceName("UserDefined");
                        parameter.setShowProgress(true);
                        parameter.setTargetDir(applicationContext.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
                        parameter.setUrls(downloadUrls);

                        boolean result = downloadTaskManager.addTask(parameter);
                        if (!result) {
                            errCode = 30102;
                            throw new Exception("add download task failed.");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                        if (errCode == 0) errCode = 30103;

                        JavascriptEvent.UserDownloadState userDownloadState = new JavascriptEvent.UserDownloadState();
                        userDownloadState.canceled = false;
                        userDownloadState.canceledNum = 0;
                        userDownloadState.currentSize = 0L;
                        userDownloadState.errorCode = errCode;
                        userDownloadState.errorText = e.getMessage();
                        userDownloadState.failedNum = 0;
                        userDownloadState.hasError = true;
                        userDownloadState.state = "TASK_END";
                        userDownloadState.successNum = 0;
                        userDownloadState.totalSize = 0L;
                        userDownloadState.url = null;
                        JavascriptEvent<Object> javascriptEvent = new JavascriptEvent<>();
                        javascriptEvent.setFrom("UserDefinedDownload");
                        javascriptEvent.setData(userDownloadState);
                        javascriptEvent.setCode("USER_DOWNLOAD_REPAIRDOWNLOAD");
                        retResult(javascriptEvent.toString(), true);
                    }// catch
                }//run
            });
        }
    }




    /**
     * 用户登录
     *
     */
    private void loginDownload(final CallbackContext callbackContext, final JSONArray args) {
        returnNoResult(callbackContext);
        this.cordova.getThreadPool().submit(() -> {
            // args[0] is a JSON string with accountNumber and accountPassword; the device serial
            // is added.
            String param = ParseUtils.getInstance().safeJSONArray2String(args, 0);
            String userName = ParseUtils.getInstance().safeString2JSONObject(param, "accountNumber");
            String password = ParseUtils.getInstance().safeString2JSONObject(param, "accountPassword");
            String serialNo = DeviceCompat.getSerialNo(applicationContext.getContext());
            String data = applicationContext.getEcuDataManager().login(userName, password, serialNo);
            JavascriptEvent<Object> javascriptEvent = new JavascriptEvent<>();
            javascriptEvent.setCode("EVENT_USER_ADVANCED_LOGIN");
            javascriptEvent.setData(data);
            retResult(javascriptEvent.toString(), true);
        });
    }

    /**
     * 绑定序列号
     *
     */
    private void bindSerialNo(final CallbackContext callbackContext, final JSONArray args) throws JSONException {
        returnNoResult(callbackContext);
        // args[0] is the serial number to bind; no reply is sent.
        String serialNo = ParseUtils.getInstance().safeJSONArray2String(args, 0);
        applicationContext.getBoschVdiManager().bindSerialNo(serialNo);
    }

    /**
     * 退出APP
     */
    private void quitApp(final CallbackContext callbackContext, final JSONArray args) {
        // The app closes after 200 ms and no reply is sent.
        Message msg = mainThreadHandler.obtainMessage(MainThreadHandler.FINISH_APP);
        mainThreadHandler.sendMessageDelayed(msg, 200L);
    }

    /**
     * 无需返回数据
     *
     * @param callbackContext 回调上下文
     */
    private void returnNoResult(final CallbackContext callbackContext) {
        // A null callback is accepted, so internal callers may pass one. keepCallback false ends
        // the JS callback without calling success or error.
        if (null == callbackContext) {
            return;
        }
        final PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);
    }

    /**
     * Depth first: each child's text is checked before descending into it. It returns null when no
     * node has the text Vehicles.
     */
    private DiagnosticPackageMenuNode getVehiclesNode(DiagnosticPackageMenuNode node) {
        if (node == null) return null;

        if (node.getText().equals("Vehicles")) return node;

        if (node.getChildren() != null && !node.getChildren().isEmpty()) {
            for (DiagnosticPackageMenuNode temp : node.getChildren()) {
                if (temp.getText().equals("Vehicles")) return temp;
                else {
                    DiagnosticPackageMenuNode result = getVehiclesNode(temp);
                    if (result != null) return result;
                }
            }
        }
        return null;
    }

    /**
     * 修正诊断数据中的Function.pdf文件路径
     */
    private void fixFunctionPdfFileForVersionLowerThan_V4_0_3(DiagnosticPackageMenuNode node) {
        if (node == null) return;
        // The version code is read and the result is not used; the fix then runs for every node.
        AppUtils.getVersionCode(applicationContext.getContext());
        fixFunctionPdfFile(node);
    }

    /**
     * Type 0 nodes are folders walked recursively. Type 1 SchemaV1 packages without a PDF path get
     * the Function.pdf found under their install path for the reversed culture and product macro.
     */
    private void fixFunctionPdfFile(DiagnosticPackageMenuNode node) {
        if (node == null) return;
        if (node.getType() == 0) {
            // 递归处理子节点
            if (node.getChildren() == null || node.getChildren().isEmpty()) return;
            for (DiagnosticPackageMenuNode temp : node.getChildren()) {
                fixFunctionPdfFile(temp);
            }
        } else if (node.getType() == 1) {
            if (node.getPackageInfo() == null) return;
            if (!(node.getPackageInfo().getSchema().equals("SchemaV1"))) return;
            // 已有Function.pdf路径时不覆盖
            if (!TextUtils.isEmpty(node.getPackageInfo().getFuncPdfPath())) return;
            // 查找Function.pdf文件
            File file = DiagnosticPackageParserV1.findOutFunctionPdfFile(new File(node.getPackageInfo().getInstallPath()),
                    MiscUtils.reverseCulture(node.getPackageInfo().getSelectedCulture()), applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getProdMacro());
            if (file != null) {
                node.getPackageInfo().setFuncPdfPath(file.getAbsolutePath());
            }
        }
    }

    /**
     * 显示系统升级
     *
     */
    private void showSystemUpgrade(final CallbackContext callbackContext, final JSONArray args) {
        returnNoResult(callbackContext);
        AppConstant.showSystemUpgrade();
    }

    /**
     * 删除本地诊断数据包
     *
     */
    private void delEcuDataLocalBackups(final CallbackContext callbackContext, final JSONArray args) throws JSONException {
        String path = args.getJSONObject(0).getString("path");
        boolean result = applicationContext.getEcuDataManager().delEcuDataLocalBackups(path);
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result ? "1" : "0");
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);
    }

    /**
     * 激活账户
     */
    private void activateInformation(String param) {
        // data is a JSON string with isAccount and isEmail. Without a stored serial number, one is
        // made from a fixed prefix and the current milliseconds.
        String madeParam = DeviceCompat.getHwidParameter();
        String account = ParseUtils.getInstance().safeString2JSONObject(param, "isAccount");
        String email = ParseUtils.getInstance().safeString2JSONObject(param, "isEmail");

        String serialNo = Settings.System.getString(applicationContext.getContext().getContentResolver(), "draronex_serialno");
        if (TextUtils.isEmpty(serialNo)) serialNo = "draronex_" + System.currentTimeMillis();
        AccountActivateParameter  parameter = new AccountActivateParameter(madeParam, email, serialNo, account);

        String uri = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getCloudCheckUIUri();
        UICloudService service = new UICloudService(uri);
        StateResult result = service.activateAccount(parameter);
        // Success needs non-empty data, which doSomethingAfterAccountActivate writes to system
        // settings. Anything else gives 0.
        int activateResult = result != null && !TextUtils.isEmpty((CharSequence) result.data) && doSomethingAfterAccountActivate((String) result.data) ? 1 : 0;

        JavascriptEvent<Object> jsEvent = new JavascriptEvent<>();
        jsEvent.setData(activateResult);
        Log.i("PluginCore", "account activate result. " + jsEvent.getData());
        jsEvent.setCode("EVENT_ACTIVATECALL_BACK");
        jsEvent.setFrom("activateInformation");
        // EVENT_ACTIVATECALL_BACK carries 1 or 0 and goes to currentCallback.
        retResult(currentCallback, jsEvent.toString(), true);
        if (activateResult != 0) {
            // On success the device id is persisted and a login is forced before the wizard
            // process is handled.
            ApplicationSettings settings = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings();
            settings.getUserProfile().setDeviceID((String) result.data);
            settings.persist();
            applicationContext.getSessionManager().forceLogin();

            // 结束初始化向导进程并重启该包
            ActivityManager activityManager = (ActivityManager) myApplication.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcessList = activityManager.getRunningAppProcesses();
            int pid = -1;
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcessList) {
                if (appProcess.processName.equals("com.d.padinitwizard")) {
                    pid = appProcess.pid;
                    android.os.Process.killProcess(appProcess.pid);
                    break;
                }
            }
            android.os.Process.killProcess(pid);
            ((ActivityManager) myApplication.getSystemService(Context.ACTIVITY_SERVICE)).restartPackage("com.d.padinitwizard");
        }
    }

    /**
     * All flags are fixed except CNReportShowStream, which comes from AppConstant.
     */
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

    /**
     * The caller passes non-empty data. The loop repeats the write until reading it back is
     * non-empty; then activation time, the activated flag and sync time follow. It returns false
     * only without a context.
     */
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

    /**
     * Writes the log list to file.json and to preferences; a null list writes nothing.
     */
    private void saveTempData(List<DiagnosisLog> getDiagnosisLogs, String operatingRecordPath) {
        if (getDiagnosisLogs != null) {
            String jsonStr = JSON.toJSONString(getDiagnosisLogs);
            DiagnosticPackageFileManager.saveFile(jsonStr, operatingRecordPath + "/file.json");
            SharedPreferencesHelper.getInstance().put("OperatingRecord", jsonStr);
        }
    }

    /**
     * Preferences come first; when they are empty, the file is read. Deleted or null entries are
     * dropped, and nothing is sent when none remain.
     */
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

    /**
     * Clears the preferences copy. In the file, every entry not yet deleted is marked deleted and
     * removed if it was uploaded. For example [A uploaded, B not] is saved as [B with del true].
     */
    private void delOperatingRecord() {
        String operatingRecordPath = DiagnosticPackageFileManager.getOperatingRecordPath(ContextHolder.getContext());
        SharedPreferencesHelper.getInstance().put("OperatingRecord", "");
        String jsonStr = DiagnosticPackageFileManager.readLocalJson(operatingRecordPath + "/file.json");
        if (!StringUtil.isNullOrEmpty(jsonStr)) {
            ArrayList<DiagnosisLog> DiagnosisLogs = JSON.parseObject(jsonStr, new TypeReference<ArrayList<DiagnosisLog>>() {
            });
            if (DiagnosisLogs != null && DiagnosisLogs.size() > 0) {
                for (int i = 0; i < DiagnosisLogs.size(); i++) {
                    if (DiagnosisLogs.get(i) != null && !DiagnosisLogs.get(i).isDel()) {
                        DiagnosisLogs.get(i).setDel(true);
                        if (DiagnosisLogs.get(i).isUpload()) {
                            DiagnosisLogs.remove(DiagnosisLogs.get(i));
                            // Stays on the same index after removal, so the entry that moved into
                            // it is checked too.
                            i--;
                        }
                    }
                }
                DiagnosticPackageFileManager.saveFile(JSON.toJSONString(DiagnosisLogs), operatingRecordPath + "/file.json");
            }
        }
    }

    /**
     * An empty path sends an empty pictureList. Otherwise one entry uses the path as id, with
     * status true and no OSS path.
     */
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

    /**
     * EVENT_X_SETTINGS_FINISH carries null data.
     */
    public void finishXSettings() {
        myCordova.getThreadPool().submit(() -> {
            JavascriptEvent<Map<String, Object>> event = new JavascriptEvent<>();
            event.setCode("EVENT_X_SETTINGS_FINISH");
            event.setData(null);
            retResult(event.toString(), true);
        });
    }

    /**
     * timeStamp is the text of Timestamp.json, or -1 when that file is empty or missing. isNet is
     * the current network flag.
     */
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
        // Resends only after the WIFI-15 command has armed it.
        if (isUndataServerTime) {
            sendServerTime();
        }
    }

    /**
     * Text that is empty or not a number counts as 0, and anything above 0 keeps the device awake.
     * For example 3 keeps it awake and -1 does not.
     */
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

    /**
     * Releases the embedded UI package synchronously and installs it. It returns the newest UI
     * directory on success and an empty string otherwise.
     */
    private String installEmbededUI() {
        String newestUIPackageFilePath = applicationContext.getEmbededUIManager().releaseEmbededUISync();
        if (applicationContext.getUiPackageInstaller().install(newestUIPackageFilePath)) {
            return getLocalNewestUI();
        }
        return "";
    }

    /**
     * Any exception yields an empty string, which checkUIPackage treats as no local UI.
     */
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
        // args[0] is the app to open; no reply is sent.
        myCordova.getThreadPool().submit(() -> {
            AppUtils.openApp(ParseUtils.getInstance().safeJSONArray2String(args, 0), myCordova.getContext());
        });
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // The manager reports back through the listener methods this class implements, which
        // reopen the gate.
        advancePermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 析构函数。
     */
    @Override
    public void onDestroy() {
        // Only this instance's listener is removed. The static context keeps running, and the next
        // initialize restarts it.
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
        // Successful results: the gallery pick sends FEED_BACK_IMG_LIST. The camera, album and
        // barcode cases send MEDIA_RESULT or BARCODE_RESULT, with an empty value when reading the
        // result throws. Codes without a case fall through to super.
        if (resultCode == Activity.RESULT_OK) {
            // OPEN_GALLERY_PIC_CODE: image picked for feedback
            if (requestCode == OPEN_GALLERY_PIC_CODE) {
                String imgPath = "";
                if (intent.getData() != null) {
                    // Below API 19 the image path is taken by the pre-KitKat method.
                    imgPath = Build.VERSION.SDK_INT < 19 ? UriUtil.handleImageBeforeKitKat(intent, myCordova.getContext()) : UriUtil.handleImageOnKitKat(intent, myCordova.getContext());
                }
                setImagePickResult(imgPath);
                return;
            } else {
                switch (requestCode) {
                    // image capture
                    case REQUEST_CAMERA: {
                        try {
                            // Needs the camera manager that made the capture; if it is missing,
                            // the catch sends an empty path.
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
                    case REQUEST_ALBUM: {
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
                    case REQUEST_BARCODE_SCAN: {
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
                    case REQUEST_INSTALL_PACKAGES:
                        // Checked on success and on cancel alike; install(null, false) runs only
                        // once permission is granted.
                        if (android.os.Build.VERSION.SDK_INT >= 26) {
                            boolean b = myCordova.getActivity().getPackageManager().canRequestPackageInstalls();
                            if (b) {
                                applicationContext.getAppDownloadAndInstaller().install(null, false);
                            }
                        }
                        return;
                    // manage external storage permission
                    case REQUEST_EXTERNAL_CODE: {
                        return;
                    }
                    default:
                        break;
                }
            }
        } else {
            // A cancelled gallery pick sends an empty list. Cancelled camera, album and barcode
            // calls send nothing.
            if (requestCode == OPEN_GALLERY_PIC_CODE) {
                setImagePickResult("");
                return;
            }
            else if(requestCode == REQUEST_INSTALL_PACKAGES){
                if (android.os.Build.VERSION.SDK_INT >= 26) {
                    boolean b = myCordova.getActivity().getPackageManager().canRequestPackageInstalls();
                    if (b) {
                        applicationContext.getAppDownloadAndInstaller().install(null, false);
                    }
                }
                return;
            }
            else if (REQUEST_EXTERNAL_CODE == requestCode) {
                if (REQUEST_EXTERNAL_CODE == requestCode) {
                    // On Android 11 and later, no all-files access exits the process. With access
                    // granted, the local package manager starts and scans legacy packages.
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
        // The static context stays non-null after stop, so a later initialize takes the restart
        // branch.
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
                // args[0].reqDtc is the fault code array. Any failure sends {"ErrorCode":20001} as
                // data.
                JSONObject params = ParseUtils.getInstance().safeJSONArray2JSONObject(args);
                JSONArray arr = params.getJSONArray("reqDtc");
                String json = FaultCodeFinder.getInstance().query(applicationContext, arr);
                event.setData(json);
                Log.i("PluginCore","runlink: "+ event.toString());
            }catch (Exception e){
                e.printStackTrace();
                event.setData("{\"ErrorCode\":20001}");
            }
            // On the event channel: currentCallback is only what the last commonPost left there.
            retResult(event.toString(), true);
        });
    }
    //endregion

    /**
     * IG关证书请求。
     */
    private void requestLingPaoCertificate(final CallbackContext callbackContext, final JSONArray args) {
        // The caller's callback gets one final answer: 0 when a valid certificate exists or was
        // obtained, otherwise an error code.
        myCordova.getThreadPool().submit(() -> {
            String installedPackageRoot = DiagnosticPackageFileManager.getInstalledPackageRoot(ContextHolder.getContext());
            String certFile = installedPackageRoot + "/.Cert/TDS810Cert";

            // A cached certificate is decrypted and checked first, and a valid one answers 0
            // without any network call.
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
                // All three result levels must succeed and the innermost must exist; then it is
                // encrypted, written to the cache file, and 0 is sent.
                if (requestResult.isSuccess()
                        && requestResult.Result != null && requestResult.Result.isSuccess()
                        && requestResult.Result.Result != null && requestResult.Result.Result.isSuccess()
                        && requestResult.Result.Result.Result != null) {
                    FileUtils.writeFile(certFile, RemoteServiceProxy.desEncrypt(requestResult.Result.Result.Result.toString()), false, "UTF-8");
                    retResult(callbackContext, "0", false);
                    return;
                } else {
                    // The error code comes from the innermost level present, else 20001. For
                    // example a failed middle level with ErrorCode 5 and no inner result answers
                    // 5.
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
            // The whole certificate folder is deleted, then 0 is sent.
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
                // args[0] is the card password.
                parameter.CardPassword = ParseUtils.getInstance().safeJSONArray2String(args, 0);

                NetPadCloudAuthService service = new NetPadCloudAuthService(myApplication.getEnvironment().getSettings().getModelProfile().getCloudPadServiceUri());
                toReturn = service.activateSubscriptionService(parameter);

                if (toReturn != null) {
                    // ErrorCode 4, or success with IsOK, forces a new login.
                    if (toReturn.ErrorCode == 4
                            || (toReturn.isSuccess() && toReturn.Result != null && toReturn.Result.IsOK)) {
                        applicationContext.getSessionManager().forceLogin();
                    }

                    if (toReturn.isSuccess() && toReturn.Result != null && toReturn.Result.needRefreshClientConfig()) {
                        // When the server asks for it, the client config is synced, and the cache
                        // is then invalidated and rebuilt.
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
            // Offline or a null result gives ErrorCode 20001.
            toReturn.ErrorCode = 20001;
            retResult(callbackContext, JSON.toJSONString(toReturn), false);
        });
    }

    private void refreshSubscriptionService(final CallbackContext callbackContext, final JSONArray args) {
        //取消回调
        returnNoResult(callbackContext);

        // Forces a login so the session carries the current subscription; no reply is sent.
        myCordova.getThreadPool().submit(() -> {
            applicationContext.getSessionManager().forceLogin();
        });
    }
}
