/*
 * Finds the preinstalled archives and unzips them one by one into the installed-package root. Each
 * archive that unpacks is then deleted. The progress of each archive is folded into one overall
 * percentage, and then 100 and completion go to the caller's listener.
 */
package com.peldatix.splash.biz;

import android.util.Log;

import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.io.OnUnzipProgressListener;
import com.draronex.diagnostic.fwcom.io.Zip4jUtils;

import java.io.File;

/**
 * Start-page step: unpacks the preinstalled package archives, found where
 * com.peldatix.LocalPackageInstaller finds them, into the installed-package root. Progress runs
 * over all archives; completion is reported once, also when there are none.
 */
public class LocalPackageInstaller {
    private static final String TAG = "LocalPackInstaller";

    public void installPackage(OnUnzipProgressListener listener) {
        File[] packages = null;
        try {
            // If finding the archives throws, packages stays null and the method goes straight to
            // completion.
            packages = new com.peldatix.LocalPackageInstaller().findPackages();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (packages != null && packages.length > 0) {
            String installRoot = DiagnosticPackageFileManager.getInstalledPackageRoot(ContextHolder.getContext());
            for (int i = 0; i < packages.length; i++) {
                final int index = i;
                final int count = packages.length;
                // Every "/Vehicles" is removed from the target, so ".../packages/Vehicles" becomes
                // ".../packages".
                boolean ok = Zip4jUtils.unzip(packages[i].getAbsolutePath(), installRoot.replace("/Vehicles", ""), new OnUnzipProgressListener() {
                    @Override
                    public void onUnzipProgress(int progress) {
                        // Each archive gets an equal share. With 4 archives, index 2 at 50% gives
                        // (200 + 50) / 4 = 62 by integer division.
                        listener.onUnzipProgress((index * 100 + progress) / count);
                    }

                    // Completion and error of a single archive are not passed on; success is
                    // judged by unzip's return value.
                    @Override
                    public void onUnzipCompleted() {
                    }

                    @Override
                    public void onUnzipError() {
                    }

                    @Override
                    public void onUnzipEntryName(String entryName) {
                        listener.onUnzipEntryName(entryName);
                    }
                });
                Log.d(TAG, "preinstalled package " + packages[i].getName() + " installed: " + ok);
                if (ok) {
                    // Only archives that unpacked are deleted; a failed one is left in place.
                    FileUtils.deleteFile(packages[i].getAbsolutePath());
                }
            }
            listener.onUnzipProgress(100);
        }
        // Also reached when there are no archives or finding them failed, so the listener must not
        // be null.
        listener.onUnzipCompleted();
    }
}
