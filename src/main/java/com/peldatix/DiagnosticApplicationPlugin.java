package com.peldatix;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.datastreamplay.DataStreamPlayer;
import com.draronex.appcore.localvin.VINUploader;
import com.draronex.appcore.recyclerview.activity.DataStreamActivityRpc;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.ActivateParameter;
import com.draronex.dcloud.models.EmailCheckParmeter;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.PhoneCheckCodeParameter;
import com.draronex.dcloud.models.ValidateContactWayParameter;
import com.draronex.diagnostic.download.standalone.DownloadTaskManager;
import com.draronex.diagnostic.fwcom.AdvancePermissionManager;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.media.CameraManager;
import com.draronex.diagnostic.fwcom.net.INetworkStateWatcherCallback;
import com.draronex.diagnostic.fwcom.wifi.WifiManager;
import com.draronex.diagnostic.fwcom.wifi.WifiScanner;
import com.draronex.settings.ApplicationProfile;
import com.draronex.settings.UIPackage;
import com.draronex.xsettings.ui.MainSettingActivity;

import io.netty.util.internal.StringUtil;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that exposes this class's own methods to JavaScript by name and doubles as the
 * permission requester and listener for its AdvancePermissionManager.
 */
public class DiagnosticApplicationPlugin extends CordovaPlugin implements AdvancePermissionManager.IAdvancePermissionManagerRequester, AdvancePermissionManager.IAdvancePermissionManagerListener, INetworkStateWatcherCallback {
    public static final int REQUEST_ALBUM = 1988;
    public static final int REQUEST_BARCODE_SCAN = 1989;
    public static final int REQUEST_CAMERA = 1987;
    public static final int REQUEST_EXTERNAL_CODE = 1991;
    public static final int REQUEST_INSTALL_PACKAGES = 1990;
    public static final String TAG = "PluginCore";
    public static ApplicationContext applicationContext = null;
    private static final int OPEN_GALLERY_PIC_CODE = 2987;
    private DiagnosticApplication myApplication;
    private AdvancePermissionManager advancePermissionManager;
    private boolean isUndataServerTime;
    private AtomicBoolean isPermissionRequesting;
    public CordovaInterface myCordova;
    private final Map<String, Method> executeMap = new HashMap<>();
    WifiManager wifiManager;
    private WifiScanner scanner;
    private MainThreadHandler mainThreadHandler;
    private CallbackContext eventCallbackContext;//事件回调
    private DataStreamPlayer dataStreamPlayer;
    private DownloadTaskManager downloadTaskManager;//下载任务管理器
    private VINUploader vinUploader;
    private IApplicationContextCallbackImpl iApplicationContextCallback;
    private CallbackContext currentCallback = null;
    private boolean isShowPrivacyPolicy;
    private CameraManager cameraManager;
    private PrintAdapter printAdapter;

    public CallbackContext getEventCallbackContext() {
        return this.eventCallbackContext;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.e(TAG, ">>>>>>>>>>>>initialize");
        this.myCordova = cordova;
        // The host activity must be a MainActivity; the plugin registers itself there so the
        // activity can reach it.
        MainActivity mainActivity = (MainActivity) cordova.getActivity();
        mainActivity.setApplicationPlugin(this);

        mainThreadHandler = mainActivity.getMainThreadHandler_2();

        this.myApplication = (DiagnosticApplication) cordova.getActivity().getApplication();
        Boolean supportShowPrivacyPolicy = this.myApplication.getEnvironment().getSettings().getModelProfile().getSupportShowPrivacyPolicy();
        // When the privacy policy must be shown, the request waits for agreesPrivacy and the flag
        // starts false so execute is not held back; otherwise the request starts now and the flag
        // starts true.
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

        // The context is static and outlives this plugin instance; the first instance creates it
        // in boot mode 1, and later instances reuse it in boot mode 2 with a fresh listener.
        if (applicationContext == null) {
            applicationContext = new ApplicationContext(this.myApplication.getEnvironmentBuilder());
            this.iApplicationContextCallback = new IApplicationContextCallbackImpl(this, applicationContext, this.currentCallback, this.myCordova);
            this.iApplicationContextCallback.setBootMode(1);
            applicationContext.addApplicationContextListener(iApplicationContextCallback);
            applicationContext.start();
            applicationContext.getLocalPackageCache().addEventListener(iApplicationContextCallback);
            // Automatic download and install of new packages is switched off only when the context
            // is first created.
            applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().setAutoDownloadAndInstallAvailableNewPackages(false);
        } else {
            this.iApplicationContextCallback = new IApplicationContextCallbackImpl(this, applicationContext, this.currentCallback, this.myCordova);
            applicationContext.addApplicationContextListener(iApplicationContextCallback);
            iApplicationContextCallback.setBootMode(2);
            applicationContext.getLocalPackageCache().addEventListener(iApplicationContextCallback);
            applicationContext.start();
        }
        SystemWebViewEngine ENGINE = (SystemWebViewEngine) this.webView.getEngine();
        // Requires the system WebView engine, since both casts fail for any other engine.
        this.printAdapter = new PrintAdapter((SystemWebView) ENGINE.getView(), this.iApplicationContextCallback);
        this.mainThreadHandler.setPrintAdapter(this.printAdapter);

        Log.e(TAG, ">>>>>>>>>>>>initialize finish");
    }

