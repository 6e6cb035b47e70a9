/*
 * Keeps a cloud login session for the device and broadcasts each login outcome to
 * ISessionManagerCallback listeners; the doc and profile managers in this package implement that
 * interface. Starting the manager creates a worker thread, subscribes to network changes and logs
 * in when the network is up. login and forceLogin post a login message. The worker calls the auth
 * service, updates settings, the environment's user and currentSession, notifies listeners, then
 * clears busy, so only one login is in flight at a time. A check message re-posted every 30
 * minutes starts a new login once more than an hour has passed since the last successful one.
 */
package com.draronex.appcore.session;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.appcore.ApplicationContext;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.LoginServiceParameter;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.MachineBase;
import com.draronex.diagnostic.fwcom.net.INetworkStateWatcherCallback;
import com.draronex.settings.ApplicationEnvironment;
import com.draronex.settings.ApplicationEnvironmentBuilder;
import com.draronex.settings.ApplicationSettings;
import com.draronex.settings.ClientConfigStorage;
import com.draronex.settings.ModelProfile;
import com.draronex.settings.UserProfile;
import com.ralmezo.umeng.UMengHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

public class SessionManager extends MachineBase implements INetworkStateWatcherCallback {
    private static final String TAG = SessionManager.class.getSimpleName();
    private static final int MESSAGE_LOGIN = 0;
    private static final int MESSAGE_AUTO = 1;
    /**
     * 30 minutes (1,800,000 ms), the delay between automatic checks.
     */
    private static final int AUTO_LOGIN_CHECK_INTERVAL = 1000 * 60 * 30;
    /**
     * 60 minutes; an automatic check only logs in when more than this has passed since the last
     * successful login.
     */
    private static final int AUTO_LOGIN_INTERVAL = 1000 * 60 * 60;
    /**
     * 10 minutes, the minimum gap after a successful login before login() will post again;
     * forceLogin bypasses it.
     */
    private static final int DO_LOGIN_INTERVAL = 1000 * 60 * 10;

    private Handler workHandler;
    private HandlerThread workThread;

    private ApplicationEnvironmentBuilder environmentBuilder;

    /**
     * Epoch milliseconds of the last successful login. It stays 0 until a login succeeds, and
     * failed logins never update it.
     */
    private long lastLoginTime;
    private AtomicBoolean busy;
    /**
     * Last login result, success or failure, or null before the first attempt; isSessionEnable
     * decides whether it is usable.
     */
    private OperatingResult<LoginServiceResult> currentSession;
    private List<ISessionManagerCallback> callbacks;

    /**
     * Starts true and is only recomputed after a successful login, so a failed login keeps the
     * previous value.
     */
    private boolean isAuthorizationExpires = true;




    public SessionManager(ApplicationEnvironmentBuilder environmentBuilder) {
        this.environmentBuilder = environmentBuilder;
        this.busy = new AtomicBoolean(false);
        this.callbacks = new ArrayList<>();
    }

    public OperatingResult<LoginServiceResult> getCurrentSession() {
        return currentSession;
    }

    public void setCurrentSession(OperatingResult<LoginServiceResult> currentSession) {
        this.currentSession = currentSession;
    }

    /**
     * Usable only when a reply exists, its error code is 0, it has a Result and that Result
     * carries a nonempty session ID.
     */
    public boolean isSessionEnable() {
        return this.currentSession != null &&
                this.currentSession.ErrorCode == 0 &&
                this.currentSession.Result != null &&
                !TextUtils.isEmpty(this.currentSession.Result.SessionID);
    }

    public String getSessionID() {
        return isSessionEnable() ? this.currentSession.Result.SessionID : "";
    }

    public List<ISessionManagerCallback> getCallbacks() {
        return callbacks;
    }

    public void addSessionListener(ISessionManagerCallback listener) {
        synchronized (this.callbacks) {
            if (listener != null) {
                if (!this.callbacks.contains(listener)) {
                    this.callbacks.add(listener);
                }
            }
        }
    }

