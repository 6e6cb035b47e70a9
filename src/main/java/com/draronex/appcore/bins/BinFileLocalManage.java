/*
 * Keeps VCI .bin files in the app's files/bins directory up to date, driven by two scheduled
 * messages. startBinFileHotUpdate, called from onStart or when the network returns, sets a busy
 * flag and queues BIN_COPY, which copies bundled asset bins that are missing or older than the
 * packaged version and then queues BIN_CHECK. BIN_CHECK, when the network is up and the
 * no-hot-debug device flag is off, compares each server-listed bin by MD5, downloads mismatches
 * with up to three attempts and falls back to the asset copy. It then imports user-supplied bins
 * from external storage and clears the busy flag. onStop drops the cached version map.
 */
package com.draronex.appcore.bins;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.util.Log;

import com.draronex.appcore.ApplicationContext;
import com.draronex.dcloud.VciCheckService;
import com.draronex.dcloud.models.VCIVersionResult;
import com.draronex.dcloud.models.VersionParameter;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.io.TempFile;
import com.draronex.diagnostic.fwcom.log.DeviceUtil;
import com.draronex.diagnostic.fwcom.log.LogCollectionUtils;
import com.draronex.diagnostic.fwcom.net.HttpHelper;
import com.draronex.diagnostic.fwcom.net.INetworkStateWatcherCallback;
import com.draronex.settings.VCIProfile;
import com.draronex.settings.VCIProfileStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * bin文件本地管理
 * 生命周期在onStart(),onStop()；
 * 每个bin文件最多尝试下载3次，失败则从assets强制复制
 */
public class BinFileLocalManage extends FatherBinsManage implements INetworkStateWatcherCallback {

    private static final String PATH_BINS = "bins";  //bin文件存放于应用files目录下的bins/
    public static final int BIN_COPY = 10000;
    public static final int BIN_CHECK = 10001;

    private final ApplicationContext applicationContext;
    private final Context context;
    /**
     * True from startBinFileHotUpdate until BIN_CHECK finishes; while set, further start requests
     * such as repeated network-available callbacks are ignored.
     */
    private final AtomicBoolean isBusy;
    private boolean isNoHotVciDebug;

    public BinFileLocalManage(ApplicationContext environment) {
        this.applicationContext = environment;
        applicationContext.getEnvironmentBuilder().addNetworkStateListener(this);
        context = environment.getContext();
        isBusy = new AtomicBoolean(false);
        // Read once here; when true, BIN_CHECK skips the server check but still imports external
        // bins.
        isNoHotVciDebug = DeviceUtil.isNoHotVciDebug(context);

        String localRoot = context.getFilesDir().getPath() + File.separator + PATH_BINS;
        setBinRootPath(localRoot);
    }

    @Override
    protected void onStart() throws Exception {
        super.onStart();

        startBinFileHotUpdate();
    }

    public void startBinFileHotUpdate() {
        if (isBusy.get() == true) return; // 这里要保证不会多次调用
        isBusy.set(true);
        // BIN_COPY runs 50 ms later on the schedule handler and itself queues BIN_CHECK, which is
        // the step that clears the busy flag.
        sendScheduleMessage(BIN_COPY, 50);
        Log.d(TAG, "-----bin file start hot update." + isBusy.get());
    }

    public void stopBinFileHotUpdate() {
        if (isBusy.get() == false) return;
        isBusy.set(false);
        Log.d(TAG, "-----bin file stop hot update." + isBusy.get());
    }

    /**
     * Copies the whole bins directory into Diagnosis/BinLogs, but only when a 1.txt marker already
     * exists there; below API 23 the public external root is used, otherwise the app-specific
     * external files directory.
     */
    private void copyTest() {
        String nowPath = getBinRootPath();
        String logPath = "";
        if (Build.VERSION.SDK_INT < 23) {
            logPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "Diagnosis" + File.separator + "BinLogs";
        } else {
            logPath = ContextHolder.getContext().getExternalFilesDir(null) + File.separator + "Diagnosis" + File.separator + "BinLogs";
        }
        File filesPath = new File(logPath + File.separator + "1.txt");
        if (filesPath.exists()) {
            FileUtils.copyFolder(nowPath, logPath);
        }
    }


    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            case BIN_COPY:
                AssetManager mAssetManager = context.getResources().getAssets();// 得到AssetManager管理对象
                try {
                    // Lists the asset root; the copy only considers entries ending in .bin or
                    // .BIN.
                    String[] fileList = mAssetManager.list("");
                    if (fileList != null && fileList.length != 0) {
                        copyAssetsBin2Local(fileList, mAssetManager);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Queued even when the asset listing throws, so the server check and the busy-flag
                // reset still happen.
                sendScheduleMessage(BIN_CHECK, 100);

                //test
                copyTest();
                break;

            case BIN_CHECK:
                if (applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable() && !isNoHotVciDebug) {
                    checkVciBin();
                }
                // Runs whatever the network state, so externally supplied bins are imported
                // offline too; stopping afterwards lets the next start request run the whole cycle
                // again.
                copyVciBin();
                stopBinFileHotUpdate();
                break;
        }
    }

