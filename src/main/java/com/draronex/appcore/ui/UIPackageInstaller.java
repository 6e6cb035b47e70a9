/*
 * Installs UI packages delivered as zip archives into one base directory and records the newest
 * installed package in the application settings. prepareUIPackage gathers zips from the base
 * directory, or from the external-storage UI directory when the base has none. It installs and
 * deletes each one, then removes every package directory except the newest. install unzips into
 * the base directory and, on success, saves the newest package's manifest.json as the current
 * UIPackage. On failure it prunes directories back to the one already registered. uninstall
 * removes a package directory looked up by version code.
 */
package com.draronex.appcore.ui;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.fs.UIPackageFileManager;
import com.draronex.diagnostic.fwcom.io.CompressHelper;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.settings.ApplicationSettings;
import com.draronex.settings.UIPackage;

import java.io.File;
import java.io.FileFilter;

public class UIPackageInstaller {
    private Context context;
    private String uiBaseDir;

    private ApplicationSettings applicationSettings;

    public UIPackageInstaller(Context context, ApplicationSettings applicationSettings) {
        this.context = context;
        // The base directory is resolved once here; every later install, prune and lookup works on
        // this path.
        this.uiBaseDir = UIPackageFileManager.getUIDir(context);
        this.applicationSettings = applicationSettings;
    }

    public Context getContext() {
        return this.context;
    }

    public String getUiBaseDir() {
        return this.uiBaseDir;
    }

    public void prepareUIPackage() {

        File[] uiFiles = null;


        uiFiles = FileUtils.findFiles(uiBaseDir, null, "zip");


        if (uiFiles == null || uiFiles.length == 0) {
            String uiDir = UIPackageFileManager.getUIDirFromExternalStorage(this.context);
            // A missing external directory means there is nothing to install, so the newest-only
            // pruning below is skipped as well.
            if (!new File(uiDir).exists())
                return;
            uiFiles = FileUtils.findFiles(uiDir, null, "zip");
            if (uiFiles == null || uiFiles.length == 0) return;
        }
        //执行zip包解压安装
        for (File f : uiFiles) {
            this.install(f.getPath());
            FileUtils.deleteFile(f.getPath());
        }
        //只保留最新的版本;
        File[] all = UIPackageFileManager.getAllUIPackageDir(this.uiBaseDir);
        if (all != null && all.length > 1) {
            // Directories are compared with the newest path as strings, so both must be formed the
            // same way for the newest one to be kept.
            String newuiDir = UIPackageFileManager.getNewestUIDir(this.uiBaseDir);
            for (File f : all) {
                if (!f.getPath().equals(newuiDir)) {
                    try {
                        FileUtils.deleteDirectory(f.getPath());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public boolean install(String packPath) {
        boolean unzipped = false;
        try {
            if (!FileUtils.fileExists(this.uiBaseDir)) {
                FileUtils.createDir(this.uiBaseDir);
            }

            try {
                // An exception from unzip is caught here and leaves unzipped false, which leads to
                // the pruning path below. Only a failure while creating the base directory returns
                // false at once.
                if (CompressHelper.unzip(packPath, this.uiBaseDir)) {
                    // Runs only after a successful unzip, so the settings are refreshed from a
                    // directory set that already includes this archive.
                    this.updateUIPackageInformation();
                    unzipped = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        if (unzipped) {
            try {
                FileUtils.delete(packPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        // 解压失败：只保留当前已登记的UI包目录
        try {
            UIPackage current = this.applicationSettings.getUIPackage();
            if (current == null) {
                // With no registered package, the whole base directory is removed and no UI
                // remains installed.
                FileUtils.deleteDirectory(this.uiBaseDir);
                return false;
            }
            File[] files = new File(this.uiBaseDir).listFiles(new FileFilter() {
                @Override
                public boolean accept(File f) {
                    return f.isDirectory();
                }
            });

            if (files != null && files.length > 0) {
                for (File file : files) {
                    // Every subdirectory except the registered package's path is deleted, which
                    // discards whatever the failed unzip may have left.
                    if (!file.getPath().equals(current.getPath())) {
                        FileUtils.deleteDirectory(file.getAbsolutePath());
                    }
                }
            }
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public boolean uninstall(int vuerion) {
        String uidirname = UIPackageFileManager.getUIPackageDirByVersionCode(this.uiBaseDir, vuerion);
        if (!TextUtils.isEmpty(uidirname)) {
            return FileUtils.deleteDirectory(uidirname);
        }
        return false;
    }

    private void updateUIPackageInformation() {
        String uiDir = UIPackageFileManager.getNewestUIDir(this.uiBaseDir);
        if (TextUtils.isEmpty(uiDir)) return;
        String fileName = uiDir;
        // Example: "ui/pkg" and "ui/pkg/" both give "ui/pkg/manifest.json".
        if (uiDir.endsWith("/")) {
            fileName += "manifest.json";
        } else {
            fileName += "/manifest.json";
        }

        File file = new File(fileName);
        if (!file.exists()) return;
        String json = FileUtils.readAllText(file, "UTF-8");
        if (TextUtils.isEmpty(json)) return;
        try {
            UIPackage uiPackage = JSON.parseObject(json, UIPackage.class);
            if (uiPackage != null) {
                // The stored path is the package directory itself, not the manifest, and persist()
                // writes the updated profile.
                uiPackage.setPath(uiDir);
                this.applicationSettings.getApplicationProfile(false).setUiPackage(uiPackage);
                this.applicationSettings.persist();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
