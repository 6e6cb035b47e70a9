/*
 * Resolves where installed diagnostic packages, their JSON cache, downloads and operating records
 * live, and offers two small text-file helpers. Most roots come from
 * Utils.isSecurePartitionValid(): the fixed /diagnose/Draronex tree when it is true, and the
 * internal files directory otherwise. The String overloads join that root with a Diagnosis
 * subfolder. Two path methods create folders as a side effect: getInstalledPackageCacheDir(String)
 * and getOperatingRecordPath. saveFile writes text asynchronously, and readLocalJson reads a whole
 * file back as a UTF-8 string.
 */
package com.draronex.diagnostic.fs;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.draronex.diagnostic.fwcom.AppUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;

public final class DiagnosticPackageFileManager {
    public static final String INSTALLED_PAKCAGE_CACHE_DIR = "packcache";
    public static final String INSTALLED_PAKCAGE_CACHE_FILE_NAME = "installedpackages.json";
    public static final String DOWNLOAD_PACKAGE_CACHE_DIR = "Download";

    /**
     * Joins the root with Diagnosis/packcache, so "/r" gives "/r/Diagnosis/packcache", then tries
     * to create that final folder.
     */
    public static String getInstalledPackageCacheDir(String basePath) {
        String cacheDir;
        if (basePath.endsWith("/"))
            cacheDir = basePath + "Diagnosis" + "/" + INSTALLED_PAKCAGE_CACHE_DIR;
        else
            cacheDir = basePath + "/" + "Diagnosis" + "/" + INSTALLED_PAKCAGE_CACHE_DIR;

        File file = new File(cacheDir);
        // mkdir makes only the last path level and its result is ignored. The folder therefore
        // appears only when Diagnosis already exists under the root, and the path is returned
        // either way.
        if(!file.exists()) {
            file.mkdir();
        }

        return cacheDir;
    }

