package com.draronex.appcore.session;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.dcloud.NetPadCloudService;
import com.draronex.dcloud.NetPadCloudUpgradeService;
import com.draronex.dcloud.models.AuLanguage;
import com.draronex.dcloud.models.GetLanguageInfoParameter;
import com.draronex.dcloud.models.GetUpdateListParameter;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.PackVersion;
import com.draronex.dcloud.models.UpdateSoftWithSecurity;
import com.draronex.diagnostic.dpack.PackageCacheFactory;
import com.draronex.diagnostic.dpack.cache.IPackageCache;
import com.draronex.diagnostic.fwcom.ACache;
import com.draronex.diagnostic.fwcom.ArrayUtil;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.MachineBase;
import com.draronex.diagnostic.fwcom.log.DeviceUtil;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.settings.ApplicationEnvironment;
import com.draronex.settings.ClientConfigStorage;
import com.ralmezo.umeng.UMengEvent;
import com.ralmezo.umeng.UMengHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Pulls the remote diagnostic package update list on its own handler thread after login and hands
 * the result to the registered callbacks. Each run stops the machine when it finishes, so the next
 * check starts it again.
 */
public class DiagnosticPackageUpdater extends MachineBase implements SessionManager.ISessionManagerCallback {
    private static final String TAG = "DiagnosticUpdater";

    private static final int MESSAGE_CHECK_NEW_VERSION = 0;

    private static final int MESSAGE_PUSH_NEW_VERSION  = 1;

    /**
     * 1000 * 60 * 5 = 300000 ms, so a cached result is reused for at most five minutes.
     */
    private static final int PULL_INTERVAL             = 1000 * 60 * 5;

    private ApplicationEnvironment                                 environment;

    private LoginServiceResult                                     remoteSession;
    private AtomicBoolean                                          busy;

    private List<IDiagnosticPackageUpdaterCallback>                callbacks;
    private OperatingResult<List<UpdateSoftWithSecurity>>          lastDiagnosticPackageResult;
    private long                                                   lastPullTimestamp;

    private String                                                 lastCulture;
    private HandlerThread                                          workThread;
    private Handler                                                workHandler;
    private boolean                                                firstStart = false;
    private HashMap<String, List<AuLanguage>>                      auLanguageMap = new HashMap<String, List<AuLanguage>>();
    private GetUpdateListParameter                                 lastUpdateListParameter = null;
    private String                                                 strUpdateListParameter = null;

    public List<IDiagnosticPackageUpdaterCallback> getCallbacks() {
        return callbacks;
    }

    public void addDiagnosticUpdaterListener(IDiagnosticPackageUpdaterCallback callback) {
        synchronized (callbacks) {
            if (callback == null) {
                return;
            }

            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }
    }

    public void removeDiagnosticUpdaterListener(IDiagnosticPackageUpdaterCallback callback) {
        synchronized (callbacks) {
            if (callback == null) {
                return;
            }

            if (callbacks.contains(callback)) {
                callbacks.remove(callback);
            }
        }
    }

