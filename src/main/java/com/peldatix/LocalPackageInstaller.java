/*
 * Counts and installs .zip packages from a Diagnosis folder, and counts .zip files on a fixed disk
 * path. The constructor fixes that folder in rootFile and creates it if it is missing. checkout
 * and install both go through findPackages, so they see the same filter. install waits briefly for
 * the dpack service, hands each package to the package manager, and then asks the package cache to
 * re-push.
 */
package com.peldatix;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.draronex.appcore.ApplicationContext;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.File;
import java.io.FileFilter;

public class LocalPackageInstaller {
    private static final String TAG = "LocalPackInstaller";
    private static final String UDISK = "/mnt/udisk";
    private File rootFile;

    public LocalPackageInstaller() {
        Environment.getExternalStorageDirectory().getPath();
        String newRootPath;
        // Below Android 6.0 (API 23) the folder sits under the shared external storage root. From
        // 6.0 on it sits under the app's own external files directory.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                newRootPath = Environment.getExternalStorageDirectory().getPath() + "/Diagnosis";
        }else {
                newRootPath = ContextHolder.getContext().getExternalFilesDir(null) + "/Diagnosis";
        }

        rootFile = new File(newRootPath);
        if (!rootFile.exists()) {
            FileUtils.createDir(newRootPath);
        }
    }

    public int checkout() {
        int result = 0;
        File[] packages = rootFile == null ? null : findPackages();
        if (packages != null) {
            result = packages.length;
        }
        Log.d(TAG, "local package num:" + result);
        return result;
    }

    public void install(ApplicationContext context) {
        String installRootPath;
        // Debug environments install into the external installed-package root and all others into
        // the other root. The choice is made before the empty-folder checks.
        if(context.getEnvironmentBuilder().getEnvironment().isDebug()){
            installRootPath = DiagnosticPackageFileManager.getInstalledPackageExternalRoot(context.getContext());
        }
        else{
            installRootPath = DiagnosticPackageFileManager.getInstalledPackageRoot(context.getContext());
        }

        if (rootFile == null) return;
        File[] tmpFiles = findPackages();
        if (tmpFiles == null || tmpFiles.length < 1) return;
        // Polls at most 10 times with a 500 ms sleep each time, so install waits about 5 seconds
        // at most for the service.
        int watchDogCount = 10;
        while (!context.getEnvironmentBuilder().getEnvironment().isDpackServiceAvailable()) {
            try {
                Log.d(TAG, "waiting for dpack service available...");
                Thread.sleep(500);
            } catch (InterruptedException ex) {
            }
            watchDogCount--;
            if (watchDogCount <= 0) {
                Log.d(TAG, "dpack service still not available after wait 10 times!");
                break;
            }
        }
        // Checked again because the loop can also end on the watchdog. If the service is still
        // unavailable, no package is installed and the cache is not re-pushed.
        if (context.getEnvironmentBuilder().getEnvironment().isDpackServiceAvailable()) {
            for (File file : tmpFiles) {
                Log.d(TAG, "start to install local package " + file.getName());
                context.getDiagnosticPackageManager().install(file.getAbsolutePath(), installRootPath,false,"");

            }
            // Runs once, after every package in the folder has been passed to install, not once
            // per file.
            context.getLocalPackageCache().rePushPackages();
        } else {
            Log.d(TAG, "dpack service still not available after wait 10 times!");
        }
    }

    public void installFolderFromUDisk(ApplicationContext context, String folder) {
    }

    public int checkoutFolderFromUDisk() {

        int result = 0;
        // Only regular files ending in .zip in any letter case count, so BACKUP.ZIP counts and a
        // folder named x.zip does not. A missing or unreadable path gives 0.
        File[] packages = new File(UDISK).listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile() && file.getName().toLowerCase().endsWith(".zip");
            }
        });
        if (packages != null) {
            result = packages.length;
        }
        Log.d(TAG, "udisk package num:" + result);
        return result;
    }


    /**
     * Returns null when rootFile is null or the folder cannot be listed, and an empty array when
     * it holds no matching files. Callers treat both as nothing to do.
     */
    public File[] findPackages() {
        if (rootFile != null) {
            return rootFile.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.isFile() && file.getName().toLowerCase().endsWith(".zip");
                }
            });
        }
        return null;
    }
}
