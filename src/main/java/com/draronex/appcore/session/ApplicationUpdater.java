/*
 * Checks a cloud service for a newer app version and refreshes related cloud data on a background
 * thread, once a login session is known. checkNewVersion and checkNewConfig take a session, set
 * busy, start the machine and post a message to WorkHandler. A version message first fetches the
 * version result and passes it to every registered listener, then falls through to the config
 * steps: fetch the product manual URL, download the decoupling profile and report version info.
 * After that the worker clears busy and stops the machine. loginCompleted can replace or clear the
 * shared session at any time.
 */
package com.draronex.appcore.session;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.NetPadCloudUpgradeService;
import com.draronex.dcloud.models.CheckAppVersionServiceParameter;
import com.draronex.dcloud.models.CheckAppVersionServiceResult;
import com.draronex.dcloud.models.DiagnosticDecouplingParameter;
import com.draronex.dcloud.models.GetLatestProductPdfParameter;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.ProductManualResult;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.MachineBase;
import com.draronex.diagnostic.fwcom.SharedPreferencesHelper;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.settings.ApplicationEnvironment;
import com.draronex.settings.ApplicationEnvironmentBuilder;
import com.draronex.settings.ProductDecouplingProfileStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Session login results arrive through loginCompleted. The worker thread and handler exist only
 * between onStart and onStop.
 */
public class ApplicationUpdater extends MachineBase implements SessionManager.ISessionManagerCallback {
    private static final String TAG = "AppUpdater";
    /**
     * The version message also runs every config step, because its case in WorkHandler falls
     * through into the config case.
     */
    private static final int MESSAGE_CHECK_NEW_VERSION = 0;             // 检查程序版本
    private static final int MESSAGE_CHECK_NEW_CONFIG = 1;              // 检查网络配置文件

    private ApplicationEnvironment environment;
    private ApplicationEnvironmentBuilder environmentBuilder;
    /**
     * Null means no session. Callers write it under the instance lock, loginCompleted writes it
     * without the lock, and the worker reads it, so readers copy it into a local first.
     */
    private LoginServiceResult remoteSession;
    private HandlerThread workThread;
    private Handler workHandler;
    /**
     * True from the moment a check is accepted until the worker finishes or onStop resets it.
     * While it is true, new checks are refused.
     */
    private AtomicBoolean busy;
    /**
     * Guarded by synchronizing on the list itself, in add, remove and triggerCallbacks.
     */
    private List<IApplicationUpdaterCallback> callbacks;

    /**
     * 升级回调
     */
    public List<IApplicationUpdaterCallback> getCallbacks() {
        return callbacks;
    }

    /**
     * Constructor
     */
    public ApplicationUpdater(ApplicationEnvironmentBuilder environmentBuilder) {
        this.environmentBuilder = environmentBuilder;
        this.environment = this.environmentBuilder.getEnvironment();

        this.remoteSession = null;
        this.busy = new AtomicBoolean(false);
        this.callbacks = new ArrayList<IApplicationUpdaterCallback>();
    }

    ///////////////////////////////////////////////////////
    // 版本信息上报
    public void reportAppVersionInfo() {

        // Returns quietly without network. Nothing is recorded, so a later call tries again.
        if(!environment.isNetworkAvailable()){
            return ;
        }

        Map map = DeviceCompat.getVersionReportParameters();
        if(map == null){
            return;
        }

        //组装参数
        map.put("sno", DeviceCompat.getSerialNo(ContextHolder.getContext()));
        map.put("appVersion", environment.getAppVersion());
        map.put("uiVersion", environment.getUiVersionName());
        map.put("osVersion", DeviceCompat.getProductVersion());
        // For example, product "abc" and display id "X1" give "abc_X1". An empty product gives
        // just "X1".
        String osCode = DeviceCompat.getBuildProduct();
        if (TextUtils.isEmpty(osCode)) {
            osCode = DeviceCompat.getBuildDisplayId();
        } else {
            osCode = osCode + "_" + DeviceCompat.getBuildDisplayId();
        }
        map.put("osCode", osCode);
        map.put("productType",  DeviceCompat.getModel(ContextHolder.getContext()));

        //防重复上报
        String requestJson = JSON.toJSONString(map);
        // The hash covers the whole JSON request, so a change in any field gives a new hash and a
        // new report. An unchanged request matching the last saved hash is skipped.
        String md5 = FileUtils.getMD5FromString(requestJson);
        if(md5.equals(DeviceCompat.getLastVersionReportRequestParams())){
            //已经上报
            return ;
        }

        String param = NetPadCloudUpgradeService.getRequestParameterString(requestJson);
        OperatingResult result = getAuthService()
                .reportVersionInfo(param);

        // The hash is saved only when ErrorCode is 0. A failed or null result leaves the old hash,
        // so the same data is sent again next time.
        if (result == null || result.ErrorCode != 0) {
        } else {
            DeviceCompat.saveLastVersionReportRequestParams(md5);
        }
    }