    private void checkVciBin() {
        Log.d(TAG, "-----check remote files start.");
        //检测vci配置文件版本，同步服务器上的bin文件
        String vciCheckingVerUrl = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getVciCheckingVerUri();
        VciCheckService checkService = new VciCheckService(vciCheckingVerUrl);
        VersionParameter parameter = new VersionParameter().Builder(context);
        VCIVersionResult vciVersionResult = checkService.getVciRemoteVersionInfo(parameter);

        // A missing or empty server reply returns before the profile is saved, leaving the stored
        // VCI profile as it was.
        if (vciVersionResult == null || vciVersionResult.data == null || vciVersionResult.data.size() == 0) {
            Log.d(TAG, "-----get remote files is null");
            return;
        }

        int iNumber = vciVersionResult.data.size();
        Log.d(TAG, "-----get remote files size " + iNumber);
        for (int i = 0; i < iNumber; i++) {
            // Losing the network mid-list returns at once, so the remaining files are skipped and
            // the profile below is not saved for this run.
            if (!isNetworkAvailable()) return;

            VCIVersionResult.BinsInfo binInfo = vciVersionResult.data.get(i);
            String targetMd5 = binInfo.getMd5();
            // The local name comes from the download URL, so a server entry replaces the
            // same-named bin copied from assets.
            String fileName = TempFile.getUrlFileNameEx(binInfo.getUrl());
            String localPath = getBinRootPath();
            if (!localPath.endsWith(File.separator)) localPath = localPath + File.separator;
            String filePath = localPath + fileName;
            File tempFile = new File(filePath);
            String prevMd5 = FileUtils.calculateFileMD5(tempFile, 4096);
            if (!tempFile.exists() || !prevMd5.equalsIgnoreCase(targetMd5)) {
                boolean haveFinished = false;
                // Each failed attempt (HTTP error, no file, MD5 mismatch) moves on to the next; at
                // most three attempts, ending early once the network drops.
                for (int tryTime = 0; tryTime < 3 && isNetworkAvailable(); tryTime++) {
                    try {
                        HttpHelper.downloadFlawlessFile(binInfo.getUrl(), getBinRootPath(), null);
                    } catch (HttpHelper.HttpException e) {
                        e.printStackTrace();
                        continue;
                    }
                    File file = new File(filePath);

                    if (!file.exists()) continue;

                    String md5 = FileUtils.calculateFileMD5(file, 4096);
                    // Compared case-insensitively so upper- and lower-case hex digests match.
                    if (!md5.equalsIgnoreCase(targetMd5)) {
                        LogCollectionUtils.getInstance().savebinLog("bin文件下载异常:" + fileName + ",md5效验不通过");
                        continue;
                    }

                    haveFinished = true;
                    break;
                }
                // After three failures, or when the network vanished, the bundled asset of the
                // same name overwrites whatever file is there; if no asset has that name, nothing
                // is copied.
                if (!haveFinished) {
                    AssetManager mAssetManager = context.getResources().getAssets();// 得到AssetManager管理对象
                    copyAssetsBin2LocalForce(mAssetManager, fileName);
                }
            }
        }
        //存储该配置文件
        if (iNumber > 0) {
            // The whole server list is stored, including entries whose download fell back to the
            // asset copy.
            VCIProfile vciProfile = new VCIProfile();
            vciProfile.setVciConfigs(vciVersionResult.data);
            VCIProfileStorage.saveVCIProfile(vciProfile);
        }
        Log.d(TAG, "-----check remote files completed.");
    }

    /**
     * Moves .bin files from the external vci folder into the bins directory, overwriting
     * same-named files, and then deletes each source that was copied. This only runs with
     * all-files access on API 30+, and the vci folder is created if absent.
     */
    private void copyVciBin() {
        Log.d(TAG, "-----loading custom VCI files.");
        String binPath = ContextHolder.getContext().getFilesDir().getPath() + File.separator + "bins" + File.separator;
        String binVciPath = DiagnosticPackageFileManager.getExternalRoot(ContextHolder.getContext()) + "vci";
        if (isExternalStorageManager()) {
            File vciRoot = new File(binVciPath);
            if (vciRoot.exists() == false) vciRoot.mkdirs();
            ArrayList<File> binFiles = FileUtils.getFilterSuffixFiles(binVciPath, ".bin");
            if (binFiles != null && binFiles.size() > 0) {
                for (File binFile : binFiles) {
                    // The source is deleted only when copyFile returns a non-empty string, so a
                    // copy that yields an empty result leaves it in place for the next run.
                    if (!FileUtils.copyFile(binFile.getPath(), binPath + binFile.getName()).isEmpty()) {
                        FileUtils.deleteFile(binFile.getPath());
                    }
                }
            }
        }
    }

    private boolean isExternalStorageManager() {
        if (Build.VERSION.SDK_INT >= 30) {
            return Environment.isExternalStorageManager();
        } else {
            // 对于 API 级别低于 30 的版本，直接假设已授予权限
            return true;
        }
    }

    private boolean isNetworkAvailable() {
        if (applicationContext == null) return false;
        return applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable();
    }

    @Override
    protected void onStop() {
        // Clears and nulls the base version map; setBinRootPath recreates it.
        clearCache();
    }

    @Override
    public void onNetworkAvailable() {
        // Restarts the full copy and check cycle unless one is already in progress.
        startBinFileHotUpdate();
    }

    @Override
    public void onNetworkUnavailable() {

    }
}
