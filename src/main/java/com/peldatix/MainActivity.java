/*
 * Hosts the app's Cordova web front end and connects it to the device and the native diagnostic
 * services. onCreate sets up full screen, the background animation or start page, the broadcast
 * receivers, an optional wake lock and battery monitoring. loadMainPage later swaps in the newest
 * UI package. Native events such as battery, soft keyboard, back key and settings changes are sent
 * to the web layer through the application plugin as JavascriptEvent objects. finish() is
 * disabled, so the activity only closes through finishEx, which frees resources and ends the
 * process. Touch dispatch also feeds two hidden tap gestures, which share one tap-sequence string
 * and one timestamp.
 */
package com.peldatix;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.peldatix.patch.IPatch;
import com.peldatix.patch.Patcher;
import com.peldatix.splash.FileDrawableProvider;
import com.peldatix.splash.ResourceOpenDrawableProvider;
import com.peldatix.splash.SplashAnimation;
import com.peldatix.splash.StartPage;
import com.draronex.appcore.ApkVirtualDiagnosisPackageManager;
import com.draronex.appcore.battery.BatteryStatus;
import com.draronex.appcore.battery.BatteryStatusMonitor;
import com.draronex.appcore.common.SoftKeyBoardListener;
import com.draronex.appcore.recyclerview.activity.DataStreamActivity;
import com.draronex.appcore.recyclerview.activity.EnsureDialog;
import com.draronex.appcore.recyclerview.csv.CSVDataTraceActivity;
import com.draronex.appcore.thirdservice.ScanCodeActivity;
import com.draronex.diagnostic.fs.PdfFileManager;
import com.draronex.diagnostic.fs.UIPackageFileManager;
import com.draronex.diagnostic.fs.Utils;
import com.draronex.diagnostic.fwcom.ActivityManager;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.CommonUtils;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.DeviceLegacy;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.log.DeviceUtil;
import com.draronex.diagnostic.fwcom.log.PrintLogUtils;
import com.draronex.settings.ClientConfigStorage;
import com.draronex.settings.ProductDecouplingProfileStorage;
import com.draronex.settings.VCIProfileStorage;
import com.ralmezo.umeng.UMengEvent;
import com.ralmezo.umeng.UMengHelper;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.WebViewHook;

/**
 * Single launcher activity that acts as both the battery status listener and the soft keyboard
 * listener it registers.
 */