    ///////////////////////////////////////////////////////
    // 检测服务器的配置文件下载
    public void getDiagnosticDecouplingConfig() {
        if (!environment.isNetworkAvailable()) {
            return;
        }

        DiagnosticDecouplingParameter parameter = new DiagnosticDecouplingParameter();
        parameter.sno = DeviceCompat.getSerialNo(ContextHolder.getContext());

        DeviceCompat.getDeviceType(ContextHolder.getContext());
        // Wild devices identify themselves with the application model. All other types use the
        // device model.
        if (DeviceCompat.getDeviceType(ContextHolder.getContext()) == DeviceCompat.DeviceType.Wild) {
            parameter.productModelCode = DeviceCompat.getApplicationModel(ContextHolder.getContext());
        } else {
            parameter.productModelCode = DeviceCompat.getModel(ContextHolder.getContext());
        }
        OperatingResult result = getUpgradeService()
                .getDiagnosticDecouplingConfig(parameter);

        if (result == null || result.ErrorCode != 0) {
        } else {
            // Result is cast to a raw List. The profile is saved only on a successful result, and
            // a failure skips saving.
            ProductDecouplingProfileStorage.saveDiagnosticDecouplingProfile((List) result.Result);
        }
    }

    /**
     * 产品说明书
     */
    public String getRemoteProductManual() {
        // A null support flag counts as false. The method then returns null without any network
        // call.
        if (environment.getSettings().getModelProfile().getSupportPDFFile() != null
                && environment.getSettings().getModelProfile().getSupportPDFFile()) {
            Context context = this.environmentBuilder.getContext();
            String culture = environment.getSettings().getUserProfile().getCulture();

            GetLatestProductPdfParameter parameter = new GetLatestProductPdfParameter();

            // 实车SNO获取
            parameter.ProductSN = DeviceCompat.getSerialNo(context);
            // For example, model "Ab 12" becomes code "AB12_UM".
            parameter.Code = DeviceCompat.getModel(context).toUpperCase().replaceAll(" ","") + "_UM";
            parameter.Timestamp = System.currentTimeMillis();
            parameter.LanguageCode = culture;
            // This needs remoteSession to be set. It runs on the worker, which only receives
            // messages after checkNewVersion or checkNewConfig has found a session. The session
            // may have been dropped since, and then no manual is fetched.
            LoginServiceResult session = remoteSession;
            if (session == null) {
                return null;
            }
            parameter.Ticket = session.SessionID;

            OperatingResult<ProductManualResult> result = getUpgradeService()
                    .getLatestProductPdf(parameter);

            // Culture "en" stores the URL under "LXH_VIR_PDF_FILE_EN". The key without a suffix
            // always holds the most recently fetched URL, whatever the language.
            if (result != null && result.Result != null) {

                SharedPreferencesHelper preferencesHelper = SharedPreferencesHelper.getInstance().setFileName("DRARONEX");
                preferencesHelper.put("LXH_VIR_PDF_FILE_" + parameter.LanguageCode.toUpperCase(), result.Result.downloadUrl);
                preferencesHelper.put("LXH_VIR_PDF_FILE",  result.Result.downloadUrl);

                return result.Result.downloadUrl;
            }
        }

        return null;
    }

    /**
     * A new client is built on each call from the current model profile, so a changed service URI
     * applies on the next request.
     */
    public NetPadCloudAuthService getAuthService() {
        return new NetPadCloudAuthService(environment
                .getSettings()
                .getModelProfile()
                .getCloudPadServiceUri());
    }

