package com.draronex.appcore.localpack;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.appcore.ApplicationContext;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

public class LocalPackageInstaller {
    /**
     * 日志TAG
     */
    private static final String TAG = "LocalPackInstaller";
    /**
     * 应用程序上下文对象
     */
    private ApplicationContext applicationContext;
    /**
     * 诊断数据包根目录
     */
    private File rootFile;
    /**
     * 安装根目录
     */
    private String installRootDir;
    private static final String UDISK = "/mnt/udisk";

    /**
     * 构造函数
     *
     * @param applicationContext 程序上下文对象
     */
    public LocalPackageInstaller(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
        String rootDir;
        String sdcard = Environment.getExternalStorageDirectory().getPath();
        // Below API 23 the folder sits at the shared external storage root; from API 23 it sits in
        // this app's own external files directory.
        if (Build.VERSION.SDK_INT < 23)
            rootDir = sdcard + "/Diagnosis";
        else
            rootDir = applicationContext.getContext().getExternalFilesDir(null) + "/Diagnosis";
        rootFile = new File(rootDir);
        // If creation fails, listFiles later returns null, which checkout reports as 0 packages.
        if (!rootFile.exists()) {
            FileUtils.createDir(rootDir);
        }
        // A debug environment installs into the external install root and any other environment
        // into the internal one; every install call below passes this root.
        if (applicationContext.getEnvironmentBuilder().getEnvironment().isDebug()) {
            installRootDir = DiagnosticPackageFileManager.getInstalledPackageExternalRoot(applicationContext.getContext());
        } else {
            installRootDir = DiagnosticPackageFileManager.getInstalledPackageRoot(applicationContext.getContext());
        }
    }

    /**
     * 获取可安装本地包的数量
     *
     * @return 本地包数量
     */
    public int checkout() {
        int num = 0;
        if (rootFile != null) {
            File[] files = findPackages();
            // A null listing (missing or unreadable folder) and an empty folder both give 0.
            num = files != null ? files.length : 0;
        }
        Log.d(TAG, "local package num:" + num);
        return num;
    }

    /**
     * 安装已存在的V1协议诊断请求数据包zip文件
     */
    public void installSchemaV1ZipPackages() {
        if (rootFile != null) {
            File[] files = findPackages();
            // A null or empty array makes the overload return at once, without waiting for the
            // service.
            installSchemaV1Package(files);
        }
    }

    /**
     * 复制V1协议诊断请求数据包到本地目录并安装
     *
     * @param dir 外部数据包目录
     * @return true=成功，false=失败
     */
    public boolean copySchemaV1Packages(String dir) {
        if (!TextUtils.isEmpty(dir)) {
            dir = "SchemaV1://" + dir;
            return installSchemaV1Package(dir, true);
        } else
            return false;
    }

    /**
     * 安装所有已存在的V1协议诊断请求数据包zip文件
     *
     * @param files 待安装的数据包文件列表集合
     */
    private void installSchemaV1Package(File[] files) {
        if (files != null && files.length > 0) {
            waitServiceAvailable();
            if (applicationContext.getEnvironmentBuilder().getEnvironment().isDpackServiceAvailable()) {
                for (File file : files) {
                    Log.d(TAG, "start to install local package " + file.getName());
                    // The boolean result is ignored and overwriting is off, so one failed or
                    // already installed package does not stop the loop.
                    applicationContext.getDiagnosticPackageManager().install(
                            file.getAbsolutePath(), installRootDir, false, "");
                }
            } else {
                Log.d(TAG, "dpack service still not available after wait 10 times!");
            }
        }
    }

    /**
     * 安装（或复制）指定的V1协议诊断请求数据包
     *
     * @param file      待复制的数据包文件全名，格式：SchemaV1://XXXX
     * @param overrided 本地包存在时是否覆盖本地包的安装数据
     * @return true=成功，false=失败
     */
    private boolean installSchemaV1Package(String file, boolean overrided) {
        boolean result = false;
        if (!TextUtils.isEmpty(file)) {
            waitServiceAvailable();
            if (applicationContext.getEnvironmentBuilder().getEnvironment().isDpackServiceAvailable()) {
                Log.d(TAG, "start to install/copy local package " + file);
                result = applicationContext.getDiagnosticPackageManager().install(
                        file, installRootDir, overrided, "");
            } else {
                Log.d(TAG, "dpack service still not available after wait 10 times!");
            }
        }
        return result;
    }

    /**
     * 查找指定目录下的ZIP文件列表
     *
     * @return ZIP文件列表
     */
    private File[] findPackages() {
        File[] files = null;
        if (rootFile != null) {
            FileFilter filter = new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    // The English locale keeps the lowercasing independent of the device language,
                    // so "PACK.ZIP" matches; subfolders are rejected and are not searched.
                    String name = pathname.getName().toLowerCase(Locale.ENGLISH);
                    return pathname.isFile() && name.endsWith(".zip");
                }
            };
            files = rootFile.listFiles(filter);
        }
        return files;
    }

    /**
     * 等待服务，直到服务可用或当前线程阻塞超时（5秒）
     */
    private void waitServiceAvailable() {
        // 10 polls of 500 ms each, so at most about 5 seconds. It returns as soon as the service
        // is available. An interrupt ends the wait and keeps the thread's interrupt status set.
        int timeout = 10;
        while (!applicationContext.getEnvironmentBuilder().getEnvironment().isDpackServiceAvailable()) {
            try {
                Log.d(TAG, "waiting for dpack service available...");
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            if (--timeout <= 0) {
                Log.d(TAG, "dpack service still not available after wait 10 times!");
                break;
            }
        }
    }
}
