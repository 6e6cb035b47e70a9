/*
 * Shows a full-screen, non-cancelable dialog over MainActivity while startup work runs, then asks
 * the activity to load its main page. show() starts a chain of steps in a fixed order: remove
 * stray package files, optionally wait for the user to confirm a popup, then move to a pool thread
 * for client config, the VCI bin file check, the local package install and the UI package install.
 * Each step starts the next only from its completion callback. Progress reaches the views only
 * through a handler on the main looper. The application reference is filled in when the chain
 * starts, and the step objects are created lazily, so hide() can drop them.
 */
package com.peldatix.splash;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import com.peldatix.DiagnosticApplication;
import com.peldatix.DiagnosticApplicationPlugin;
import com.peldatix.MainActivity;
import com.peldatix.R;
import com.peldatix.splash.biz.ClientConfigController;
import com.peldatix.splash.biz.LocalPackageInstaller;
import com.peldatix.splash.biz.UIPackageInstaller;
import com.peldatix.splash.biz.VciBinFileChecker;
import com.draronex.appcore.ApplicationContext;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fwcom.ArrayUtil;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.ThreadPoolUtil;
import com.draronex.diagnostic.fwcom.io.CompressHelper;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.io.OnUnzipProgressListener;
import com.draronex.settings.ApplicationProfile;
import com.draronex.settings.ApplicationProfileStorage;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

/**
 * Each page uses one dialog; after hide() the dialog field is null, so a later show() on the same
 * page returns at once.
 */
public class StartPage {

    private MainActivity mContext;
    private AlertDialog mDialog;
    private View mContentView;
    private View mPageProgressContainer;
    private ProgressBar mPageProgress;
    private AppCompatTextView mPageTips;

    private DiagnosticApplication mDraroNexApp;
    private ClientConfigController mClientConfigController;
    private VciBinFileChecker mVciBinFileChecker;
    private LocalPackageInstaller mLocalPackageInstaller;
    private UIPackageInstaller mUIPackageInstaller;

    /**
     * Message codes for mUIHandler. The first three carry an Integer percentage in obj;
     * LOADING_MAIN_PAGE carries nothing.
     */
    private static final int LOCAL_PACKAGE_INSTALL = 1;
    private static final int UI_VERSION_UPGRADE = 2;
    private static final int UI_VERSION_UPGRADE_RESTORING = 3;
    private static final int LOADING_MAIN_PAGE = 4;

    /**
     * Bound to the main looper, so worker-thread callbacks can post here and the views are only
     * touched on the UI thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mUIHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case LOCAL_PACKAGE_INSTALL:
                case UI_VERSION_UPGRADE:
                case UI_VERSION_UPGRADE_RESTORING:
                    // The progress arrives as a boxed Integer from updatePageUi and is unboxed
                    // here.
                    int progress = (int) msg.obj;
                    // The view tag holds the last percentage shown, so repeats are skipped: 42
                    // then 42 updates once. The tag starts null, so the first value always passes.
                    if (mPageProgress.getTag() != null && ((int) mPageProgress.getTag()) == progress) {
                        return;
                    }
                    if (mPageProgressContainer.getVisibility() != View.VISIBLE) {
                        mPageProgressContainer.setVisibility(View.VISIBLE);
                    }
                    mPageProgress.setTag(progress);
                    mPageProgress.setProgress(progress);
                    mPageTips.setText(getProgressText(msg.what, progress));
                    break;

                // INVISIBLE rather than GONE keeps the bar and tips area in the layout while
                // hiding them.
                case LOADING_MAIN_PAGE:
                    if (mPageProgressContainer.getVisibility() != View.INVISIBLE) {
                        mPageProgressContainer.setVisibility(View.INVISIBLE);
                    }
                    if (mPageTips.getVisibility() != View.INVISIBLE) {
                        mPageTips.setVisibility(View.INVISIBLE);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    public StartPage(MainActivity ctx) {
        this.mContext = ctx;
        this.mDialog = new AlertDialog.Builder(this.mContext, R.style.StartPageDialog).create();
        this.mDialog.setCancelable(false);
        // Inflated with no parent; initPageWindow later installs this view as the whole window
        // content.
        this.mContentView = LayoutInflater.from(this.mContext).inflate(R.layout.layout_start_page, null);
        this.mPageProgressContainer = mContentView.findViewById(R.id.page_progress_container);
        this.mPageProgress = mContentView.findViewById(R.id.page_progress);
        this.mPageTips = mContentView.findViewById(R.id.tv_page_tips);

        // This runs from the constructor while mDraroNexApp is still null, so the culture always
        // comes from stored profile storage here.
        updateConfigurationLocal();
        mPageTips.setText(R.string.tips_start_page_init);
        // The bottom spacer is only shown on devices that DeviceCompat reports as F500 series.
        mContentView.findViewById(R.id.bottom_interval_4_f500).setVisibility(DeviceCompat.isF500Series() ? View.VISIBLE : View.GONE);
    }

    /**
     * Get the progress message
     */
    private String getProgressText(int what, int progress) {
        // Any value of 100 or more selects the "completed" text, for example 100 gives the
        // completed string and 37 gives the format string filled with 37. Both upgrade kinds share
        // one completed string.
        switch (what) {
            case LOCAL_PACKAGE_INSTALL:
                if (progress >= 100) {
                    return mContext.getString(R.string.tips_start_page_local_package_install_completed);
                } else {
                    return mContext.getString(R.string.tips_start_page_local_package_install, progress);
                }

            case UI_VERSION_UPGRADE:
                if (progress >= 100) {
                    return mContext.getString(R.string.tips_start_page_ui_version_upgrade_completed);
                } else {
                    return mContext.getString(R.string.tips_start_page_ui_version_upgrade, progress);
                }

            case UI_VERSION_UPGRADE_RESTORING:
                if (progress >= 100) {
                    return mContext.getString(R.string.tips_start_page_ui_version_upgrade_completed);
                } else {
                    return mContext.getString(R.string.tips_start_page_ui_version_upgrade_restoring, progress);
                }

            // LOADING_MAIN_PAGE never reaches this method, so the empty string is only a fallback.
            default:
                return "";
        }
    }