    /**
     * args[0] must be an object with "type" and "data". Only the four types listed below reply on
     * the caller's callback; every other type gets an immediate NO_RESULT, and its answer goes out
     * through the event callback set by initJavascriptContext.
     */
    private void commonPost(final CallbackContext callbackContext, final JSONArray args) throws JSONException {
        JSONObject jsonObject = ParseUtils.getInstance().safeJSONArray2JSONObject(args, 0);
        final String type = ParseUtils.getInstance().safeJSONObject2String(jsonObject, "type");
        final String data = ParseUtils.getInstance().safeJSONObject2String(jsonObject, "data");

        final String[] strings = {"openGuide", "checkApp", "clearActive", "getHost"};
        currentCallback = eventCallbackContext;
        if (!Arrays.asList(strings).contains(type)) {
            returnNoResult(callbackContext);
        } else {
            currentCallback = callbackContext;
        }
        Log.i(TAG, "execute action:>>>>>> commonPost()." + type);
        // The pool task reads currentCallback when it runs, so the callback it uses is the one set
        // by the most recent commonPost call.
        this.myCordova.getThreadPool().submit(() -> {
            final JavascriptEvent<Object> event = new JavascriptEvent<>();
            if (type.equals("openGuide")) {
                openGuide(currentCallback);
            } else if (type.equals("checkApp")) {
                AppUpdateHelper.checkApp(currentCallback, myCordova.getActivity());
            } else if (type.equals("clearActive")) {
                clearActive(currentCallback);
            } else if (type.equals("getHost")) {
                getHost(currentCallback);
            } else if (type.equals("SendPhoneCheckCode")) {//获取手机验证码
                SendPhoneCheckCode(type, data, event);
            } else if (type.equals("SendEmailCheckCode")) {//获取邮箱验证码
                SendEmailCheckCode(type, data, event);
            } else if (type.equals("ValidateContactWay")) {//验证码验证
                ValidateContactWay(type, data, event);
            } else if (type.equals("activateAccount")) {//激活账号
                // data is parsed as an ActivateParameter JSON object.
                ActivateParameter activateParameter = JSON.parseObject(data, ActivateParameter.class);
                activateAccount(activateParameter);
            } else if (type.equals("getLocation")) {//获取经纬度
                getLocation();
            } else if (type.equals("getSessionInfo")) {//获取会话信息
                getSessionInfo();
            } else if (type.equals("startBatteryMonitor")) {//开始电池监控
                startBatteryMonitor();
            } else if (type.equals("downloadingVolume")) {//未来系统休眠
                futureSystemDormancy(data);
            } else if (type.equals("isNetworkAvailable")) {//返回服务器时间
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
                        // data must be a decimal integer string; anything else is logged and
                        // ignored.
                        player.readSomeFrame(Integer.parseInt(data));
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            } else if (type.equals("isSupportedFunctionOrNot")) {//是否支持该功能
                isSupportedFunctionOrNot();
            }
        });
    }

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Calls wait here while a permission request is pending;
        // onRequestPermissionsResultCompleted clears the flag.
        while (this.isPermissionRequesting.get() != false) {
        }
        // Without the privacy-policy flow, a missing write permission ends the process; with that
        // flow this check is skipped.
        if (!this.isShowPrivacyPolicy && !this.advancePermissionManager.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(this.myCordova.getActivity(), "no WRITE permission", Toast.LENGTH_SHORT).show();
            this.myCordova.getActivity().finish();
            System.exit(0);
            return false;
        }

