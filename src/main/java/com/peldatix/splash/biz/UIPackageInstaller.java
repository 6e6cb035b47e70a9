package com.peldatix.splash.biz;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.peldatix.DiagnosticApplicationPlugin;
import com.draronex.appcore.ui.EmbededUIManager;
import com.draronex.diagnostic.fs.UIPackageFileManager;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.io.CompressHelper;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.settings.ApplicationEnvironment;
import com.draronex.settings.UIPackage;

/**
 * Start-page step: installs the UI package embedded in the assets (embededui_v<name>_c<code>.zip)
 * when no UI is installed, the installed one is older, or a failed install is being restored; the
 * installed package is recorded in the settings. Completion is reported here.
 */
public class UIPackageInstaller {
    private static final String TAG = "UIPackageInstaller";
    private static final String PREFIX = "embededui";

    private final ApplicationEnvironment environment;

    public UIPackageInstaller(ApplicationEnvironment environment) {
        this.environment = environment;
    }

    public void installLatestUI(boolean restoring, CompressHelper.OnUnzipProgressListener listener) {
        Context context = ContextHolder.getContext();
        com.draronex.appcore.ui.UIPackageInstaller installer =
                new com.draronex.appcore.ui.UIPackageInstaller(context, environment.getSettings());
        // The start page creates the application context just before this step.
        EmbededUIManager embededUIManager = DiagnosticApplicationPlugin.applicationContext.getEmbededUIManager();
        String assetName = embededUIManager.getUiFileName();
        UIPackage installed = environment.getSettings().getUIPackage();
        boolean missing = installed == null || TextUtils.isEmpty(UIPackageFileManager.getNewestUIDir(installer.getUiBaseDir()));
        if (!TextUtils.isEmpty(assetName)
                && (restoring || missing || installed.getVersionCode() < embededUIManager.getUICODE())) {
            listener.onUnzipProgress(0);
            String zipPath = FileUtils.copyAssetsToDir(context, assetName, installer.getUiBaseDir());
            boolean ok = !TextUtils.isEmpty(zipPath) && installer.install(zipPath)
                    && environment.getSettings().getUIPackage() != null;
            Log.d(TAG, "embedded UI " + assetName + " installed: " + ok);
            // A failed restore is not retried again, so the start page goes on to the main page.
            if (!ok && !restoring) {
                listener.onUnzipError();
                return;
            }
            listener.onUnzipProgress(100);
        }
        listener.onUnzipCompleted();
    }
}