    public void removeSessionListener(ISessionManagerCallback listener) {
        synchronized (this.callbacks) {
            if (listener != null) {
                if (this.callbacks.contains(listener)) {
                    this.callbacks.remove(listener);
                }
            }
        }
    }

    /**
     * Runs on the worker thread after every login attempt. A snapshot lets listeners unregister
     * inside their callback, and one listener's exception does not reach the others.
     */
    private void triggerCallbacks(OperatingResult<LoginServiceResult> data) {
        List<ISessionManagerCallback> snapshot;
        synchronized (this.callbacks) {
            snapshot = new ArrayList<>(this.callbacks);
        }
        for (ISessionManagerCallback callback : snapshot) {
            try {
                callback.loginCompleted(data);
            } catch (Exception e) {

            }
        }
    }

    @Override
    protected void onStart() {
        this.workThread = new HandlerThread("SessionManager$1");
        this.workThread.start();
        this.workHandler = new WorkHandler(this.workThread.getLooper(), this);
        this.environmentBuilder.addNetworkStateListener(this);
        // Subscribing before this check means a network that comes up later still triggers a login
        // through onNetworkAvailable.
        if (this.environmentBuilder.getEnvironment().isNetworkAvailable()) login();
    }

    @Override
    protected void onStop() {
        // Busy is cleared because quitting the thread can drop a queued login whose handling would
        // otherwise have cleared it.
        this.environmentBuilder.removeNetworkStateListener(this);
        this.workThread.quit();
        this.busy.set(false);
    }

    /**
     * Skips the 10-minute throttle of login() but requires the device to be activated. In either
     * case the automatic check is rescheduled 30 minutes out.
     */
    public void forceLogin() {
        if (isRunning() && !this.busy.get() && DeviceCompat.isActivated(environmentBuilder.getContext())) {
            this.busy.set(true);
            // Removes any queued login and automatic check, so exactly one login message is
            // pending after the send below.
            removeCurrentAllMessages();
            this.workHandler.sendMessage(Message.obtain(this.workHandler, MESSAGE_LOGIN));

        }
        checkAutoLogin();
    }

    public void login() {
        // canDoLogin allows a login when there is no result yet, when no login has succeeded, or
        // when more than 10 minutes have passed since the last success.
        if (isRunning() && !this.busy.get() && canDoLogin()) {
          // 设备ID不存在时, 生成并保存序列号和设备ID.
          String storeTextValue = environmentBuilder.getEnvironment().getSettings().getUserProfile().getDeviceID();

          if (TextUtils.isEmpty(storeTextValue)) {
              String encryPrintId = DeviceCompat.getSerialNo(environmentBuilder.getContext());
              String printId = DeviceCompat.getDeviceID(environmentBuilder.getContext());
              environmentBuilder.getEnvironment().getSettings().getUserProfile().setSerialNo(encryPrintId);
              environmentBuilder.getEnvironment().getSettings().getUserProfile().setDeviceID(printId);
              environmentBuilder.getEnvironment().getSettings().persist();
          }

            this.busy.set(true);
            removeCurrentAllMessages();
            this.workHandler.sendMessage(Message.obtain(this.workHandler, MESSAGE_LOGIN));

        }
        // Reached on throttled and busy paths too, so the automatic check chain is renewed
        // whenever the handler exists.
        checkAutoLogin();
    }

    private void removeCurrentAllMessages() {
        workHandler.removeMessages(MESSAGE_LOGIN);
        workHandler.removeMessages(MESSAGE_AUTO);
    }

    @Override
    public void onNetworkAvailable() {
        // Connectivity changes can call this repeatedly; the busy flag and the throttle in login
        // keep logins from stacking.
        login();
    }

    @Override
    public void onNetworkUnavailable() {

    }

    class WorkHandler extends Handler {
        private SessionManager sessionManager;