        if (!TextUtils.isEmpty(action)) {
            Log.i(TAG, "execute action:>>>>>> " + action);
            try {
                Method method = null;
                // Found methods are cached by action name, so each name goes through reflection
                // only once.
                if (executeMap.containsKey(action)) {
                    method = executeMap.get(action);
                } else {
                    // An action must name a method declared in this class itself with exactly the
                    // parameters (CallbackContext, JSONArray); inherited methods are not found,
                    // and setAccessible lets private ones be called.
                    method = this.getClass().getDeclaredMethod(action, CallbackContext.class, JSONArray.class);
                    method.setAccessible(true);
                    executeMap.put(action, method);
                }
                if (method != null) {
                    // A failure inside the called method arrives wrapped in an
                    // InvocationTargetException and is only printed below; the JavaScript callback
                    // then gets no reply.
                    method.invoke(this, callbackContext, args);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // True is returned even for unknown actions, so Cordova never reports an invalid
            // action for this plugin.
            return true;

        }
        return true;
    }

    @Override
    public void onRequestPermissionsResultCompleted(int requestCode, String[] permissions, int[] grantResults) {
        // Cleared before the results are checked, so waiting calls resume whether or not
        // permissions were granted.
        this.isPermissionRequesting.set(false);
        boolean isExit = false;
        for (int grantResult : grantResults) {
            // -1 is PackageManager.PERMISSION_DENIED; one denied permission is enough to post
            // message 3 after 500 ms.
            if (grantResult == -1) {
                isExit = true;
            }
        }

        if (isExit) {
            Message message = mainThreadHandler.obtainMessage(3);
            mainThreadHandler.sendMessageDelayed(message, 500);
        }
    }

    @Override
    public void doRequestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Routed through Cordova so the results come back to this plugin's permission callback.
        this.myCordova.requestPermissions(this, requestCode, permissions);
    }

    private void getDiagnosePackageInfo(String data) {
        if (!StringUtil.isNullOrEmpty(data)) {
            com.alibaba.fastjson.JSONObject packageInfo = JSON.parseObject(data);
            // data is a JSON object with "name" and "version"; null or empty data keeps the
            // previous values.
            iApplicationContextCallback.setDiagnosePackageName(packageInfo.getString("name"));
            iApplicationContextCallback.setDiagnosePackageVersion(packageInfo.getString("version"));
        }
    }

    private void startBatteryMonitor() {
        MainThreadHandler handler = this.mainThreadHandler;
        if (handler != null) {
            handler.sendEmptyMessage(8);
        }
    }

    private void SendPhoneCheckCode(String type, String data, JavascriptEvent<Object> event) {
        String cloudPadServiceUri = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getCloudPadServiceUri();
        NetPadCloudAuthService netPadCloudAuthService = new NetPadCloudAuthService(cloudPadServiceUri);
        PhoneCheckCodeParameter requestBin = new PhoneCheckCodeParameter();
        // The current session must exist and hold a LoginServiceResult; otherwise the call fails
        // on the pool thread and no reply is sent.
        LoginServiceResult currentSession1 = (LoginServiceResult) applicationContext.getSessionManager().getCurrentSession().Result;
        requestBin.SessionID = currentSession1.SessionID;
        requestBin.CultureInfo = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture();
        requestBin.Phone = data;
        OperatingResult operatingResult = netPadCloudAuthService.SendPhoneCheckCode(requestBin);
        // Only the Result field is sent for a phone code, while the email and validation calls
        // send the whole OperatingResult.
        event.setData(operatingResult.Result);
        event.setCode("COMMON_POST");
        event.setFrom(type);
        retResult(currentCallback, event.toString(), true);
    }

    private void SendEmailCheckCode(String type, String data, JavascriptEvent<Object> event) {
        String cloudPadServiceUri = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getCloudPadServiceUri();
        NetPadCloudAuthService netPadCloudAuthService = new NetPadCloudAuthService(cloudPadServiceUri);
        EmailCheckParmeter requestBin = new EmailCheckParmeter();
        LoginServiceResult currentSession1 = (LoginServiceResult) applicationContext.getSessionManager().getCurrentSession().Result;
        requestBin.SessionID = currentSession1.SessionID;
        requestBin.CultureInfo = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture();
        requestBin.Email = data;
        OperatingResult sendEmailResult = netPadCloudAuthService.SendEmailCheckCode(requestBin);
        event.setData(sendEmailResult);
        event.setCode("COMMON_POST");
        event.setFrom(type);
        retResult(currentCallback, event.toString(), true);
    }