    /**
     * Send messages to the main thread to update the UI
     */
    private void updatePageUi(int what, Object obj) {
        // A null obj sends an empty message. Progress calls always pass a boxed int, so they take
        // the other branch.
        if (mUIHandler == null) {
            return;
        }
        if (obj == null) {
            mUIHandler.sendEmptyMessage(what);
        } else {
            Message msg = new Message();
            msg.what = what;
            msg.obj = obj;
            mUIHandler.sendMessage(msg);
        }
    }

    /**
     * Update the boot page language according to the language previously set by the user
     */
    private void updateConfigurationLocal() {
        String culture = getProfileCulture();
        if (TextUtils.isEmpty(culture)) {
            return;
        }
        // Examples: "zh-CN" becomes simplified Chinese, "zh-TW" or "zh-HK" becomes traditional
        // Chinese, and "en-US" keeps only the language, "en". A dash at index 0 goes to the else
        // branch.
        Locale locale = null;
        if (culture.indexOf("-") > 0) {
            String[] array = culture.split("-");
            switch (array[1].toLowerCase()) {
                case "cn":
                    locale = Locale.SIMPLIFIED_CHINESE;
                    break;
                case "tw":
                case "hk":
                    locale = Locale.TRADITIONAL_CHINESE;
                    break;
                default:
                    locale = new Locale(array[0].toLowerCase());
                    break;
            }
        } else {
            locale = new Locale(culture.toLowerCase());
            // The exact, case-sensitive code "br" is replaced by Portuguese with region BR on API
            // 21 and above. Older devices keep Locale("br").
            if (culture.equals("br")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    locale = new Locale.Builder().setLanguage("pt").setRegion("BR").build();
                }
            }
        }