    /**
     * Runs on the work thread. A callback that throws is only printed, so the remaining callbacks
     * are still notified.
     */
    private void triggerCallbacks(
            OperatingResult<List<UpdateSoftWithSecurity>> data) {
        List<IDiagnosticPackageUpdaterCallback> snapshot;
        synchronized (callbacks) {
            snapshot = new ArrayList<IDiagnosticPackageUpdaterCallback>(callbacks);
        }
        for (IDiagnosticPackageUpdaterCallback callback : snapshot) {
            try {
                callback.checkDiagnosticCompleted(data);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    class WorkHandler extends Handler {
        private DiagnosticPackageUpdater diagnosticPackageUpdater;

        public WorkHandler(Looper loop, DiagnosticPackageUpdater diagnosticPackageUpdater) {
            super(loop);
            this.diagnosticPackageUpdater = diagnosticPackageUpdater;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_CHECK_NEW_VERSION: {
                    // The local cache is rebuilt only for a successful, non-empty list. A failed
                    // pull leaves the previous cache and code list in place.
                    OperatingResult<List<UpdateSoftWithSecurity>> data = getRemoteDiagnosticPackages();
                    //更新缓存软件的下载信息
                    if(data != null && data.isSuccess() && !ArrayUtil.isArrayNullOrEmpty(data.Result))
                    {
                        ClientConfigStorage.rebuildRemoteDiagnosticPackages(data, diagnosticPackageUpdater.environment.getSettings().getUserProfile().getCulture());
                        StringBuilder stringBuilder = new StringBuilder();
                        for (UpdateSoftWithSecurity item : data.Result){
                            // The cached codes keep a trailing separator, e.g. codes A and B give
                            // "A, B, ".
                            stringBuilder.append(item.CodeNo+", ");
                        }
                        ACache.get(ContextHolder.getContext()).put("RemotePackageCodeCache", stringBuilder.toString());
                    }

                    // The result is stored before callbacks run, so a later push can resend the
                    // same result without a network call.
                    diagnosticPackageUpdater.lastDiagnosticPackageResult = data;

                    diagnosticPackageUpdater.triggerCallbacks(data);

                    // busy must be cleared before stop(). Otherwise checkNewVersion keeps
                    // returning early and no further check is ever queued.
                    synchronized (diagnosticPackageUpdater) {
                        diagnosticPackageUpdater.busy.set(false);

                        diagnosticPackageUpdater.stop();
                    }
                }

                break;
                case MESSAGE_PUSH_NEW_VERSION:
                    // Resends the result cached by the last pull. canPull clears it when a new
                    // pull is due, so this only runs while it is still current.
                    diagnosticPackageUpdater.triggerCallbacks(diagnosticPackageUpdater.lastDiagnosticPackageResult);

                    synchronized (diagnosticPackageUpdater) {
                        diagnosticPackageUpdater.busy.set(false);

                        diagnosticPackageUpdater.stop();
                    }
                break;
                default:
                    super.handleMessage(msg);
                    break;
            }

        }

        /**
         * Builds the update request from the installed packages of the current culture. Returns
         * null when the session was dropped, error 20010 when the culture has no supported
         * language code or changed during the request, and 20011 when the service returns nothing.
         */
        private OperatingResult<List<UpdateSoftWithSecurity>> getRemoteDiagnosticPackages() {
            LoginServiceResult remoteLoginSession = diagnosticPackageUpdater.remoteSession;
            if (remoteLoginSession == null) {
                return null;
            }

            NetPadCloudUpgradeService updateService = new NetPadCloudUpgradeService(
                    diagnosticPackageUpdater.environment
                            .getSettings()
                            .getModelProfile()
                            .getCloudUpgradeServiceUri());

            updateService.setTest(diagnosticPackageUpdater.environment.isDebug());

            GetUpdateListParameter updateListPara = new GetUpdateListParameter();
            updateListPara.CultureInfo = diagnosticPackageUpdater.environment
                    .getSettings().getUserProfile().getCulture();

            String languageCode = ClientConfigStorage
                    .getSuptLanguageCode(updateListPara.CultureInfo);
            if(!TextUtils.isEmpty(languageCode))
            {
                Log.d(TAG, ">>>>>>>>>>>>>>>>UpdateList Parameter");

                updateListPara.LanguageCode = languageCode;
                updateListPara.NumPerCode = 1;
                updateListPara.ProductSN = remoteLoginSession.SerialNo;
                updateListPara.Server = "EN";
                updateListPara.Ticket = remoteLoginSession.SessionID;
                updateListPara.AppPartialCode = 1;
                updateListPara.AppPartialFlag = 1;

                updateListPara.AllowPreOutOfDate = DeviceUtil.isAndroid10();

                Log.d(TAG, ">>>>>>>>>>>>>>>>UpdateList Parameter0");

                IPackageCache packageCache = PackageCacheFactory.buildFilePackageCacheEx(updateListPara.CultureInfo, ContextHolder.getContext());
                Log.d(TAG, ">>>>>>>>>>>>>>>>UpdateList Parameter1");
                DiagnosticPackageInfo[] localPackageVersions = packageCache.filterByCulture(updateListPara.CultureInfo);
                if(localPackageVersions != null && localPackageVersions.length > 0)
                {
                    updateListPara.PackVersions = new PackVersion[localPackageVersions.length];
                    for(int i=0; i<localPackageVersions.length; i++)
                    {
                        updateListPara.PackVersions[i] = new PackVersion();
                        String packageCode = localPackageVersions[i].getApplicationId();
                        updateListPara.PackVersions[i].PackageCode = packageCode;
                        String version = localPackageVersions[i].getVersionName();
                        // Strips a leading "V" so the server gets a bare version, e.g. "V10.5"
                        // becomes "10.5". Null, empty or unprefixed versions are sent as they are.
                        if(!TextUtils.isEmpty(version) && version.startsWith("V"))
                        {
                            updateListPara.PackVersions[i].Version = version.substring(1);
                        }else
                        {
                            updateListPara.PackVersions[i].Version =version;
                        }

                        updateListPara.setVersion(packageCode, updateListPara.PackVersions[i].Version);
                    }
                }

                // The serialized request string is rebuilt only when the parameters differ from
                // the previous call. Otherwise the string from that call is sent again.
                if(!GetUpdateListParameter.compare(lastUpdateListParameter, updateListPara))
                {
                    String strPara = updateListPara.toString();
                    strUpdateListParameter = NetPadCloudService.getRequestParameterString(strPara);
                }
                Log.d(TAG, ">>>>>>>>>>>>>>>>UpdateList Parameter2");
                lastUpdateListParameter = updateListPara;

                OperatingResult<List<UpdateSoftWithSecurity>> updateList = updateService
                        .getUpdateListEx(strUpdateListParameter);
                Log.d(TAG, ">>>>>>>>>>>>>>>>UpdateList Parameter3");

                if (updateList == null || updateList.ErrorCode != 0) {
                    UMengHelper.onEvent(UMengEvent.UpdateListErr);
                }

                String currentCulture = diagnosticPackageUpdater.environment
                        .getSettings().getUserProfile().getCulture();

                // A response for a culture the user has since left is dropped, so callbacks never
                // see packages for the wrong language.
                if (!updateListPara.CultureInfo.equals(currentCulture)) {
                    return new OperatingResult<List<UpdateSoftWithSecurity>>(20010);
                }

                if (updateList == null) {
                    return new OperatingResult<List<UpdateSoftWithSecurity>>(20011);
                }

                //保存前次的语言, 用于判断语言切换
                String culture = updateListPara.CultureInfo;
                if (!TextUtils.isEmpty(culture))
                    diagnosticPackageUpdater.environment.getSettings().getUserProfile().setPreCulture(culture);

                return updateList;
            }

            return new OperatingResult<List<UpdateSoftWithSecurity>>(20010);
        }

        /**
         * Language lists are cached per serial number and culture, keyed by plain concatenation,
         * e.g. "SN1" + "en-US" gives "SN1en-US". An empty list is returned but not cached, so it
         * is fetched again next time. A null response returns null.
         */
        private List<AuLanguage> getLanguageInfo(NetPadCloudUpgradeService service, String pSN, String ticket) {
            String currentCulture = diagnosticPackageUpdater.environment
                    .getSettings().getUserProfile().getCulture();

            if (auLanguageMap.containsKey(pSN + currentCulture)) {
                return auLanguageMap.get(pSN + currentCulture);
            }

            GetLanguageInfoParameter getLanguageInfoPara = new GetLanguageInfoParameter();
            getLanguageInfoPara.ProductSN = pSN;
            getLanguageInfoPara.CultureInfo = currentCulture;
            getLanguageInfoPara.Server = "";
            getLanguageInfoPara.Ticket = ticket;

            OperatingResult<List<AuLanguage>> languageInfo = service
                    .getLanguageInfo(getLanguageInfoPara);
            if (languageInfo == null) {
                return null;
            }

            List<AuLanguage> result = languageInfo.Result;
            if (result == null || result.size() <= 0) {
                return result;
            }

            auLanguageMap.put(pSN + currentCulture, result);
            return result;
        }
    }


    public DiagnosticPackageUpdater(
            ApplicationEnvironment environment) {
        super();

        this.environment = environment;
        this.remoteSession = null;
        this.busy = new AtomicBoolean(false);
        this.callbacks = new ArrayList<IDiagnosticPackageUpdaterCallback>();
        this.lastDiagnosticPackageResult = null;
        this.lastCulture = null;
        this.lastPullTimestamp = 0;
    }



    public interface IDiagnosticPackageUpdaterCallback {
        void checkDiagnosticCompleted(
                OperatingResult<List<UpdateSoftWithSecurity>> data);
    }

    /**
     * Each start sets firstStart, and while it is set checkNewVersion always queues a real pull.
     */
    @Override
    protected void onStart() {
        firstStart = true;
        workThread = new HandlerThread("DiagnosticUpdater$1");
        workThread.start();
        workHandler = new WorkHandler(workThread.getLooper(), this);
    }

    /**
     * Quitting the looper ends the work thread, and busy is reset so a stop in mid-request does
     * not block later checks.
     */
    @Override
    protected void onStop() {

        workThread.quit();

        busy.set(false);
    }

    /**
     * Ignored while a check is pending or before a login session exists. Starts the machine on
     * demand, then queues either a pull or a resend of the cached result.
     */
    public synchronized void checkNewVersion() {
        if (busy.get() || remoteSession == null) {
            return;
        }

        if (!this.isRunning()) {
            this.start();
        }

        busy.set(true);

        if(firstStart)
        {
            workHandler.sendMessage(Message.obtain(workHandler, MESSAGE_CHECK_NEW_VERSION));
        }else if (canPull()) {
            workHandler.sendMessage(Message.obtain(workHandler, MESSAGE_CHECK_NEW_VERSION));
        } else {
            workHandler.sendMessage(Message.obtain(workHandler, MESSAGE_PUSH_NEW_VERSION));
        }
    }

    /**
     * A null login result clears the session, which makes checkNewVersion a no-op until the next
     * successful login.
     */
    @Override
    public void loginCompleted(OperatingResult<LoginServiceResult> data) {
        if (data == null) {
            this.remoteSession = null;
        } else {
            this.remoteSession = data.Result;
            if (this.remoteSession != null) {
                // 登录成功后立即拉一次最新诊断包版本信息
                checkNewVersion();
            }
        }
    }

    /**
     * A pull is due when there is no usable cached list, the interval has passed, or the culture
     * differs from the last pull or from the saved previous culture. Deciding to pull also resets
     * the timer and discards the cached result.
     */
    private boolean canPull() {
        boolean canPull = false;

        final String curCulture = environment.getSettings().getUserProfile().getCulture();

        long currentTimestamp = System.currentTimeMillis();

        if (lastDiagnosticPackageResult == null || lastDiagnosticPackageResult.ErrorCode != 0 || lastDiagnosticPackageResult.Result == null
                || lastDiagnosticPackageResult.Result.size() == 0
                || (currentTimestamp - lastPullTimestamp) > PULL_INTERVAL || TextUtils.isEmpty(lastCulture) || !lastCulture.equals(curCulture)) {
            canPull = true;
        }

        final String preCulture = environment.getSettings().getUserProfile().getPreCulture();
        if(TextUtils.isEmpty(preCulture)){//登录之后无preCulture会自动拉取一次
            canPull = true;
        }
        if (!TextUtils.equals(preCulture, curCulture)) {//每次登录之后切换语言会自动拉取一次，防止语言映射不一致的情况
            canPull = true;
        }

        if (canPull) {
            lastPullTimestamp = currentTimestamp;

            // Both branches store the current culture, so after a pull lastCulture always equals
            // it.
            if(TextUtils.isEmpty(lastCulture))
            {
                lastCulture = curCulture;
            }else if(!lastCulture.equals(curCulture))
            {
                lastCulture = curCulture;
            }
            // The old list is cleared in place, so a callback still holding it from an earlier run
            // sees it empty.
            if (lastDiagnosticPackageResult != null && lastDiagnosticPackageResult.Result != null) {
                lastDiagnosticPackageResult.Result.clear();
                lastDiagnosticPackageResult.Result = null;

                lastDiagnosticPackageResult = null;
            }
        }

        return canPull;
    }
}