    private void ValidateContactWay(String type, String data, JavascriptEvent<Object> event) {
        String cloudPadServiceUri = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getCloudPadServiceUri();
        NetPadCloudAuthService netPadCloudAuthService = new NetPadCloudAuthService(cloudPadServiceUri);
        ValidateContactWayParameter requestBin = new ValidateContactWayParameter();
        LoginServiceResult currentSession1 = (LoginServiceResult) applicationContext.getSessionManager().getCurrentSession().Result;
        requestBin.SessionID = currentSession1.SessionID;
        requestBin.CultureInfo = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture();
        // data is a JSON string holding "Email" and "Phone" keys.
        requestBin.Email = ParseUtils.getInstance().safeString2JSONObject(data, "Email");
        requestBin.Phone = ParseUtils.getInstance().safeString2JSONObject(data, "Phone");
        requestBin.ClientID = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getDeviceID();
        OperatingResult validateResult = netPadCloudAuthService.ValidateContactWay(requestBin);
        // ErrorCode 0 counts as success, and only then is a new login forced, before the reply is
        // sent.
        if (validateResult.ErrorCode == 0) {
            applicationContext.getSessionManager().forceLogin();
        }
        event.setData(validateResult);
        event.setCode("COMMON_POST");
        event.setFrom(type);
        retResult(currentCallback, event.toString(), true);
    }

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
        // The reply is sent before exiting so the JavaScript callback is released.
        returnNoResult(callbackContext);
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
        // A new flag object is set to true before the request starts; execute reads the field on
        // each pass, so it sees the new object.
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
        // A one-shot reply: OK when the network is available, ERROR otherwise.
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
        returnNoResult(callbackContext);
        Objects.requireNonNull(args);
        // Empty args change nothing. A missing or null key counts as false, so leaving out
        // "isStartMonitoring" does not start monitoring.
        if (args.length() <= 0) {
            return;
        }
        try {
            JSONObject jsonObject = args.getJSONObject(0);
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

    private void initJavascriptContext(CallbackContext callbackContext, JSONArray args) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        // Keeping the callback alive lets this one context carry every later event; it is stored
        // for the plugin, the context callback and DiagnosticApplication.
        pluginResult.setKeepCallback(true);
        eventCallbackContext = callbackContext;
        callbackContext.sendPluginResult(pluginResult);
        IApplicationContextCallbackImpl callback = this.iApplicationContextCallback;
        if (callback != null) {
            callback.setEventCallbackContext(callbackContext);
        }
        DiagnosticApplication.callbackContext = callbackContext;
    }

    /**
     * 检查本地UI包，必要时安装内置UI，返回UI版本（可能为空）
     *
     * @param callbackContext
     * @param args
     */
    private void checkUIPackage(CallbackContext callbackContext, JSONArray args) {
        this.myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                // No local UI: install the embedded one and return its version. Local UI while
                // online: return an empty string. Local UI while offline: install the embedded UI
                // when settings has no UI package or version name, or when the embedded version
                // compares higher.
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
                        if (settingsUIPkg == null || TextUtils.isEmpty(settingsUIPkg.getVersionName()) || MiscUtils.numericVersionCompare(applicationContext.getEmbededUIManager().getUIVserion(), settingsUIPkg.getVersionName()) > 0) {
                            uiVersion = installEmbededUI();
                        }
                    }
                }

                // A null version is sent as an empty string, so JavaScript always receives a
                // string.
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
        returnNoResult(callbackContext);
        // The current profile is read on the pool thread and handed to the settings screen as
        // extras; the result comes back to the activity under request code 9568.
        this.myCordova.getThreadPool().submit(() -> {
            Intent intent = new Intent(this.myCordova.getActivity(), MainSettingActivity.class);
            ApplicationProfile applicationProfile = this.myApplication.getEnvironment().getSettings().getApplicationProfile(false);
            intent.putExtra("Cultures", JSON.toJSONString(applicationProfile.getModelProfile().getCultures()));
            intent.putExtra("UnitList", JSON.toJSONString(applicationProfile.getModelProfile().getUnitList()));
            intent.putExtra("Culture", applicationProfile.getUserProfile().getCulture());
            intent.putExtra("Unit", applicationProfile.getUserProfile().getUnit());
            // "UiVerName" is only present when a UI package is configured.
            if (applicationProfile.getUiPackage() != null) {
                intent.putExtra("UiVerName", applicationProfile.getUiPackage().getVersionName());
            }
            myCordova.getActivity().startActivityForResult(intent, 9568);
        });
    }

}