    /**
     * A new client is built on each call from the current upgrade URI in the model profile.
     */
    public NetPadCloudUpgradeService getUpgradeService() {
        return new NetPadCloudUpgradeService(environment
                .getSettings()
                .getModelProfile()
                .getCloudUpgradeServiceUri());
    }

    public void addAppUpdaterListener(IApplicationUpdaterCallback callback) {
        synchronized (this.callbacks) {
            // Null and duplicate listeners are ignored.
            if (callback != null && !this.callbacks.contains(callback)) {
                this.callbacks.add(callback);
            }
        }
    }

    public void removeAppUpdaterListener(IApplicationUpdaterCallback callback) {
        synchronized (this.callbacks) {
            if (callback != null && this.callbacks.contains(callback)) {
                this.callbacks.remove(callback);
            }
        }
    }

    /**
     * A null result tells listeners the check was refused or failed. Listeners run on a copy made
     * under the lock, so they can add or remove listeners without touching the list being
     * iterated. An exception from one listener is swallowed so the rest still run.
     */
    private void triggerCallbacks(OperatingResult<CheckAppVersionServiceResult> result, boolean autoChecking) {
        List<IApplicationUpdaterCallback> items;
        synchronized (this.callbacks) {
            items = new ArrayList<IApplicationUpdaterCallback>(this.callbacks);
        }
        for (IApplicationUpdaterCallback item : items) {
            try {
                item.checkApplicationCompleted(result, autoChecking);
            } catch (Exception e) {
                //IGNORED.
            }
        }
    }

    @Override
    protected void onStart() {
        // Each start creates a fresh thread, since onStop quits the previous one.
        this.workThread = new HandlerThread("AppUpdater$1");

        this.workThread.start();
        this.workHandler = new WorkHandler(this.workThread.getLooper(), this);
    }

    @Override
    protected void onStop() {
        this.workThread.quit();
        // Clearing busy here lets a stopped updater accept new checks even if a queued message
        // never ran.
        this.busy.set(false);
    }

    /**
     * 检测版本
     *
     * @param delay 是否延迟检测，10s后检测
     */
    public synchronized void checkNewVersion(boolean delay) {
        // Without a session from loginCompleted, the current user from the environment is used as
        // the session.
        if (this.remoteSession == null) {
            this.remoteSession = this.environment.getUser();
        }

        // The refusal is reported straight away on the caller's thread. The delay flag is passed
        // on as autoChecking.
        if (this.busy.get() || this.remoteSession == null) {
            //忙碌状态，或没有会话，则执行出错.
            this.triggerCallbacks(null, delay);
            return;
        }

        if (!this.isRunning()) {
            this.start();
        }
        // busy is set inside the synchronized method, so two callers cannot both get past the
        // check above.
        this.busy.set(true);
        //发送消息到工作线程，执行版本检测操作.
        Message message = Message.obtain(this.workHandler, MESSAGE_CHECK_NEW_VERSION);
        // The worker unboxes this Boolean as autoChecking. The delay is 10 * 1000 = 10000 ms.
        message.obj = delay;
        if (delay) {
            this.workHandler.sendMessageDelayed(message, 10 * 1000);
        } else {
            this.workHandler.sendMessage(message);
        }
    }

    /**
     * 检测配置文件
     */
    public synchronized void checkNewConfig() {
        if (this.remoteSession == null) {
            this.remoteSession = this.environment.getUser();
        }

        // Unlike checkNewVersion, a refused config check notifies no one.
        if (this.busy.get() || this.remoteSession == null) {
            //忙碌状态，或没有会话，则执行出错.
            return;
        }

        if (!this.isRunning()) {
            this.start();
        }
        this.busy.set(true);
        // This message skips the version request and runs only the config steps.
        this.workHandler.sendEmptyMessage(MESSAGE_CHECK_NEW_CONFIG);
    }

    @Override
    public void loginCompleted(OperatingResult<LoginServiceResult> result) {
        // A null result clears the session. On an activated device, a result whose authorization
        // has expired leaves the previous session in place. Any other result replaces it, even
        // with a null Result.
        if (result == null) {
            this.remoteSession = null;
        } else if (DeviceCompat.isActivated(this.environmentBuilder.getContext())
                && result.Result != null
                && result.Result.isAuthorizationExpires()) {
            return;
        } else {
            this.remoteSession = result.Result;
        }
    }


