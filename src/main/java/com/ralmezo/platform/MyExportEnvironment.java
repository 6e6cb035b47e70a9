/*
 * Supplies a native diagnosis package with the host-side environment: an Android context, a
 * private "DRARONEX" preferences file and the app's internal files directory as a writable temp
 * location. Callbacks sit in one list guarded by a single lock object, and each trigger method
 * walks that list under the lock, printing and swallowing any exception from one callback so the
 * rest are still called. Setting the package info derives the assembly path, and
 * setDiagnosisPackageAssembly then derives the executable path inside the temp directory, so the
 * two paths change together. The asset copy helpers write into the temp directory and return "" on
 * any failure, while firmware versions are read as two low-byte-first bytes at an offset chosen by
 * the VCI type.
 */
package com.ralmezo.platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Environment;
import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 宿主环境实现
 */
public class MyExportEnvironment {

    /**
     * Kept for asset access; getVciFirmwareVersion returns 0 when it is null, but the static
     * readers use ContextHolder's context instead.
     */
    private Context context;
    /**
     * Every add, remove and trigger synchronizes on callbackSyncroot before touching this list.
     */
    private List<DiagnosisNativeCallback> callbacks;
    private Object callbackSyncroot;
    private SharedPreferences sharedPreferences;
    private String tempFileDirectory;// 在宿主程序中可以读写的临时文件生成目录
    private DiagnosticPackageInfo packageInfo;// 车型诊断包信息
    private String diagnosisPackageAssembly;// 要在宿主程序中加载的程序集（.so文件）的存储路径
    /**
     * Recomputed on every call to setDiagnosisPackageAssembly; it is only the temp directory
     * joined with the assembly's file name.
     */
    private String executablePackageAssembly;// 要在宿主程序中执行的的程序集（.so文件）的路径，指的是在宿主程序中可以读写的路径

    /**
     * Preferences go to the private "DRARONEX" file and temporary files to the app's internal files
     * directory, which the app can always read and write.
     */
    public MyExportEnvironment(Context context) {
        sharedPreferences = context.getSharedPreferences("DRARONEX", Context.MODE_PRIVATE);
        tempFileDirectory = context.getFilesDir().getAbsolutePath();
        this.context = context;
        this.callbacks = new ArrayList<DiagnosisNativeCallback>();
        this.callbackSyncroot = new Object();
    }

    /**
     * 获取安卓上下文对象
     *
     * @return
     */
    public Context getContext() {
        return context;
    }

    /**
     * 获取运行时临时文件存放目录
     *
     * @return
     */
    public String getTempFileDirectory() {
        return tempFileDirectory;
    }

    /**
         * 获取外部存储目录
         *
         * @return
         */
    public String getExternalStorageDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

        /**
         * 添加诊断服务回调
         *
         * @param callback
         */
    public void addCallback(DiagnosisNativeCallback callback) {
        // The contains check keeps each callback at most once, so a duplicate add does nothing.
        synchronized (callbackSyncroot) {
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }
    }

    /**
         * 移除诊断服务回调
         *
         * @param callback
         */
    public void removeCallback(DiagnosisNativeCallback callback) {
        synchronized (callbackSyncroot) {
            // Removing a callback that was never added leaves the list unchanged.
            if (callbacks.contains(callback)) {
                callbacks.remove(callback);
            }
        }
    }

