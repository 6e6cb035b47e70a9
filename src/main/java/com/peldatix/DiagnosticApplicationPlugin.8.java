package com.peldatix;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.ecudata.DownloadOSSFileParameter;
import com.draronex.appcore.recyclerview.csv.CSVDataTraceActivity;
import com.draronex.appcore.recyclerview.csv.CsvFileUtil;
import com.draronex.dcloud.UICloudService;
import com.draronex.dcloud.models.AccountActivateParameter;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.UploadFileParmeter;
import com.draronex.dcloud.models.UserScoreParameter;
import com.draronex.diagnostic.download.standalone.DownloadTaskManager;
import com.draronex.diagnostic.dpack.v1.DiagnosticPackageParserV1;
import com.draronex.diagnostic.fwcom.AdvancePermissionManager;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.log.LogCollectionUtils;
import com.draronex.diagnostic.fwcom.net.INetworkStateWatcherCallback;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode;
import com.draronex.settings.AppConstant;
import com.draronex.settings.ApplicationSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiagnosticApplicationPlugin extends CordovaPlugin
        implements AdvancePermissionManager.IAdvancePermissionManagerRequester,
        AdvancePermissionManager.IAdvancePermissionManagerListener, INetworkStateWatcherCallback {
    public CordovaInterface myCordova;
    public static ApplicationContext applicationContext;
    private DiagnosticApplication myApplication;
    private IApplicationContextCallbackImpl iApplicationContextCallback;
    private DownloadTaskManager downloadTaskManager;
    private MainThreadHandler mainThreadHandler;
    private CallbackContext currentCallback = null;

    /**
     * 为诊断数据文件评分
     *
     */
    private void scoreEcuDataFile(final CallbackContext callbackContext, final JSONArray args) throws JSONException {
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
            String jsonString = ParseUtils.getInstance().safeJSONArray2String(args, 0);
            String appId = ParseUtils.getInstance().safeString2JSONObject(jsonString, "appId");
            String valueId = ParseUtils.getInstance().safeString2JSONObject(jsonString, "valueId");
            String data = applicationContext.getBpicManager().appendBPICUrl(appId, valueId);
            JavascriptEvent<Object> javascriptEvent = new JavascriptEvent<>();
            javascriptEvent.setCode("EVENT_BPIC_FINISH");
            javascriptEvent.setData(data);
            retResult(currentCallback, javascriptEvent.toString(), true);
        });
    }

    /**
     * 获取CSV文件列表
     *
     */
    private void getCSVDataList(final CallbackContext callbackContext, final JSONArray args) {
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
        String serialNo = ParseUtils.getInstance().safeJSONArray2String(args, 0);
        applicationContext.getBoschVdiManager().bindSerialNo(serialNo);
    }

    /**
     * 退出APP
     */
    private void quitApp(final CallbackContext callbackContext, final JSONArray args) {
        Message msg = mainThreadHandler.obtainMessage(3);
        mainThreadHandler.sendMessageDelayed(msg, 200L);
    }

    /**
     * 无需返回数据
     *
     * @param callbackContext 回调上下文
     */
    private void returnNoResult(final CallbackContext callbackContext) {
        if (null == callbackContext) {
            return;
        }
        final PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);
    }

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
        AppUtils.getVersionCode(applicationContext.getContext());
        fixFunctionPdfFile(node);
    }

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
        String madeParam = DeviceCompat.getHwidParameter();
        String account = ParseUtils.getInstance().safeString2JSONObject(param, "isAccount");
        String email = ParseUtils.getInstance().safeString2JSONObject(param, "isEmail");

        String serialNo = Settings.System.getString(applicationContext.getContext().getContentResolver(), "draronex_serialno");
        if (TextUtils.isEmpty(serialNo)) serialNo = "draronex_" + System.currentTimeMillis();
        AccountActivateParameter  parameter = new AccountActivateParameter(madeParam, email, serialNo, account);

        String uri = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getCloudCheckUIUri();
        UICloudService service = new UICloudService(uri);
        StateResult result = service.activateAccount(parameter);
        int activateResult = result != null && !TextUtils.isEmpty((CharSequence) result.data) && doSomethingAfterAccountActivate((String) result.data) ? 1 : 0;

        JavascriptEvent<Object> jsEvent = new JavascriptEvent<>();
        jsEvent.setData(activateResult);
        Log.i("PluginCore", "account activate result. " + jsEvent.getData());
        jsEvent.setCode("EVENT_ACTIVATECALL_BACK");
        jsEvent.setFrom("activateInformation");
        retResult(currentCallback, jsEvent.toString(), true);
        if (activateResult != 0) {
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

}
