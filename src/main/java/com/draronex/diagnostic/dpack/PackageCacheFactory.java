/*
 * Holds a single process-wide IPackageCache behind synchronized static methods. Each build method
 * creates and initializes its own kind of cache (plain file, SQLite or directory scan) only while
 * no instance exists. After that, every build method returns the existing instance whatever its
 * kind and only sets its culture. getCurrentPackageCache returns null until one of the build
 * methods has run.
 */
package com.draronex.diagnostic.dpack;

import android.content.Context;

import com.draronex.diagnostic.dpack.cache.FilePackageCache;
import com.draronex.diagnostic.dpack.cache.FilePackageCacheEx;
import com.draronex.diagnostic.dpack.cache.IPackageCache;
import com.draronex.diagnostic.dpack.cache.sqlite.SqlitePackageCache;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;

/**
 * PackageCache 创建工厂
 */
public final class PackageCacheFactory {

    private static final String TAG = "PackageCache";

    /**
     * 当前的 IPackageCache
     */
    private static IPackageCache instance;

    public static synchronized IPackageCache getCurrentPackageCache() {
        return instance;
    }

    /**
     * 创建一个基于文件的 PackageCache
     *
     * @param currentCulture
     * @param context
     * @return
     */
    public static synchronized IPackageCache buildPackageCache(String currentCulture, Context context) {
        // The first build call fixes the cache type for the process; for example, calling
        // buildSqlitePackageCache after buildPackageCache still returns the file-based cache.
        if (instance == null) {
            String patchPath = DiagnosticPackageFileManager.getInstalledPackageCacheFile(context);
            instance = new FilePackageCache(patchPath);
            instance.init();
        }
        // Runs on every call, also when the instance already existed, so the latest caller's
        // culture wins.
        instance.setCulture(currentCulture);
        return instance;
    }

    /**
     * 创建一个基于文件的 PackageCache
     *
     * @param filePath
     * @param currentCulture
     * @return
     */
    public static synchronized IPackageCache buildPackageCache(String filePath, String currentCulture) {
        if (instance == null) {
            instance = new FilePackageCache(DiagnosticPackageFileManager.getInstalledPackageCacheFile(filePath));
            instance.init();
        }
        instance.setCulture(currentCulture);
        return instance;
    }

    /**
     * 创建一个基于 SQLite 的 PackageCache
     *
     * @param currentCulture
     * @param context
     * @return
     */
    public static synchronized IPackageCache buildSqlitePackageCache(String currentCulture, Context context) {
        if (instance == null) {
            instance = new SqlitePackageCache(context);
            instance.init();
        }
        instance.setCulture(currentCulture);
        return instance;
    }

    public static synchronized IPackageCache buildFilePackageCacheEx(String currentCulture, Context context) {
        if (instance == null) {
            String filePath = DiagnosticPackageFileManager.getInstalledPackageRoot(context);
            // This cache gets the culture in its constructor because the directory scan run by
            // init reads it; setCulture below sets it again.
            instance = new FilePackageCacheEx(currentCulture, filePath);
            instance.init();
        }
        instance.setCulture(currentCulture);
        return instance;
    }
}