    /**
     * 触发动态链接库准备好了
     */
    public void triggerNativeMessagePrepared() {
        // The lock is held while every callback runs, so other threads calling addCallback or
        // removeCallback wait until all callbacks have returned.
        synchronized (callbackSyncroot) {
            for (DiagnosisNativeCallback callback : callbacks) {
                try {
                    callback.onNativeMessagePrepared();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 触发VCI固件升级进度改变
     *
     * @param total
     */
    public void triggerVCIFirmwareUpgradeProgressChanged(int total) {
        // The same total value is passed unchanged to every registered callback in registration
        // order.
        synchronized (callbackSyncroot) {
            for (DiagnosisNativeCallback callback : callbacks) {
                try {
                    callback.onVCIFirmwareUpgradeProgressChanged(total);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 触发Zoo固件升级进度改变
     *
     * @param total
     */
    public void triggerZooFirmwareUpgradeProgressChanged(int total) {
        synchronized (callbackSyncroot) {
            for (DiagnosisNativeCallback callback : callbacks) {
                try {
                    callback.onZooFirmwareUpgradeProgressChanged(total);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 关闭动态链接库完成
     */
    public void triggerCloseDynamicLibraryCompleted() {
        synchronized (callbackSyncroot) {
            // A copy: a callback removes itself once its library is closed.
            for (DiagnosisNativeCallback callback : new ArrayList<>(callbacks)) {
                try {
                    callback.onCloseDynamicLibraryCompleted();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 获取车型包信息
     *
     * @return
     */
    public DiagnosticPackageInfo getPackageInfo() {
        return packageInfo;
    }

    /**
     * 设置车型包信息
     *
     * @param packageInfo
     */
    public void setPackageInfo(DiagnosticPackageInfo packageInfo) {
        this.packageInfo = packageInfo;
        // A null package info is stored, but both assembly paths keep their previous values.
        if (packageInfo == null) {
            return;
        }
        // Example: install path "/data/pkg" with an empty entry assembly gives
        // "/data/pkg/libscan.so", and the executable path becomes the temp directory plus
        // "/libscan.so".
        if (TextUtils.isEmpty(packageInfo.getEntryAssembly())) {
            setDiagnosisPackageAssembly(this.packageInfo.getInstallPath() + "/libscan.so");
        } else {
            setDiagnosisPackageAssembly(this.packageInfo.getEntryAssembly());
        }
    }

    /**
     * 获取车型包主程序集（加载代码的so文件）路径
     *
     * @return
     */
    public String getDiagnosisPackageAssembly() {
        return diagnosisPackageAssembly;
    }

    /**
     * 设置车型包主程序集（加载代码的so文件）路径
     */
    public void setDiagnosisPackageAssembly(String diagnosisPackageAssembly) {
        this.diagnosisPackageAssembly = diagnosisPackageAssembly;
        // The field must be assigned first because translateAssemblyPath reads
        // diagnosisPackageAssembly rather than taking it as an argument.
        this.executablePackageAssembly = translateAssemblyPath();
    }

    /**
     * 获取可执行的车型包主程序集（加载代码的so文件）路径
     *
     * @return
     */
    public String getExecutablePackageAssembly() {
        return executablePackageAssembly;
    }

    /**
     * 将主程序集的路径转换为应用可执行的路径
     *
     * @return
     */
    public String translateAssemblyPath() {
        // Only the name that FileUtils.getFileName returns is kept, so "/sdcard/x/libscan.so" maps
        // to "<filesDir>/libscan.so", and two packages whose assemblies share a file name map to
        // the same path.
        return tempFileDirectory + "/" + FileUtils.getFileName(diagnosisPackageAssembly);
    }

    /**
     * 将Asset目录中的资源文件复制到可读写目录中来
     *
     * @param fileName
     * @return 表示复制后得文件的存储路径，即tempFileDirectory + / + fileName
     */
    public String copyAssetResourceFileToReadableDirectory(String fileName) {
        // Returns "" without touching assets, the same value used for every failure, so callers
        // test for an empty result.
        if (TextUtils.isEmpty(fileName)) {
            return "";
        }
        InputStream inputStream;
        try {
            inputStream = context.getAssets().open(fileName);
        } catch (IOException e) {
            // 资源文件不存在
            return "";
        }
        // The asset name is used as a path under the temp directory, so a name with folders keeps
        // those folders.
        String newFilePath = tempFileDirectory + "/" + fileName;
        String result = "";
        try {
            // Success is judged by a non-empty return from saveStream, but the value handed back
            // is the computed newFilePath, not savedPath.
            String savedPath = FileUtils.saveStream(inputStream, newFilePath);
            if (!TextUtils.isEmpty(savedPath)) {
                result = newFilePath;
            }
        } catch (IOException e) {
            result = "";
        }
        // The stream is closed whatever the save outcome, and a close failure does not change the
        // result.
        try {
            inputStream.close();
        } catch (IOException e) {
            // 忽略关闭异常
        }
        return result;
    }

    /**
     * 在assets中按忽略大小写查找文件，找不到时改用vci.bin
     *
     * @param fileName
     * @return
     */
    public String copyAssetResourceFileToReadableDirectoryVCI(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return "";
        }
        InputStream inputStream;
        try {
            AssetManager assetManager = context.getAssets();
            // Only the asset root is listed; the first name that matches ignoring case wins and
            // replaces fileName, so "VCIA.BIN" resolves to an asset spelled "vcia.bin" and the
            // copy uses that spelling.
            String[] fileNames = assetManager.list("");
            boolean found = false;
            for (String s : fileNames) {
                if (s.toLowerCase().equals(fileName.toLowerCase())) {
                    fileName = s;
                    found = true;
                    break;
                }
            }
            if (!found) {
                // With no match the copy falls back to vci.bin and is saved under that name, not
                // the requested one; if vci.bin is also absent, open throws and "" is returned.
                fileName = "vci.bin";
            }
            inputStream = assetManager.open(fileName);
        } catch (IOException e) {
            // 资源文件不存在
            e.printStackTrace();
            return "";
        }
        // Built from the resolved asset name, so it can differ from the argument in case or be
        // vci.bin.
        String newFilePath = tempFileDirectory + "/" + fileName;
        String result = "";
        try {
            String savedPath = FileUtils.saveStream(inputStream, newFilePath);
            if (!TextUtils.isEmpty(savedPath)) {
                result = newFilePath;
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = "";
        }
        try {
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 判断设备（VCI）固件是否已经下载到宿主本地
     *
     * @param vciSeriesNumber 设备模块唯一序列号
     * @return 表示当前设备的固件是否已经下载下来
     */
    public boolean isVCIFirmwareDownloaded(String vciSeriesNumber) {
        if (TextUtils.isEmpty(vciSeriesNumber)) {
            return false;
        }
        // Download flags are keyed by serial number alone in the shared "DRARONEX" file; an empty
        // serial always reads as not downloaded.
        return sharedPreferences.getBoolean(vciSeriesNumber, false);
    }

    /**
     * 设置设备固件是否已经下载到宿主本地
     *
     * @param vciSeriesNumber 设备模块唯一序列号
     * @param isDownloaded    表示要设置的下载状态
     */
    public void setVCIFirmwareDownloaded(String vciSeriesNumber, boolean isDownloaded) {
        // Unlike the reader, no empty check is done; apply updates the in-memory preferences at
        // once and writes to disk in the background.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(vciSeriesNumber, isDownloaded);
        editor.apply();
    }

    /**
     * 清理应用存储的状态数据
     * 这里主要是清理设备（VCI）固件的下载状态
     */
    public void clear() {
        // This removes every key in the "DRARONEX" file, so the download flags of all serial numbers
        // reset together.
        sharedPreferences.edit().clear().apply();
    }

    /**
     * 获取VCI中内置的固件版本
     *
     * @param category
     * @return
     */
    public short getVciFirmwareVersion(String category) {
        // Zero doubles as the failure value, so a missing context, a missing file and a stored
        // version of 0 look the same to callers.
        if (this.context == null) {
            return 0;
        }
        short version = 0;
        InputStream inputStream = null;
        try {
            // bin文件存在时从文件中取值，否则从assets中取
            String binFolder = ContextHolder.getContext().getFilesDir().getPath() + File.separator + "bins";
            File binFile = new File(binFolder + File.separator + category);
            if (binFile.exists()) {
                // The path helper opens and closes its own stream, so inputStream stays null here
                // and the finally block closes nothing.
                version = getVciFirmwareVersionForPath(category, binFolder + File.separator + category);
            } else {
                //VCI设备信息
                inputStream = context.getAssets().open(category);
                // getVciFirmwareCode closes the stream itself, and the finally block closes it
                // again.
                version = getVciFirmwareCode(category, inputStream);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {//关闭IO
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return version;
    }

    /**
     * Reads only from assets, skipping the "bins" folder check, and returns 0 when ContextHolder
     * has no context or the asset cannot be read.
     */
    public static short getVciFirmwareVersionForAssets(String category) {
        Context context = ContextHolder.getContext();
        if (context == null) {
            return 0;
        }
        short version = 0;
        InputStream inputStream = null;
        try {
            //VCI设备信息
            inputStream = context.getAssets().open(category);
            version = getVciFirmwareCode(category, inputStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {//关闭IO
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return version;
    }

    /**
     * 从bin文件中获取版本号
     */
    public static short getVciFirmwareVersionForPath(String vicType, String binPath) {
        Context context = ContextHolder.getContext();
        if (context == null) {
            return 0;
        }
        short version = 0;
        InputStream inputStream = null;
        try {
            //VCI设备信息
            inputStream = new FileInputStream(binPath);
            version = getVciFirmwareCode(vicType, inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {//关闭IO
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return version;
    }

    /**
     * 从输入流中获取指定的版本号
     * 根据VCI类型的不同其offset也不同
     *
     * @param vicType     VCI 类型
     * @param inputStream 文件流
     * @return 指定的版本号
     */
    private static short getVciFirmwareCode(String vicType, InputStream inputStream) {
        short version = 0;
        try {
            long skip = 4098;
            // Matching ignores case and uses an English locale so the uppercase conversion does
            // not depend on the device language; null, empty and other types keep offset 4098.
            boolean isVCIAorB = !TextUtils.isEmpty(vicType)
                    && (vicType.toUpperCase(Locale.ENGLISH).startsWith("VCIA")
                    || vicType.toUpperCase(Locale.ENGLISH).startsWith("VCIB"));
            if (isVCIAorB) {
                skip = 0x3002;
            }
            // If the stream ends before the offset, read fills nothing and both bytes stay zero,
            // giving version 0.
            byte[] bytes = new byte[2];
            inputStream.skip(skip);
            inputStream.read(bytes);

            version = 0;
            // Example: bytes {0x34, 0x12} give 0x12 shifted left 8 then OR 0x34, i.e. 0x1234 =
            // 4660; a high byte of 0x80 or more yields a negative short, as {0x00, 0x80} gives
            // -32768.
            version = (short) (version | (bytes[1] & 0xff));
            version = (short) (version << 8);
            version = (short) (version | (bytes[0] & 0xff));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return version;
    }
}