    public interface IApplicationUpdaterCallback {
        void checkApplicationCompleted(OperatingResult<CheckAppVersionServiceResult> result, boolean autoChecking);
    }

    /**
     * It is an inner class, so the config steps call the outer instance's methods and fields
     * directly.
     */
    class WorkHandler extends Handler {
        private ApplicationUpdater applicationUpdater;

        public WorkHandler(Looper looper, ApplicationUpdater updater) {
            super(looper);
            this.applicationUpdater = updater;
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MESSAGE_CHECK_NEW_VERSION: {
                    // Only checkNewVersion posts this message, and it always sets obj to a
                    // Boolean.
                    boolean autoChecking = (Boolean) message.obj;
                    // 版本检测
                    OperatingResult<CheckAppVersionServiceResult> result = getRemoteMasterApplication();
                    this.applicationUpdater.triggerCallbacks(result, autoChecking);
                }
                // 版本检测后继续更新配置文件
                case MESSAGE_CHECK_NEW_CONFIG: {
                    // 更新配置文件
                    doCheckNewConfig();
                }
                break;
                // Unknown messages go to the base Handler.
                default:
                    super.handleMessage(message);
                    return;
            }
            // busy is cleared only after both steps finish. Until then checkNewVersion and
            // checkNewConfig refuse new work. An unknown message returns early and leaves busy
            // untouched.
            // stop() quits the worker thread through onStop. The next check calls start() again,
            // and onStart builds a new HandlerThread and handler.
            synchronized (this.applicationUpdater) {
                this.applicationUpdater.busy.set(false);
                // This holds the same lock as checkNewVersion and checkNewConfig, so a new check
                // sees either busy still set or the machine already stopped, never a state in
                // between.
                this.applicationUpdater.stop();
            }
        }

        /**
         * 更新配置文件
         */
        private void doCheckNewConfig() {
            // 检测产品说明书
            getRemoteProductManual();
            // 解耦策略信息下载
            getDiagnosticDecouplingConfig();
            // 软件版本上报.
            reportAppVersionInfo();
        }

        /**
         * 获得远程的程序版本
         */
        private OperatingResult<CheckAppVersionServiceResult> getRemoteMasterApplication() {
            // A local copy, because loginCompleted may clear the field on another thread.
            LoginServiceResult session = this.applicationUpdater.remoteSession;
            if (session == null) {
                return null;
            }
            CheckAppVersionServiceParameter parameter = new CheckAppVersionServiceParameter();
            parameter.CultureInfo = this.applicationUpdater.environment.getSettings().getUserProfile().getCulture();
            parameter.SessionID = session.SessionID;
            parameter.Characters = DeviceCompat.getCharacters(ContextHolder.getContext());
            parameter.ClientID = DeviceCompat.getDeviceID(ContextHolder.getContext());
            parameter.CurrentVersion = AppUtils.getVersionCode(ContextHolder.getContext());
            if (parameter.CurrentVersion == 0) {
                parameter.CurrentVersion = AppUtils.getVersionCode(ContextHolder.getContext());
            }

            parameter.OSVersion = DeviceCompat.getProductVersion();
            // An empty product version falls back to the platform release string.
            if (TextUtils.isEmpty(parameter.OSVersion)) {
                parameter.OSVersion = Build.VERSION.RELEASE;
            }

            parameter.PID = DeviceCompat.getApplicationModel(ContextHolder.getContext());
            // Both IDs carry the same application model value.
            parameter.ProductID = parameter.PID;

            OperatingResult<CheckAppVersionServiceResult> result = this.applicationUpdater
                    .getAuthService()
                    .checkAppVersion(parameter);

            // A result naming a different package is turned into null, so listeners see a failed
            // check. A blank package name is passed through as it is.
            if (result != null && result.Result != null && !TextUtils.isEmpty(result.Result.PackageName)) {
                if (!result.Result.PackageName.equals(ContextHolder.getContext().getPackageName())) {
                    return null;
                }
            }

            return result;
        }
    }
}