    public static String getInstalledPackageCacheDir(Context context) {
        String basePath;
        if (Utils.isSecurePartitionValid()) {
            basePath = "/diagnose/Draronex";
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                basePath = context.getFilesDir().getPath();
            } else {
                basePath = context.getFilesDir().getAbsoluteFile().getPath();
            }
        }
        return getInstalledPackageCacheDir(basePath);
    }

    /**
     * Appends installedpackages.json to the cache folder, which the call above creates when it
     * can.
     */
    public static String getInstalledPackageCacheFile(String basePath) {
        return getInstalledPackageCacheDir(basePath) + "/" + INSTALLED_PAKCAGE_CACHE_FILE_NAME;
    }

    public static String getInstalledPackageCacheFile(Context context) {
        return getInstalledPackageCacheDir(context) + "/" + INSTALLED_PAKCAGE_CACHE_FILE_NAME;
    }

    /**
     * Returns the same path as getInstalledPackageCacheFile(context), so the secure-partition or
     * internal root chosen there applies here too.
     */
    public static String getInstalledPackageCacheFileFromExternalStorage(Context context) {
        return getInstalledPackageCacheFile(context);

    }

    /**
     * Uses the same join as the cache folder but with Download as the subfolder, and creates
     * nothing.
     */
    public static String getDownloadPackageCacheDir(String basePath) {
        String downloadCacheDir;
        if (basePath.endsWith("/"))
            downloadCacheDir = basePath + "Diagnosis" + "/" + DOWNLOAD_PACKAGE_CACHE_DIR;
        else
            downloadCacheDir = basePath + "/" + "Diagnosis" + "/" + DOWNLOAD_PACKAGE_CACHE_DIR;

        return downloadCacheDir;
    }

    public static String getDownloadPackageCacheDir(Context context){
        String basePath;
        if (Utils.isSecurePartitionValid()) {
            basePath = "/diagnose/Draronex";
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                basePath = context.getFilesDir().getPath();
            } else {
                basePath = context.getFilesDir().getAbsoluteFile().getPath();
            }
        }
        return getDownloadPackageCacheDir(basePath);
    }

    public static String getDownloadPackageCacheFromExternalStorage(Context context) {
        return getDownloadPackageCacheDir(context);
    }

    /**
     * Returns "/diagnose/Draronex/DRARONEX" when the secure partition is valid, otherwise the internal
     * root.
     */
    public static String getInstalledPackageRoot(Context context) {
        if (Utils.isSecurePartitionValid()) {
            return getInstalledPackageSecureRoot();
        }
        return getInstalledPackageInternalRoot(context);
    }

    public static String getInstalledPackageInternalRoot(Context context) {
        String rootDir = Environment.getExternalStorageDirectory().getPath();
        // Package names containing "A30UK" in any case keep the shared storage root. All others
        // use the internal files directory. "/DRARONEX" is appended either way, e.g. "<files>/DRARONEX".
        if (!AppUtils.getPackageName(context).toUpperCase().contains("A30UK")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                rootDir = context.getFilesDir().getPath();
            } else {
                rootDir = context.getFilesDir().getAbsoluteFile().getPath();
            }
        }

        rootDir += "/DRARONEX";
        return rootDir;
    }

    public static String getInstalledPackageExternalRoot(Context context) {
        // Delegates to getInstalledPackageRoot, so the result is the secure root or internal root
        // chosen there.
        return getInstalledPackageRoot(context);
    }

    public static String getInstalledPackageSecureRoot() {
        return "/diagnose/Draronex/DRARONEX";
    }


    private static final boolean USE_RELEASE_PATH_FOREVER = true;

    public static String getExternalRoot(Context context) {
        // Returns the shared storage root plus Diagnosis with a trailing separator, so callers can
        // append a name directly.
        return Environment.getExternalStorageDirectory().getPath() + File.separator + "Diagnosis" + File.separator;
    }

    public static String getOperatingRecordPath(Context context) {
        // The record folder sits inside a .nomedia folder under that root, giving
        // <shared>/Diagnosis/.nomedia/OperatingRecord. mkdirs creates every missing level.
        String recordPath = getExternalRoot(context) + ".nomedia" + File.separator +  "OperatingRecord";
        File file = new File(recordPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return recordPath;
    }

    //将字符串写入到文本文件中
    public static void saveFile(final String info, final String savaPath) {
        // Returns at once because the folder creation and the write run on a new thread. A caller
        // that reads the file right afterwards may not see the text yet, and any exception is only
        // printed.
        new Thread() {
            @Override
            public void run() {
                // The parent folder is everything before the last '/', so savaPath must contain
                // one. Without it, lastIndexOf gives -1 and substring throws inside the thread.
                int index = savaPath.lastIndexOf("/");
                String path = savaPath.substring(0, index);
                File fileArg = new File(path);
                if (!fileArg.exists()) {
                    new File(path).mkdirs();
                }
                File file = new File(savaPath);
                BufferedWriter writer;
                try {
                    // FileWriter truncates an existing file, so each call replaces the earlier
                    // content instead of appending to it.
                    writer = new BufferedWriter(new FileWriter(file));
                    for (int i = 0; i < info.length(); i++) {
                        writer.write(info.charAt(i));
                    }
                    writer.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * 读取文本文件
     *
     * @param fileName String,文件路径
     * @return 读出来的文件内容
     */
    public static String readLocalJson(String fileName) {
        String fileContent = "";
        try {
            File f = new File(fileName);
            if (!f.exists()) {
                return "";
            }

            try (InputStream inputstream = new FileInputStream(fileName)) {
                // The buffer is sized from available() and filled by a single read, then decoded
                // as UTF-8. If an exception occurs before the decode, the empty initial value is
                // returned.
                byte[] buffer = new byte[inputstream.available()];
                inputstream.read(buffer);
                fileContent = new String(buffer, "UTF-8");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileContent;
    }

}