        // Both the JVM default and the activity's resource configuration are changed, so strings
        // loaded afterwards use the chosen language.
        Locale.setDefault(locale);
        Configuration config = mContext.getResources().getConfiguration();
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        config.locale = locale;
        mContext.getResources().updateConfiguration(config, dm);
    }

    /**
     * Read the Culture information (language information) corresponding to the currently saved user configuration
     */
    private String getProfileCulture() {
        String profileCulture;
        // mDraroNexApp is assigned only in startPageBiz. Before that, this branch is never taken.
        if (this.mDraroNexApp != null && this.mDraroNexApp.getEnvironment().getSettings().getUserProfile() != null) {
            profileCulture = this.mDraroNexApp.getEnvironment().getSettings().getUserProfile().getCulture();
        } else {
            ApplicationProfile profile = ApplicationProfileStorage.load(mContext, true);
            profileCulture = profile != null ? profile.getUserProfile().getCulture() : "";
        }
        return profileCulture;
    }

    /**
     * show
     */
    public void show() {
        if (this.mDialog == null || this.mDialog.isShowing()) {
            return;
        }
        // The dialog is shown before the window is set up, so the content view set afterwards
        // replaces the layout the AlertDialog installs when first shown.
        this.mDialog.show();
        initPageWindow();
        startPageBiz();
    }

    /**
     * Hide
     */
    public void hide() {
        // Nulling the dialog makes later show() calls return early. The step objects are dropped,
        // but a callback already in progress is not cancelled here.
        if (this.mDialog != null) {
            this.mDialog.dismiss();
            this.mDialog = null;
        }
        if (mClientConfigController != null) {
            mClientConfigController = null;
        }
        if (mVciBinFileChecker != null) {
            mVciBinFileChecker = null;
        }
        if (mLocalPackageInstaller != null) {
            mLocalPackageInstaller = null;
        }
        if (mUIPackageInstaller != null) {
            mUIPackageInstaller = null;
        }
    }

    private void initPageWindow() {
        Window window = mDialog.getWindow();
        window.setContentView(mContentView);
        window.setBackgroundDrawableResource(R.color.transparent);
        WindowManager.LayoutParams attr = window.getAttributes();
        attr.width = WindowManager.LayoutParams.MATCH_PARENT;
        attr.height = WindowManager.LayoutParams.MATCH_PARENT;
        attr.gravity = Gravity.CENTER;
        // Assigning flags replaces any existing flags. Combined with a dim amount of 0, nothing
        // behind the page is darkened.
        attr.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        attr.windowAnimations = R.style.StartPageAnim;
        window.setAttributes(attr);
        window.setDimAmount(0f);
    }

    /**
     * Launch the launch page business
     */
    private void startPageBiz() {
        // The later steps all read the environment from mDraroNexApp, so it must be assigned before
        // the chain starts.
        this.mDraroNexApp = (DiagnosticApplication) this.mContext.getApplication();
        this.mDraroNexApp.getEnvironmentBuilder().setContext(mContext);
        startCheckInstalledPackage();
    }

    /**
     * The chain goes straight on to startCoreBiz when the root is missing, when nothing matches,
     * or when an exception escapes. It waits on the popup only when at least one matching entry
     * was found and processed.
     */
    private void startCheckInstalledPackage() {
        try {
            String rootPath = DiagnosticPackageFileManager.getInstalledPackageRoot(mContext);
            File fileRoot = new File(rootPath);
            if (fileRoot.exists()) {
                File[] filePackages = fileRoot.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        // These are entries whose single file name contains backslash-separated
                        // segments beginning "Vehicles\", not real subdirectories.
                        return pathname.getName().contains("Vehicles\\");
                    }
                });

                if (!ArrayUtil.isArrayNullOrEmpty(filePackages)) {
                    for (File filePackage : filePackages) {
                        String fileName = filePackage.getName();
                        boolean deleteFile = FileUtils.deleteFile(filePackage.getPath());
                        Log.d("StartPage", "File: " + filePackage.getPath() + ", Delete: " + deleteFile);

                        if (!TextUtils.isEmpty(fileName)) {
                            // The regex splits on one backslash. For example, "Vehicles\A\B\c.ini"
                            // gives four parts, and rootPath/Vehicles/A/B is then deleted. Names
                            // with fewer than three parts only have the entry itself removed.
                            String[] listName = fileName.split("\\\\");
                            if (listName.length >= 3) {
                                String packageName = listName[0] + File.separator + listName[1] + File.separator + listName[2];
                                boolean deleteDirectory = FileUtils.deleteDirectory(rootPath + File.separator + packageName);
                                Log.d("StartPage", "Package: " + packageName + ", Delete: " + deleteDirectory);
                            }
                        }
                    }
                    showCheckInstalledPackageResult();
                    return;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        startCoreBiz();
    }

    private void showCheckInstalledPackageResult() {
        // If the popup or its OK button is missing from the layout, the chain continues without
        // waiting. Otherwise it resumes only when the user presses OK.
        if (mContentView != null && mContentView.findViewById(R.id.page_popup) != null) {
            mContentView.findViewById(R.id.page_popup).setVisibility(View.VISIBLE);
            if (mContentView.findViewById(R.id.btn_popup_ok) != null) {
                mContentView.findViewById(R.id.btn_popup_ok).setOnClickListener(v -> {
                    mContentView.findViewById(R.id.page_popup).setVisibility(View.INVISIBLE);
                    startCoreBiz();
                });
                ((Button) mContentView.findViewById(R.id.btn_popup_ok)).setText(R.string.button_ok);
                if (mContentView.findViewById(R.id.tv_popup_title) != null) {
                    ((AppCompatTextView) mContentView.findViewById(R.id.tv_popup_title)).setText(R.string.title);
                }
                if (mContentView.findViewById(R.id.tv_popup_content) != null) {
                    ((AppCompatTextView) mContentView.findViewById(R.id.tv_popup_content)).setText(R.string.tips_start_page_check_package_tips);
                }
                return;
            }
        }
        startCoreBiz();
    }

    private void startCoreBiz() {
        // Everything after this point starts on a pool thread. UI changes must therefore go
        // through updatePageUi.
        ThreadPoolUtil.execute(() -> {
            startGetClientConfigBiz();
        });
    }

    /**
     * Get basic information
     */
    private void startGetClientConfigBiz() {
        if (this.mClientConfigController == null) {
            // The controller is created once per page and reused if this step runs again. It needs
            // the environment, which startPageBiz has already set up.
            this.mClientConfigController = new ClientConfigController(this.mDraroNexApp.getEnvironment());
        }
        // Only the completion callback moves the chain forward. Progress and error are ignored
        // here, so an error leaves the page at this step.
        this.mClientConfigController.getClientConfig(new CompressHelper.OnUnzipProgressListener() {
            @Override
            public void onUnzipProgress(int progress) {
            }

            @Override
            public void onUnzipEntryName(String name) {
            }

            @Override
            public void onUnzipCompleted() {
                startCheckVciBinFileBiz();
            }

            @Override
            public void onUnzipError() {
            }
        });
    }

    private void startCheckVciBinFileBiz() {
        if (this.mVciBinFileChecker == null) {
            this.mVciBinFileChecker = new VciBinFileChecker(this.mDraroNexApp.getEnvironment());
        }
        // As with client config, only onUnzipCompleted moves on to the local package install. An
        // error stops the chain at this step.
        this.mVciBinFileChecker.checkVciBinFile(new CompressHelper.OnUnzipProgressListener() {
            @Override
            public void onUnzipProgress(int progress) {
            }

            @Override
            public void onUnzipEntryName(String name) {
            }

            @Override
            public void onUnzipCompleted() {
                startInstallLocalPackageBiz();
            }

            @Override
            public void onUnzipError() {
            }
        });
    }

    /**
     * Installing Pre-Installed Car Packages Locally
     */
    private void startInstallLocalPackageBiz() {
        if (this.mLocalPackageInstaller == null) {
            // Unlike the other steps, this installer is built without the environment.
            this.mLocalPackageInstaller = new LocalPackageInstaller();
        }
        this.mLocalPackageInstaller.installPackage(new OnUnzipProgressListener() {
            @Override
            public void onUnzipProgress(int percentage) {
                // This is the first step that reports progress. The percentage is shown under
                // LOCAL_PACKAGE_INSTALL, which makes the progress container visible.
                updatePageUi(LOCAL_PACKAGE_INSTALL, percentage);
            }

            @Override
            public void onUnzipEntryName(String name) {

            }

            @Override
            public void onUnzipCompleted() {
                // The first UI install attempt is a normal upgrade, not a restore.
                startInstallUIBiz(false);
            }

            @Override
            public void onUnzipError() {
            }
        });
    }

    /**
     * Updating/Installing UI Component Packages
     */
    private void startInstallUIBiz(boolean isRestoring) {
        // Creating the installer and the ApplicationContext happens only on the first call. The
        // retry from onUnzipError reuses both.
        if (this.mUIPackageInstaller == null) {
            this.mUIPackageInstaller = new UIPackageInstaller(this.mDraroNexApp.getEnvironment());
            initApplicationContext();
        }
        this.mUIPackageInstaller.installLatestUI(isRestoring, new CompressHelper.OnUnzipProgressListener() {
            @Override
            public void onUnzipProgress(int progress) {
                // A restoring attempt shows the restoring text for the same percentages, so the
                // user can tell a retry from the first attempt.
                updatePageUi(isRestoring ? UI_VERSION_UPGRADE_RESTORING : UI_VERSION_UPGRADE, progress);
            }

            @Override
            public void onUnzipEntryName(String name) {

            }

            @Override
            public void onUnzipCompleted() {
                Log.e("PluginCore", "onUnzipCompleted=====" + Thread.currentThread().getName());
                startLoadMainPageBiz();
            }

            @Override
            public void onUnzipError() {
                // Any UI install error starts another attempt in restoring mode through the same
                // installer and callback. Repeated errors keep retrying in that mode.
                startInstallUIBiz(true);
            }
        });
    }

    private void initApplicationContext() {
        // The static field keeps a single ApplicationContext per process, even if more than one
        // StartPage reaches this step.
        if (DiagnosticApplicationPlugin.applicationContext == null) {
            Log.d("PluginCore", "initApplicationContext>>>>>>>>>>>>>>>>>>>");
            DiagnosticApplicationPlugin.applicationContext = new ApplicationContext(this.mDraroNexApp.getEnvironmentBuilder());
            DiagnosticApplicationPlugin.applicationContext.start();
            DiagnosticApplicationPlugin.applicationContext.getLegacyVCIDetector().startDetectImmediately(1500L);
        }
    }

    private void startLoadMainPageBiz() {
        // loadMainPage runs on whatever thread delivered onUnzipCompleted. The tips are then
        // hidden a second later through the handler.
        if (this.mContext != null) {
            this.mContext.loadMainPage();
            if (this.mUIHandler == null) {
                return;
            }
            // The dialog is not dismissed here; this only hides the progress bar and tips.
            // Dismissal is left to whoever calls hide().
            this.mUIHandler.sendEmptyMessageDelayed(LOADING_MAIN_PAGE, 1000);
        }
    }
}
