package com.peldatix;
import android.content.Intent;
import android.os.Build;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.common.GeoPosition;
import com.draronex.appcore.share.ShareUtils;
import com.draronex.appcore.vci.VCIFirmwareUpgradeManager;
import com.draronex.appcore.vci.VCIInformation;
import com.draronex.dcloud.MiscService;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.RemoteServiceProxy;
import com.draronex.dcloud.models.ActivateParameter;
import com.draronex.dcloud.models.ActivateServiceResult;
import com.draronex.dcloud.models.AdasActivateParameter;
import com.draronex.dcloud.models.AdasActivateServiceResult;
import com.draronex.dcloud.models.AreaAllowInfoServiceResult;
import com.draronex.dcloud.models.ExpertLoginTypeParameter;
import com.draronex.dcloud.models.ExpertLoginTypeServiceResult;
import com.draronex.dcloud.models.ListFileParameter;
import com.draronex.dcloud.models.ListQCFileParameter;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.StateResult;
import com.draronex.diagnostic.fwcom.AdvancePermissionManager;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.net.INetworkStateWatcherCallback;
import com.draronex.settings.AdasProfile;
import com.draronex.settings.ApplicationSettings;
import com.draronex.settings.UserProfile;

import java.io.File;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiagnosticApplicationPlugin extends CordovaPlugin implements AdvancePermissionManager.IAdvancePermissionManagerRequester, AdvancePermissionManager.IAdvancePermissionManagerListener, INetworkStateWatcherCallback {
    public static ApplicationContext applicationContext = null;
    private IApplicationContextCallbackImpl iApplicationContextCallback = null;

    public CordovaInterface myCordova;
    private MainThreadHandler mainThreadHandler;
    private boolean isUndataServerTime = false;

    private void restAPI(final CallbackContext callbackContext, final JSONArray args) throws JSONException {
        returnNoResult(callbackContext);

        final String url = ParseUtils.getInstance().safeJSONArray2String(args, 0);
        String data = ParseUtils.getInstance().safeJSONArray2String(args, 1);
        String host = ParseUtils.getInstance().safeJSONArray2String(args, 2);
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
                    restApiResult.data = RemoteServiceProxy.postWebService(url, null, 0, 0);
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
            Message msg = mainThreadHandler.obtainMessage(3);
            mainThreadHandler.sendMessageDelayed(msg, 500);
        }
    }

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
                        iApplicationContextCallback.startActivityForResult(intent, 1990);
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

    private void getHost(CallbackContext callbackContext) {
        String userCulture = applicationContext.getEnvironmentBuilder().getEnvironment()
                .getSettings().getUserProfile().getCulture();
        String url = "http://203.0.113.10:55231/";
        if (!TextUtils.isEmpty(userCulture)) {
            if (userCulture.toLowerCase().contains("cn")) {
            }
        }
        retResult(callbackContext, url, false);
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
        if (!applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable()) {
            errorCode = 20001;
        }
        JavascriptEvent.ActivateResult activate = new JavascriptEvent.ActivateResult();
        activate.errorCode = errorCode;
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

    private void enterUpgradeListView(CallbackContext callbackContext, JSONArray args) {
        applicationContext.getLegacyVCIDetector().pause();
        applicationContext.getDiagnosticPackageUpdaterManager().careUpgradeState();
    }

    private void exitUpgradeListView(CallbackContext callbackContext, JSONArray args) {
        applicationContext.getLegacyVCIDetector().resume();
        applicationContext.getDiagnosticPackageUpdaterManager().donotCareUpgradeState();
    }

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
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {
            JavascriptEvent<Double> evtData = new JavascriptEvent<>();
            evtData.setCode("VEHICLE_VOLTAGE");
            double voltage = applicationContext.getDiagnosticPackageRunner().getVoltage();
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
            if (TextUtils.equals(AppUtils.getPackageName(ContextHolder.getContext()), "com.ralmezo.QC01")) {
                ListQCFileParameter listQCFileParameter = new ListQCFileParameter();
                listQCFileParameter.SerialNo = DeviceCompat.getSerialNo(ContextHolder.getContext());
                listQCFileParameter.PageSize = 1000;
                listQCFileParameter.PageIndex = 1;
                listQCFileParameter.FileName = "";
                listQCFileParameter.SessionID = applicationContext.getSessionManager().getCurrentSession().Result.SessionID;
                boolean result = applicationContext.getEcuDataManager().listFile(listQCFileParameter);
                Log.d("==========", "what are you fucking doing???" + result);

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

}