        public WorkHandler(Looper looper, SessionManager sessionManager) {
            super(looper);
            this.sessionManager = sessionManager;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_LOGIN:
                    OperatingResult<LoginServiceResult> result = doLogin();

                    if (result != null && result.ErrorCode == 0) {

                        // False only when the device is activated, a Result exists and that Result
                        // reports authorization as unexpired; any other case marks it expired.
                        isAuthorizationExpires = !(DeviceCompat.isActivated(environmentBuilder.getContext()) &&
                                        result.Result != null &&
                                        !result.Result.isAuthorizationExpires());

                        UMengHelper.syncLoginResult(result.Result);

                        String serialNo = DeviceCompat.getSerialNo(ContextHolder.getContext());
                        AppUtils.getPackageName(ContextHolder.getContext());
                        // The serial from the reply is written to the device only when the device
                        // has none and its type is Wild.
                        if (TextUtils.isEmpty(serialNo) && DeviceCompat.getDeviceType(ContextHolder.getContext()).equals(DeviceCompat.DeviceType.Wild)) {
                            DeviceCompat.setSerialNo(ContextHolder.getContext(), result.Result.SerialNo);
                        }

                        String UpgradeServer = environmentBuilder.getEnvironment().getSettings().getModelProfile().getCloudUpgradeServiceUri();
                        // The upgrade address is replaced only when the reply names a server, the
                        // current address does not already start with it, and
                        // ModelProfile.isDiagnosisEcuFlash() is false. The service path is
                        // appended with exactly one slash: both srv/api and srv/api/ become
                        // srv/api/UpgradeService.asmx/.
                        if (!TextUtils.isEmpty(result.Result.UpgradeServer) && !UpgradeServer.startsWith(result.Result.UpgradeServer) &&
                                !ModelProfile.isDiagnosisEcuFlash()) {
                            String upgradePath = result.Result.UpgradeServer.endsWith("/") ? result.Result.UpgradeServer + "UpgradeService.asmx/" :
                                    result.Result.UpgradeServer + "/UpgradeService.asmx/";
                            environmentBuilder.getEnvironment().getSettings().getModelProfile().setCloudUpgradeServiceUri(upgradePath);
                            environmentBuilder.getEnvironment().getSettings().persist();
                        }

                        String optPath = DiagnosticPackageFileManager.getOperatingRecordPath(ContextHolder.getContext());
                        // The reply's timestamp is stored as text in Timestamp.json under the
                        // operating record directory.
                        DiagnosticPackageFileManager.saveFile("" + result.Result.Timestamp, optPath + "/Timestamp.json");

                        // Set only here, on success; canDoLogin and canDoLoginAuto both measure
                        // elapsed time from it.
                        lastLoginTime = System.currentTimeMillis();

                        if (TextUtils.isEmpty(environmentBuilder.getEnvironment().getSettings().getUserProfile().getSerialNo())) {
                            environmentBuilder.getEnvironment().getSettings().getUserProfile().setSerialNo(result.Result.SerialNo);
                            environmentBuilder.getEnvironment().getSettings().persist();
                        }

                    }
                    // These run for every outcome, so the environment and listeners also see
                    // failures; the environment's user is the reply's Result, which may be null.
                    environmentBuilder.getEnvironment().setUser(result == null ? null : result.Result);
                    setCurrentSession(result);
                    triggerCallbacks(result);

                    // Cleared only after listeners return, so a login started from inside a
                    // callback is refused as busy.
                    busy.set(false);

                    /// 保存昵称, 账户名称.
                    if(result != null && result.ErrorCode == 0 && result.Result != null) {
                        try {
                            UserProfile userProfile = environmentBuilder.getEnvironment().getSettings().getUserProfile();
                            userProfile.setNickName(result.Result.NickName);
                            userProfile.setAccountName(result.Result.AccountName);
                            environmentBuilder.getEnvironment().getSettings().persist();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Runs after every login attempt. When the client config sync calls back, the
                    // package cache is invalidated and reloaded, provided the application context
                    // and its cache exist.
                    ClientConfigStorage.syncClientConfig(environmentBuilder.getEnvironment(), () -> {
                        if(ApplicationContext.getApplicationContext() != null && ApplicationContext.getApplicationContext().getLocalPackageCache() != null) {
                            ApplicationContext.getApplicationContext().getLocalPackageCache().invalidate();
                            ApplicationContext.getApplicationContext().getLocalPackageCache().getCacheObject();
                        }
                    });

                    break;
                case MESSAGE_AUTO:
                    // Logs in when more than an hour has passed since the last success, or when
                    // none has succeeded; login itself then schedules the next check. Otherwise
                    // the check is re-posted 30 minutes later. Example: after a success at minute
                    // 0, the check at minute 30 finds 30 is not over 60 and re-posts; a check
                    // after minute 60 calls login().
                    if (canDoLoginAuto()) {
                        login();
                    } else {
                        checkAutoLogin();
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }

        /**
         * Always returns a non-null result. It sets error 11 when there is no network or the
         * service returns nothing, and error 13 when no client ID can be found; otherwise it
         * returns the service reply.
         */
        private OperatingResult<LoginServiceResult> doLogin() {
            OperatingResult<LoginServiceResult> result = new OperatingResult<>();

            ApplicationEnvironment environment = this.sessionManager.environmentBuilder.getEnvironment();
            ApplicationSettings settings = environment.getSettings();

            NetPadCloudAuthService service = new NetPadCloudAuthService(environment.getSettings().getModelProfile().getCloudPadServiceUri());
            service.setTest(environment.isDebug());

            LoginServiceParameter param = new LoginServiceParameter();
            // The stored device ID is preferred; the live device ID is only a fallback and is not
            // saved here.
            param.ClientID = settings.getUserProfile().getDeviceID();

            if (TextUtils.isEmpty(param.ClientID)) {
                param.ClientID = DeviceCompat.getDeviceID(ContextHolder.getContext());
            }

            param.NetworkTag = "EN";
            // Offset of the default time zone from UTC at the current instant, in milliseconds and
            // including daylight saving; for UTC+8 it is 28,800,000.
            param.TimeOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
            param.CultureInfo = settings.getUserProfile().getCulture();


            if (!environment.isNetworkAvailable()) {
                result.ErrorCode = 11;
                Log.e(TAG, "-----No network, login failed");
            } else if (!TextUtils.isEmpty(param.ClientID)) {
                service.setTest(environment.isDebug());
                result = service.login(param);
                if (result == null) result = new OperatingResult<>(11);
            } else {
                result.ErrorCode = 13;
            }

            return result;
        }
    }

    private boolean canDoLogin() {
        return this.currentSession == null ||
                this.lastLoginTime == 0 ||
                System.currentTimeMillis() - this.lastLoginTime > DO_LOGIN_INTERVAL;
    }

    /**
     * Before any success lastLoginTime is 0, so the elapsed time is huge and this returns true.
     */
    private boolean canDoLoginAuto() {
        return System.currentTimeMillis() - this.lastLoginTime > AUTO_LOGIN_INTERVAL;
    }

    /**
     * Replaces any pending check so at most one automatic check is queued, then posts it 30
     * minutes out. It does nothing before onStart has created the handler.
     */
    private void checkAutoLogin() {
        if (this.workHandler != null) {
            this.workHandler.removeMessages(MESSAGE_AUTO);
            Message message = Message.obtain(this.workHandler, MESSAGE_AUTO);
            this.workHandler.sendMessageDelayed(message, AUTO_LOGIN_CHECK_INTERVAL);
        }
    }



    /**
     * Stays true until a successful login for an activated device reports unexpired authorization.
     */
    public boolean isAuthorizationExpires() {
        return isAuthorizationExpires;
    }

    public interface ISessionManagerCallback {
        void loginCompleted(OperatingResult<LoginServiceResult> data);
    }
}