public class MainActivity extends CordovaActivity implements
        BatteryStatusMonitor.IBatteryStatusChangedListener,
        SoftKeyBoardListener.OnSoftKeyBoardChangeListener
{
    /**
     * 结束次数
     */
    private int finishCount = 0;

    /**
     * @return the mainThreadHandler
     */
    public MainThreadHandler getMainThreadHandler_2() {
        return mainThreadHandler;
    }

    /**
     * Created once in onCreate and bound to this activity; its keep-alive state decides whether
     * background update checks are skipped.
     */
    private MainThreadHandler mainThreadHandler;

    /**
     * Bridge to the web front end; every native-to-web event in this class is dropped while it is
     * null.
     */
    private DiagnosticApplicationPlugin applicationPlugin;

    public DiagnosticApplicationPlugin getApplicationPlugin() {
        return applicationPlugin;
    }

    public void setApplicationPlugin(DiagnosticApplicationPlugin applicationPlugin) {
        // The handler gets a copy of the plugin only if it already exists; otherwise it is created
        // later in onCreate without this call.
        this.applicationPlugin = applicationPlugin;
        if (null != mainThreadHandler) {
            mainThreadHandler.setApplicationPlugin(applicationPlugin);
        }
    }

    private DiagnosticApplication myApplication;

    /**
     * Once set by forceFinish, exitApp skips the press-twice logic and finishes at once.
     */
    private boolean isFinishForced = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before any content is attached, so this runs before
        // the web view or start page is shown.
        setFullscreen();
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);

        CommonUtils.setFullScreenWindowLayoutInDisplayCutoutII(getWindow());

        // Sets the Wi-Fi sleep policy to "never", written through Settings.System, so Wi-Fi stays
        // on while the screen is off.
        android.provider.Settings.System.putInt(getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY, Settings.Global.WIFI_SLEEP_POLICY_NEVER);


        AppUtils.setCurrentAppPackageName(this.getApplicationContext().getPackageName());

        Intent in = getIntent();
        if(in != null){
            String msg = "onCreate";
            msg += " has CATEGORY_LAUNCHER " + in.hasCategory(Intent.CATEGORY_LAUNCHER);
            msg += ", action " + in.getAction();
            msg += ",taskId " + this.getTaskId();
            Log.d(TAG, msg);
        }

        // A second launch that lands in a task this activity does not root is closed at once;
        // super.finish is used because this class's own finish() does nothing.
        if (!isTaskRoot()) {
            Log.d(TAG, "not root activity,finish.");
            super.finish();
            return;
        }


        Bundle extras = getIntent().getExtras();
        if (null != extras) {
            // A caller can ask for a background start; the task is then sent behind other apps
            // while initialisation still continues.
            boolean cdvStartInBackground = extras.getBoolean("cdvStartInBackground", false);
            if (cdvStartInBackground) {
                moveTaskToBack(true);
            }
        }

        if (null == mainThreadHandler) {
            mainThreadHandler = new MainThreadHandler();
            mainThreadHandler.setMainActivity(this);
        }

        // Hook point for patches registered for the creating stage; WhenResume is applied later in
        // onResume.
        Patcher.getInstance().patch(IPatch.PatchOpportunities.WhenCreating, this, null);

        // Must run before any touch is handled, because both gesture checks read the screen width
        // and height stored here.
        setScreenInch();

        initIconComponents();

        int currentApiVersion = Build.VERSION.SDK_INT;

        // Must be assigned before isA30SeriesApp is used, since that method returns false while
        // myApplication is null.
        myApplication = (DiagnosticApplication) this.getApplication();

        boolean isDebug = myApplication.getEnvironment().isDebug();

        setBackground(isDebug);

        // Old operation records are copied and legacy data is cleared only on non-Wild devices
        // with a valid secure partition.
        if (DeviceCompat.DeviceType.Wild !=
                DeviceCompat.getDeviceType(this) && Utils.isSecurePartitionValid()) {
            OperationRecordUtils.copyOldRecord(this);

            DeviceLegacy.clearLegacyAppData(this);
        }

        SoftKeyBoardListener.setListener(this, this);
        boolean isFileExist = false;
        String htmlPath = "";
        // Phone products load the web UI right away: a debug build uses the launcher page on
        // internal storage if it exists, otherwise launchUrl. Other devices first show the native
        // start page and wait for loadMainPage.
        if (DeviceUtil.isMobilePhoneProducts()) {
            htmlPath = "/mnt/internal_sd/Diagnosis/launcher/index.html";
            isFileExist = FileUtils.fileExists(htmlPath);
            super.loadUrl(
                    isDebug && isFileExist ?
                            "file://" + htmlPath : launchUrl);
        } else {
            showStartPage();
        }
        registerXSettingsBroadcastReceiver();
        registerLocationReportBroadcastReceiver();

        // Runs once, when the main queue first goes idle, because the handler returns false; this
        // keeps analytics setup and closing the other process off the startup path.
        Looper.myQueue().addIdleHandler(()->{
            UMengHelper.init(MainActivity.this);
            UMengHelper.onEvent(UMengEvent.AppLauncher);
            ProductConfigList.getInstance().closeOtherProcess(MainActivity.this);
            return false;
        });

        if (null != myApplication.getEnvironment().getSettings() &&
            null != myApplication.getEnvironment().getSettings().getModelProfile()) {
            Boolean s30Series = myApplication.getEnvironment().getSettings().getModelProfile().getSupportOpenPower();
            // The Boolean may be null; null is treated as false. The lock is not reference
            // counted, so the single release in finishEx frees it no matter how often acquire ran.
            if (null != s30Series && s30Series) {
                PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLockTag");
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            }
        }

        mBatteryStatusMonitor = new BatteryStatusMonitor(this, this);
        // The monitor pushes later changes through onBatteryStatusChanged; onResume and
        // notifyBatteryStatusChanged pull the current value on demand.
        mBatteryStatusMonitor.registerBatteryStatusMonitor();
    }

    /**
     * Lets other code resend the last known battery status to the web layer, for example after the
     * front end reloads.
     */
    public void notifyBatteryStatusChanged() {
        if (mBatteryStatusMonitor != null) {
            onBatteryStatusChanged(mBatteryStatusMonitor.getBatteryStatus());
        }
    }

    @Override
    public void onBatteryStatusChanged(BatteryStatus batteryStatus) {
        // Drops the update when there is no status yet or no plugin to deliver it through.
        if (null == batteryStatus || getApplicationPlugin() == null) {
            return;
        }
        JavascriptEvent<Object> event = new JavascriptEvent<>();
        event.setCode("DEVICE_BATTERY");
        event.setData(batteryStatus);
        event.setFrom("CallBackBattery");
        getApplicationPlugin().notifyEventToFrontEndpoint(event);
    }

    /**
     * Built once and reused, so registering again does not create a second receiver object.
     */
    private BroadcastReceiver mLocationReportBroadcastReceiver;

    private void registerLocationReportBroadcastReceiver() {
        // Registered only when DeviceUtil.isAndroid10() is true; the matching unregister uses the
        // same check so the two calls stay paired.
        if (!DeviceUtil.isAndroid10()) {
            return;
        }
        if (mLocationReportBroadcastReceiver == null) {
            mLocationReportBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals("com.draronex.location.ACTION")) {
                        String location = intent.getStringExtra("LOCATION");
                        // Passes the raw LOCATION string unchanged to the reporter for this
                        // context.
                        PositionReporter.getInstance(context).report(location);
                    }
                }
            };
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.draronex.location.ACTION");
        registerReceiver(mLocationReportBroadcastReceiver, intentFilter);
    }

    private void unregisterLocationReportBroadcastReceiver() {
        if (!DeviceUtil.isAndroid10() || mLocationReportBroadcastReceiver == null) {
            return;
        }
        unregisterReceiver(mLocationReportBroadcastReceiver);
    }

    private BroadcastReceiver xSettingsBroadcastReceiver;
    /**
     * Only A30 series apps listen for the system settings broadcasts that forward language, unit
     * and Bluetooth changes into the application profile.
     */
    private void registerXSettingsBroadcastReceiver() {
        if (!isA30SeriesApp()) {
            return;
        }

        if (xSettingsBroadcastReceiver == null) {
            xSettingsBroadcastReceiver = new BroadcastReceiver(){
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    if (action.equals("com.draronex.xsettings.action.language_change")) {
                        String language = intent.getStringExtra("language");
                        Log.e(">>>>", "ACTION_LANGUAGE_CHANGE: " + language);
                        // Changes that arrive before the plugin is attached are ignored; they are
                        // not queued.
                        if (applicationPlugin != null) {
                            applicationPlugin.setApplicationProfileCulture(language);
                        }
                    }
                    else if (action.equals("com.draronex.xsettings.action.unit_change")) {
                        String unit = intent.getStringExtra("unit");
                        Log.e(">>>>", "ACTION_UNIT_CHANGE: " + unit);
                        if (applicationPlugin != null) {
                            applicationPlugin.setApplicationProfileUnit(unit);
                        }
                    }
                    else if (action.equals("com.draronex.xsettings.action.bluetooth_change")) {
                        Log.e(">>>>", "ACTION_BLUETOOTH_CHANGE");
                        if (applicationPlugin != null) {
                            applicationPlugin.setApplicationProfileBluetooth();
                        }
                    }

                }
            };
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.draronex.xsettings.action.language_change");
        intentFilter.addAction("com.draronex.xsettings.action.unit_change");
        intentFilter.addAction("com.draronex.xsettings.action.bluetooth_change");
        registerReceiver(xSettingsBroadcastReceiver, intentFilter);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // F500 系列获得焦点时重新进入沉浸式全屏
        if (DeviceCompat.isF500Series() && hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Guarded by the same A30 check as registration, so onDestroy unregisters only what onCreate
     * registered.
     */
    private void unregisterXSettingsBroadcastReceiver() {
        if (!isA30SeriesApp()) {
            return;
        }

        unregisterReceiver(xSettingsBroadcastReceiver);
    }

    private Timer mCheckAppNewVersionTimer;

    @Deprecated
    private void checkAppNewVersion() {
        if (mCheckAppNewVersionTimer == null) {
            mCheckAppNewVersionTimer = new Timer();
        }

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (null != DiagnosticApplicationPlugin.applicationContext
                        && null != DiagnosticApplicationPlugin.applicationContext.getAppDownloadAndInstaller()) {
                    if (null != mainThreadHandler && mainThreadHandler.isKeepLive()) {
                        Log.d("Sorry", "Diagnosing, not checking for updates.");
                    } else if (DiagnosticApplicationPlugin.applicationContext.getSessionManager().isAuthorizationExpires()){
                        Log.d("Sorry", "Your device is not within the validity period of the authorized use.");
                        DiagnosticApplicationPlugin.applicationContext.getApplicationUpdater().checkNewConfig();
                    } else {
                        DiagnosticApplicationPlugin.applicationContext.getApplicationUpdater().checkNewVersion(true);
                    }
                }
            }
        };

        // Both schedules wait 10 seconds first; A30 apps then repeat every 15 minutes (900000 ms),
        // while others run once.
        if (isA30SeriesApp()) {
            mCheckAppNewVersionTimer.schedule(task, 10*1000, 15*60*1000);
        } else {
            mCheckAppNewVersionTimer.schedule(task, 10*1000);
        }
    }

    /**
     * Static so the animation outlives a recreated activity; setBackground reuses it and only
     * points it at the new activity.
     */
    private static SplashAnimation backgroundAnimation;

    private void setBackground(boolean isDebug) {
        if (null != backgroundAnimation) {
            backgroundAnimation.changeActivity(this);
            backgroundAnimation.start();
            return;
        } else {
            // First launch, or after pauseBackgroundAnimation cleared the static field, builds a
            // new animation.
            prepareBackgroundAnimation(isDebug);
        }
    }

    private void prepareBackgroundAnimation(boolean isDebug) {
        String splashAnimPath = "/mnt/internal_sd/Diagnosis/launcher/www/img/splash";
        boolean condition = FileUtils.fileExists(splashAnimPath);

        // Debug builds with a splash folder on internal storage animate its files whose names
        // start with "s" and end in ".png", in any case; for example "S01.PNG" matches and
        // "logo.png" does not.
        if (isDebug && condition) {
            File dir = new File(splashAnimPath);
            FilenameFilter filenameFilter = (dir1, name) -> {
                String lowerName = name.toLowerCase();
                return lowerName.startsWith("s") && lowerName.endsWith(".png");
            };
            String[] fileNames = dir.list(filenameFilter);

            backgroundAnimation = new SplashAnimation(this, fileNames, new FileDrawableProvider());
        } else {
            try {
                String[] fileNames = getResources().getAssets().list("start-anim");
                ResourceOpenDrawableProvider resourceOpenDrawableProvider =
                        new ResourceOpenDrawableProvider(this);

                // From the start-anim assets: no file leaves the default background, one file
                // becomes a static window background with no animation, and two or more become an
                // animated sequence.
                if (fileNames.length > 0) {
                    if (fileNames.length == 1) {
                        Drawable drawable = resourceOpenDrawableProvider.getDrawable(fileNames[0]);
                        if (null != drawable) {
                            getWindow().setBackgroundDrawable(drawable);
                            return;
                        }
                    } else {
                        backgroundAnimation = new SplashAnimation(this, fileNames,
                                resourceOpenDrawableProvider);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Only an animation built here gets the slower first frame for unactivated devices before
        // it starts.
        if (null != backgroundAnimation) {
            setFirstFrameInterval();
            backgroundAnimation.start();
        }
    }

    public void resetBackground() {
        if (backgroundAnimation != null) {
            backgroundAnimation.stop();
        }
        getWindow().setBackgroundDrawable(null);
    }

    /**
     * Clearing the static reference makes the next setBackground build a new animation instead of
     * resuming this one.
     */
    public void pauseBackgroundAnimation() {
        if (null != backgroundAnimation) {
            backgroundAnimation.pause();
            backgroundAnimation = null;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Any touch cancels a pending "press back again to exit", so exitApp starts counting from
        // the first press again.
        finishCount = 0;
        checkA30SeriesFinishCurse(event);
        checkResetTryoutTimes(event);
        return super.dispatchTouchEvent(event);
    }

    /**
     * Tap sequence shared by both hidden gestures; the corner gesture adds A–D and the tryout
     * gesture adds X.
     */
    private String mTouchFinishCurse = "";

    /**
     * Time of the last gesture tap or first back press, in milliseconds; 0 means none. Because it
     * is shared, either gesture or exitApp can move the other's time window.
     */
    private long lastClickBackTimeStamp = 0;

    /**
     * Set when the main web page loads; it turns off starting the corner gesture and turns on the
     * tryout reset gesture.
     */
    private boolean inMainPage = false;

    public void setInMainPage(boolean inMainPage) {
        this.inMainPage = inMainPage;
    }

    private void checkA30SeriesFinishCurse(MotionEvent event) {
        if (!isA30SeriesApp()) return;

        // Whole seconds since the last top-left tap. A zero timestamp gives a huge value and
        // resets the sequence. With integer division, reset needs at least 4000 ms: 3999 ms gives
        // 3 and keeps the sequence.
        long duration = (System.currentTimeMillis() - lastClickBackTimeStamp)/1000;

        if (duration > 3) {
            lastClickBackTimeStamp = 0;
            mTouchFinishCurse = "";
        }

        // On the main page the sequence can only continue, not start, because an empty sequence
        // returns here.
        if (inMainPage && TextUtils.isEmpty(mTouchFinishCurse)) {
            return;
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Corners are 50-pixel squares measured from the stored screen size. Only the top-left
            // tap refreshes the timestamp, so the 3-second window is counted from the last "A".
            if (event.getX() <= 50 && event.getY() <= 50) {
                lastClickBackTimeStamp = System.currentTimeMillis();
                mTouchFinishCurse += "A";
            }
            if (event.getX() >= DeviceCompat.ScreenWidth - 50 && event.getY() <= 50) {
                mTouchFinishCurse += "B";
            }
            if (event.getX() <= 50  && event.getY() >= DeviceCompat.ScreenHeight - 50) {
                mTouchFinishCurse += "C";
            }
            if (event.getX() >= DeviceCompat.ScreenWidth - 50 && event.getY() >= DeviceCompat.ScreenHeight - 50) {
                mTouchFinishCurse += "D";
            }

            // Only the exact order top-left, top-right, bottom-left, bottom-right within the
            // window gives "ABCD". A wrong order such as "ABA" stays until the window expires.
            if (!TextUtils.isEmpty(mTouchFinishCurse) && mTouchFinishCurse.equals("ABCD")) {
                lastClickBackTimeStamp = 0;
                mTouchFinishCurse = "";
                AppUtils.goLauncher3(this);
            }
        }
    }


    /**
     * Hidden reset of the trial run counter, enabled only on the main page of an unactivated,
     * non-Wild device where DeviceUtil.isAndroid10() is true.
     */
    private void checkResetTryoutTimes(MotionEvent event) {
        if (!DeviceUtil.isAndroid10()) return;
        if (DeviceCompat.isActivated(this)) return;
        if (DeviceCompat.DeviceType.Wild ==
                DeviceCompat.getDeviceType(this)) return;
        if (!inMainPage) return;

        long duration = (System.currentTimeMillis() - lastClickBackTimeStamp)/1000;

        // Ten taps must each follow the last within the window. Integer seconds mean a gap of 2000
        // ms or more clears the sequence.
        if (duration > 1) {
            lastClickBackTimeStamp = 0;
            mTouchFinishCurse = "";
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Target zone is 200 pixels wide, centred horizontally, and 100 pixels tall at the top
            // of the screen.
            if (event.getX() >= DeviceCompat.ScreenWidth/2 - 100 && event.getX() <= DeviceCompat.ScreenWidth/2 + 100 && event.getY() <= 100) {
                lastClickBackTimeStamp = System.currentTimeMillis();
                mTouchFinishCurse += "X";
            }

            // Counts every character in the shared sequence, so letters left over from the corner
            // gesture also count toward the ten.
            if (!TextUtils.isEmpty(mTouchFinishCurse) && mTouchFinishCurse.length() == 10) {
                lastClickBackTimeStamp = 0;
                mTouchFinishCurse = "";

                // The sequence is already cleared at this point, so a missing runner or tryout
                // manager still uses up the ten taps.
                if (DiagnosticApplicationPlugin.applicationContext == null) return;
                if (DiagnosticApplicationPlugin.applicationContext.getDiagnosticPackageRunner() == null) return;
                if (DiagnosticApplicationPlugin.applicationContext.getDiagnosticPackageRunner().getTryoutManager()  == null) return;

                DiagnosticApplicationPlugin.applicationContext.getDiagnosticPackageRunner().getTryoutManager().resetTryoutTimes();

                // The toast tells the user the trial count has been restored to 10 uses.
                Toast.makeText(this, "试用次数已恢复为10次", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        // Back presses never close the activity here; they go to the web layer as
        // NEW_APP_KEY_BACK, and only if an event callback is registered.
        if (getApplicationPlugin() != null && getApplicationPlugin().getEventCallbackContext() != null){  //发送按下返回的消息
            JavascriptEvent<Object> event = new JavascriptEvent<>();
            event.setCode("NEW_APP_KEY_BACK");
            event.setFrom("onBackPressed");
            getApplicationPlugin().notifyEventToFrontEndpoint(event);
        } else {
            Log.e(TAG, ">>>>>>>>>>>>>>>>>>>>>>Plugin is null,Unable to send");
        }
    }

    /**
     * Exit requires pressing twice within 2 seconds, unless a forced finish is pending. A30 series
     * apps never exit this way.
     */
    protected void exitApp() {
        if (isA30SeriesApp()) {
            return;
        }

        boolean isFinish = false;

        if (!isFinishForced) {
            // First press: records the time, then H6D phones show a confirm dialog whose button
            // exits, while other devices ask the web layer to show a "press again" toast.
            if (++finishCount == 1) {
                lastClickBackTimeStamp = System.currentTimeMillis();

                if (DeviceUtil.isH6DPhone()) {
                    EnsureDialog dialog = new EnsureDialog(this);
                    dialog.setContent(getString(R.string.txt_disconnect_vci_before_exit_hint));
                    dialog.setOnClickListener(view -> finishEx());
                    dialog.showDia();

                } else {
                    JavascriptEvent.ApplicationMessage applicationMessage = new JavascriptEvent.ApplicationMessage();
                    applicationMessage.msgType = "TOAST";
                    applicationMessage.toastText = "R.text.PRESS_AGAIN_TO_EXIT";

                    JavascriptEvent<JavascriptEvent.ApplicationMessage> messageEvent = new JavascriptEvent<>();

                    messageEvent.setFrom("Application");
                    messageEvent.setData(applicationMessage);
                    messageEvent.setCode("APP_MESSAGE");

                    if (null != applicationPlugin){
                        applicationPlugin.notifyEventToFrontEndpoint(messageEvent);
                    }
                }
            } else if (finishCount == 2) {
                long timeSpan = (System.currentTimeMillis() - lastClickBackTimeStamp) / 1000;
                // Second press: whole seconds under 2 (under 2000 ms) exits. A slower press resets
                // the counter and calls this class's finish(), which does nothing, so the next
                // press counts as the first again.
                if (timeSpan < 2) {
                    isFinish = true;
                } else {
                    finishCount = 0;
                    finish();
                }
            }
        } else {
            isFinish = true;
        }

        if (isFinish) {
            finishEx();
        }
    }

    protected void finishEx() {
        // The plugin ends the application first, then the application frees its resources, so the
        // plugin's teardown can still use them.
        if (null != applicationPlugin) {
            applicationPlugin.endApplication();
        }
        if (null != myApplication) {
            myApplication.releaseResource();
        }

        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        int currentApiVersion = Build.VERSION.SDK_INT;
        // Clears the cached profiles and client config so nothing stale is kept in static storage.
        VCIProfileStorage.clearProfileCache(); // 清空profile缓存
        ProductDecouplingProfileStorage.clearProfileCache(); // 清空适配缓存
        ClientConfigStorage.clearClientConfigCache();

        UMengHelper.onKillProcess(this);

        // Uses super.finish because this class's finish() does nothing, then ends the whole
        // process so static state starts fresh on next launch.
        super.finish();

        System.exit(0);
    }

    public void forceFinish() {
        // Sets the flag before finishing, so an exitApp call during teardown also goes straight to
        // finishEx.
        isFinishForced = true;
        finishEx();
    }

    public void setFullscreen() {
        // 去掉Activity上面的状态栏
        this.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);


    }

    public void quitFullScreen() {
        final WindowManager.LayoutParams attrs = this.getWindow().getAttributes();
        // Clears the full-screen bit in the current layout params, then the no-limits flag, so
        // content lays out below the status bar again.
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().setAttributes(attrs);
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The same value is used as request code and as result code; only this pair tells the
        // plugin that the settings screen has finished.
        if (requestCode == 9568 &&
                resultCode == 9568) {
            if (null != applicationPlugin) {
                applicationPlugin.finishXSettings();
            }
        }
    }

    private BatteryStatusMonitor mBatteryStatusMonitor;

    @Override
    protected void onResume() {
        super.onResume();

        // Resends the current battery state on each resume so the web layer is up to date after
        // being in the background.
        if (mBatteryStatusMonitor != null) {
            onBatteryStatusChanged(mBatteryStatusMonitor.getBatteryStatus());
        }

        if (DiagnosticApplicationPlugin.applicationContext != null && null != DiagnosticApplicationPlugin.applicationContext.getSessionManager()) {
            DiagnosticApplicationPlugin.applicationContext.getSessionManager().login();
        }

        // Closes any apps that must not run alongside this one, each time it returns to the
        // foreground.
        ApkVirtualDiagnosisPackageManager.killExclusiveApps(this);

        Patcher.getInstance().patch(IPatch.PatchOpportunities.WhenResume, this, null);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops the splash animation on unactivated, non-Wild devices so it does not keep running
        // in the background.
        stopAnimationForActivityPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(PrintLogUtils.getInstance().isPrint()){
            ActivityManager.getInstance().showActivities();
        }
        if(intent==null){
            return;
        }
        // Below Android 6 every new intent is handled; newer versions handle only launcher
        // intents, which come from tapping the app icon while it is running.
        if(!intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
                !DeviceUtil.isAndroidBelow6()){
            return;
        }
        Activity activity = ActivityManager.getInstance().getCurrentActivity();
        Activity activityTop = ActivityManager.getInstance().getTopActivity();
        if(activity!=null&&activityTop!=null){
            if(PrintLogUtils.getInstance().isPrint()){
                Log.d("Lifecycle","-----on activity from launcher, current: "+activity.getClass().getSimpleName()+", "+activity.toString());
                Log.d("Lifecycle","-----on activity from launcher, top: "+activityTop.getClass().getSimpleName()+", "+activityTop.toString());
            }
            boolean isTopCsvTrace = activityTop instanceof CSVDataTraceActivity;
            boolean isCurrentCsvTrace = activity instanceof CSVDataTraceActivity;
            // A CSV trace screen, current or on top, is restarted with its file path and preview
            // flag, and the old instance is removed from the activity manager.
            if (isTopCsvTrace || isCurrentCsvTrace){
                CSVDataTraceActivity currentActivity = (CSVDataTraceActivity) (isTopCsvTrace ? activityTop: activity);
                CSVDataTraceActivity.start(currentActivity.getCsvFilePath(), currentActivity.isPreviewEnter());
                ActivityManager.getInstance().removeActivity(currentActivity);
            } else if (!TextUtils.isEmpty(DataStreamActivity.CSV_PREVIEW_FILE_PATH)){
                CSVDataTraceActivity.start(DataStreamActivity.CSV_PREVIEW_FILE_PATH, true);
            }else{
                //back from scan
                if((activityTop instanceof ScanCodeActivity || activity instanceof ScanCodeActivity) && getApplicationPlugin() != null){
                    // Coming back from the scanner restarts barcode scanning; a user exit from the
                    // scanner with the data stream screen on top restarts that screen.
                    getApplicationPlugin().startBarcodeScan();
                }
                if(ScanCodeActivity.USER_CALL_EXIT){
                    if(activityTop instanceof DataStreamActivity){
                        DataStreamActivity.start();
                    }
                }
            }
        }
    }

    private void setScreenInch() {
        //获取当前屏幕宽、高、尺寸
        ScreenInfo screenInfo = new ScreenInfo(this);
        // Stored in static DeviceCompat fields that the gesture checks read as the screen bounds.
        DeviceCompat.ScreenInch = screenInfo.getScreenInch();//尺寸
        DeviceCompat.ScreenWidth = screenInfo.getScreenWidth();//宽
        DeviceCompat.ScreenHeight = screenInfo.getScreenHeight();//高

    }

    private void switchAppIconTo(String iconName) {
    }

    private void changeAppIconAutomatically() {
        String modelName = DeviceCompat.getModel(this);
        String applicationModel = DeviceCompat.getApplicationModel(this);

        String iconName;
        // A model name containing "G2" wins, then the A30UK application model. ASD60 keeps its
        // current icon, and every other model gets the default icon name.
        if (modelName.indexOf("G2") >= 0) {
            iconName = "KeyIcon";
        } else if (applicationModel.equals("A30UK")) {
            iconName = "A30UKIcon";
        } else {
            if (applicationModel.equals("ASD60")) {
                return;
            }
            iconName = "DraronexIcon";
        }
        switchAppIconTo(iconName);
    }

    /**
     * Left empty so framework and library calls cannot close the activity; closing goes through
     * super.finish in onCreate and finishEx.
     */
    @Override
    public void finish() {
        // 禁用
    }

    /**
     * Maps each icon name used by changeAppIconAutomatically to the component that carries that
     * launcher icon.
     */
    private HashMap<String, ComponentName> iconComponents;

    private void initIconComponents() {
        iconComponents = new HashMap<>();
        ComponentName draronex = new ComponentName(this,
                "com.peldatix.DraronexIconActivity");
        iconComponents.put("DraronexIcon", draronex);

        ComponentName key = new ComponentName(this,
                "com.peldatix.KeyIconActivity");
        iconComponents.put("KeyIcon", key);

        ComponentName a30UK = new ComponentName(this,
                "com.peldatix.A30UKIconActivity");
        iconComponents.put("A30UKIcon", a30UK);
    }

    private void setFirstFrameInterval() {
        if (DeviceCompat.DeviceType.Wild ==
                DeviceCompat.getDeviceType(this)) {
            return;
        }
        if (!DeviceCompat.isActivated(this)) {
            if (null != backgroundAnimation) {
                // Unactivated devices hold the first frame for 500 on the first run of the splash
                // animation.
                backgroundAnimation.setFirstTimeFirstFrameInterval(500);
            }
        }
    }

    private void stopAnimationForActivityPause() {
        if (DeviceCompat.DeviceType.Wild ==
                DeviceCompat.getDeviceType(this)) {
            return;
        }
        if (!DeviceCompat.isActivated(this)) {
            long elapsedRealtime = SystemClock.elapsedRealtime();
            Log.d(TAG, "elapsedRealtime " + elapsedRealtime);
            if (backgroundAnimation != null) {
                backgroundAnimation.stop();
            }
        }
    }

    private void writeLaunchedTime() {
        // The launch timestamp is kept in private preferences under lastLaunchedTimestamp and
        // written with apply, which saves asynchronously.
        SharedPreferences preferences = this.getSharedPreferences("appPrivate", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("lastLaunchedTimestamp", System.currentTimeMillis());
        editor.apply();
    }

    private void writeLaunchedTime(long currentTimestamp) {
        SharedPreferences preferences = this.getSharedPreferences("appPrivate", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("lastLaunchedTimestamp", currentTimestamp);
        editor.apply();
    }

    private long readLaunchedTime() {
        SharedPreferences preferences = this.getSharedPreferences("appPrivate", MODE_PRIVATE);
        // Returns 0 when no launch time has been stored yet.
        return preferences.getLong("lastLaunchedTimestamp", 0);
    }

    private PowerManager.WakeLock wakeLock = null;//保持CPU运行

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (backgroundAnimation != null) {
            // The animation is static and may survive this instance, but its open last-frame
            // stream is closed with the activity.
            backgroundAnimation.closeLastFrameStream();
        }

        unregisterXSettingsBroadcastReceiver();
        unregisterLocationReportBroadcastReceiver();
    }

    @Override
    protected CordovaWebViewEngine makeWebViewEngine() {
        // The hook is installed before the parent builds the engine, so it applies to the engine
        // created for A30 series apps.
        if (isA30SeriesApp()) {
            WebViewHook.hook();
        }
        return super.makeWebViewEngine();
    }

    protected boolean isA30SeriesApp() {
        // Each link of the settings chain is checked for null; a missing profile or a null flag
        // counts as not A30.
        if (null == myApplication) return false;
        if (null == myApplication.getEnvironment().getSettings() ||
                null == myApplication.getEnvironment().getSettings().getModelProfile()) return false;
        Boolean a30Series = myApplication.getEnvironment().getSettings().getModelProfile().getA30SeriesApp();
        if (null != a30Series && a30Series) {
            return true;
        }
        return false;
    }

    @Deprecated
    @Override
    public void setContentView(View view) {
        // Cordova's view is first set directly, then replaced by the activity_main layout and
        // added inside its wv_container, so native views in that layout can sit around the web
        // view.
        super.setContentView(view);
        setContentView(R.layout.activity_main);

        FrameLayout container = findViewById(R.id.wv_container);
        container.addView(view);
    }

    private StartPage mStartPage;

    public void showStartPage() {
        // Created lazily and reused, so repeated calls show the same start page.
        if (null == mStartPage) {
            mStartPage = new StartPage(this);
        }
        mStartPage.show();
    }

    public void hideStartPage() {
        if (null != mStartPage) {
            mStartPage.hide();
        }
    }

    public void loadMainPage() {
        // Loading the page and switching the UI must happen on the main thread. Setting inMainPage
        // here enables the tryout gesture and stops the corner gesture from starting.
        this.runOnUiThread(()->{
            loadUrl("file://" + UIPackageFileManager.getNewestUIDir(ContextHolder.getContext()) + "/index.html");

            setInMainPage(true);

            hideStartPage();
        });

        // These steps run on the calling thread, not the UI thread: closing exclusive apps,
        // copying the bundled vehicle database, remote upgrades when the network is up, and
        // clearing the PDF folder.
        ApkVirtualDiagnosisPackageManager.killExclusiveApps(ContextHolder.getContext());

        if (DiagnosticApplicationPlugin.applicationContext != null) {
            DiagnosticApplicationPlugin.applicationContext.getVehicleDatabaseManager().copyAssetDatabaseFileToReadableDirectory();
            if (DiagnosticApplicationPlugin.applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable()) {
                Log.d(TAG, "start to check new version of vin database remote.");
                DiagnosticApplicationPlugin.applicationContext.getVinDatabaseUpgrader().upgradeIfNecessary();
                Log.d(TAG, "start to check new version of vehicle database remote.");
                DiagnosticApplicationPlugin.applicationContext.getVehicleDatabaseUpgrader().upgradeIfNecessary();
            }
        }

        PdfFileManager.clearPdfDir(this);
    }

    /**
     * 软键盘展示状态
     * @param height 软件盘的高度
     */
    @Override
    public void keyBoardShow(int height) {
        if (getApplicationPlugin() == null) {
            return;
        }
        // Show and hide use the same event code and differ only in the data flag, true here; the
        // keyboard height is not sent.
        JavascriptEvent<Object> event = new JavascriptEvent<>();
        event.setFrom("Application");
        event.setData(true);//当前软键盘为显示状态
        event.setCode("EVENT_SOFT_KEYBOARD_SHOW");
        if (null != applicationPlugin){
            applicationPlugin.notifyEventToFrontEndpoint(event);
        }
    }

    /**
     * 软键盘隐藏状态
     *
     * @param height 软件盘的高度
     */
    @Override
    public void keyBoardHide(int height) {
        if (getApplicationPlugin() == null) {
            return;
        }
        // Same EVENT_SOFT_KEYBOARD_SHOW code as keyBoardShow, with data false so the front end
        // knows the keyboard is now hidden.
        JavascriptEvent<Object> event = new JavascriptEvent<>();
        event.setFrom("Application");
        event.setData(false);//当前软键盘为隐藏状态
        event.setCode("EVENT_SOFT_KEYBOARD_SHOW");
        if (null != applicationPlugin){
            applicationPlugin.notifyEventToFrontEndpoint(event);
        }
    }
}
