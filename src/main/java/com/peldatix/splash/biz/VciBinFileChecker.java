/*
 * Keeps an app-private "bins" directory of VCI firmware .bin files current by chaining three
 * sources. checkVciBinFile first looks in a Diagnosis/vci folder on external storage; if it holds
 * any .bin files, they are moved into bins and the chain stops there. Otherwise asset .bin files
 * are copied in when missing locally or newer by firmware version. Then, if the network is
 * available, a remote version list is saved as the VCI profile and each listed file is downloaded
 * when missing or when its MD5 differs. The listener's onUnzipCompleted fires at the end of
 * whichever path runs.
 */
package com.peldatix.splash.biz;

import android.content.res.AssetManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.peldatix.splash.StartPage;
import com.draronex.dcloud.VciCheckService;
import com.draronex.dcloud.models.VCIVersionResult;
import com.draronex.dcloud.models.VersionParameter;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.io.CompressHelper;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.io.TempFile;
import com.draronex.diagnostic.fwcom.log.DeviceUtil;
import com.draronex.diagnostic.fwcom.net.HttpHelper;
import com.draronex.settings.ApplicationEnvironment;
import com.draronex.settings.VCIProfile;
import com.draronex.settings.VCIProfileStorage;
import com.ralmezo.platform.MyExportEnvironment;

import java.io.File;
import java.io.FileFilter;

public class VciBinFileChecker {
    /**
     * The tag is StartPage's simple name, so these log lines appear under StartPage's tag rather
     * than this class's.
     */
    private static final String TAG = StartPage.class.getSimpleName();

    private ApplicationEnvironment environment;
    /**
     * Absolute path of the private bins directory; every copy, download, version check and restore
     * in this class works on files directly under it, named after their source file.
     */
    private String binRootPath;

    public VciBinFileChecker(ApplicationEnvironment environment) {
        this.environment = environment;

        // The directory is created here, before any method copies into it.
        binRootPath = ContextHolder.getContext().getFilesDir().getAbsolutePath() + "/bins";
        FileUtils.createDir(binRootPath);
    }

    /**
     * Runs the external, embedded and online steps in turn inside this call, including any network
     * requests made by the online step.
     */
    public void checkVciBinFile(CompressHelper.OnUnzipProgressListener l) {

        // 外部存储空间是否有bin文件需要更新
        updateVciBinFileFormExternalStorage(l);
    }

    /**
     * 外部存储空间bin文件更新bins目录
     *
     * @param _unzipProgressListener 解压后执行
     */
    private void updateVciBinFileFormExternalStorage(CompressHelper.OnUnzipProgressListener _unzipProgressListener) {
        boolean externalVCIBinFileExist = false;
        File externalVCIBinFileDir = null;
        String externalPublicDirPath = null;
        File[] externalBinFileList = null;

        // Below Android 6 the shared external storage root is used, otherwise the app-specific
        // external files directory; the folder checked is then that path plus /Diagnosis/vci.
        if (DeviceUtil.isAndroidBelow6()) {
            externalPublicDirPath = Environment.getExternalStorageDirectory().getPath();
        } else {
            externalPublicDirPath = ContextHolder.getContext().getExternalFilesDir(null).getPath();
        }

        externalVCIBinFileDir = new File(externalPublicDirPath + File.separator + "Diagnosis" + File.separator + "vci");
        if (externalVCIBinFileDir.exists()) {
            Log.i(TAG, "-----check external vci bin file start.");
            // Only regular files ending exactly in ".bin" or ".BIN" pass, so a mixed-case name
            // such as "a.Bin" is ignored.
            externalBinFileList = externalVCIBinFileDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    if (null != file) {
                        if (file.isFile()) {
                            if (!TextUtils.isEmpty(file.getName())) {
                                if (file.getName().endsWith(".bin") || file.getName().endsWith(".BIN")) {
                                    return true;
                                }
                            }
                        }
                    }
                    return false;
                }
            });

            // A null result from listFiles or an empty match both count as "no external files",
            // which sends control on to the embedded and online steps.
            externalVCIBinFileExist = null != externalBinFileList && externalBinFileList.length > 0;
            if (externalVCIBinFileExist) {
                Log.i(TAG, "-----check external vci bin file count: " + externalBinFileList.length);
                for (int i = 0; i < externalBinFileList.length; i++) {
                    Log.i(TAG, "-----check external vci bin update " + externalBinFileList[i].getName());
                    String binSrcFile = externalBinFileList[i].getAbsolutePath();
                    String binUpdateFile = binRootPath + File.separator + externalBinFileList[i].getName();
                    // The old local copy is removed first, so a failed copy below leaves no stale
                    // file under that name.
                    FileUtils.deleteFile(binUpdateFile);
                    FileUtils.copyFile(binSrcFile, binUpdateFile);

                    //复制成功后删除外部源文件
                    File binCopiedFile = new File(binUpdateFile);
                    // The copy is checked only by comparing lengths. On a match the external
                    // source is deleted so it is not applied again on the next check; on a
                    // mismatch the bad copy is deleted, leaving bins without that file and the
                    // source in place for a later attempt.
                    if (binCopiedFile.isFile() && binCopiedFile.length() == externalBinFileList[i].length()) {
                        FileUtils.deleteFile(binSrcFile);
                    } else {
                        FileUtils.deleteFile(binUpdateFile);
                    }
                }
                // When external files were found, the embedded and online steps are skipped
                // entirely and the listener is notified here instead.
                if (null != _unzipProgressListener) {
                    _unzipProgressListener.onUnzipCompleted();
                }
            }

            Log.i(TAG, "-----check external vci bin file completed.");
        }

        // Covers both a missing external folder and one with no matching .bin files.
        if (!externalVCIBinFileExist) {
            updateVciBinFileFormEmbedded(_unzipProgressListener);
        }
    }

    private void updateVciBinFileFormEmbedded(CompressHelper.OnUnzipProgressListener _unzipProgressListener) {
        AssetManager srcAssetManager = ContextHolder.getContext().getResources().getAssets();

        try {
            Log.i(TAG, "-----check embedded vci bin file start.");
            // Lists the root of the assets; names that are not .bin files are rejected inside
            // isVciBinFileNeedUpdateFormEmbedded.
            String[] binFileNames = srcAssetManager.list("");
            if (null != binFileNames && binFileNames.length != 0) {
                Log.i(TAG, "-----check embedded vci bin file count: " + binFileNames.length);
                for (int i = 0; i < binFileNames.length; i++) {
                    if (isVciBinFileNeedUpdateFormEmbedded(binFileNames[i])) {
                        Log.i(TAG, "-----check embedded vci bin update " + binFileNames[i]);
                        FileUtils.copyAssetsFile(srcAssetManager, binFileNames[i], binRootPath, binFileNames[i]);
                    }
                }
            }
            Log.i(TAG, "-----check embedded vci bin file completed.");
        } catch (Exception e) {
            e.printStackTrace();
        }

        updateVciBinFileFormOnline(_unzipProgressListener);
    }


    /**
     * Returns true only for a .bin/.BIN name whose local copy is missing, or whose local firmware
     * version is strictly lower than the asset's. For example, local 3 against asset 5 gives true,
     * while equal versions give false and the local file is kept.
     */
    private boolean isVciBinFileNeedUpdateFormEmbedded(String binFileName) {
        if (TextUtils.isEmpty(binFileName)) {
            return false;
        }

        //如果文件不是以.bin或.BIN结尾，则忽略
        if (!binFileName.endsWith(".bin") && !binFileName.endsWith(".BIN")) {
            return false;
        }

        //如果本地不存在该文件则更新
        String binActualFile = binRootPath + File.separator + binFileName;
        if (!FileUtils.fileExists(binActualFile)) {
            return true;
        }

        // Both versions come from MyExportEnvironment, one read from the local file path and one
        // from the asset of the same name.
        int binActualFileVer = MyExportEnvironment.getVciFirmwareVersionForPath(binFileName, binActualFile);
        int binAssetFileVer = MyExportEnvironment.getVciFirmwareVersionForAssets(binFileName);

        //如果APK模块文件版本号大于本地文件就更新
        return binActualFileVer < binAssetFileVer;
    }

    private void updateVciBinFileFormOnline(CompressHelper.OnUnzipProgressListener _unzipProgressListener) {
        // With no environment or no network, the online step is skipped and only the listener is
        // notified.
        if (null != environment && environment.isNetworkAvailable()) {
            Log.i(TAG, "-----check online vci bin file start.");
            VciCheckService vciCheckService = new VciCheckService(environment.getSettings().getModelProfile().getVciCheckingVerUri());
            VersionParameter versionParameter = new VersionParameter().Builder(ContextHolder.getContext());
            VCIVersionResult vciVersionResult = vciCheckService.getVciRemoteVersionInfo(versionParameter);
            // Continues only on response code 0 with a non-empty list. The list is saved as the
            // VCI profile before any download, so the stored profile follows the remote data even
            // if downloads later fail.
            if ((null != vciVersionResult) && (0 == vciVersionResult.code) && (null != vciVersionResult.data) && (vciVersionResult.data.size() > 0)) {
                VCIProfile vciProfile = new VCIProfile();
                vciProfile.setVciConfigs(vciVersionResult.data);
                VCIProfileStorage.saveVCIProfile(vciProfile);

                Log.i(TAG, "-----check online vci bin file count: " + vciVersionResult.data.size());
                for (int i = 0; i < vciVersionResult.data.size(); i++) {
                    // The network is checked again for each entry; if it drops mid-loop, the
                    // remaining entries are skipped without any restore.
                    if ((null != environment) && environment.isNetworkAvailable()) {
                        VCIVersionResult.BinsInfo binsInfo = vciVersionResult.data.get(i);
                        // The local name is taken from the URL, so the download is expected to
                        // land at binRootPath/binName, and that is the path hashed afterwards.
                        String binName = TempFile.getUrlFileNameEx(binsInfo.getUrl());
                        String binFilePath = binRootPath + File.separator + binName;
                        File binFile = new File(binFilePath);
                        boolean needDownload = false;

                        ///检查文件是否存在或文件MD5是否与远程的一致
                        needDownload = !binFile.exists();
                        if (!needDownload) {
                            // The MD5 is computed in 4096-byte chunks and compared
                            // case-insensitively with the remote value.
                            String localMD5 = FileUtils.calculateFileMD5(binFile, 4096);
                            if (!localMD5.equalsIgnoreCase(binsInfo.getMd5())) {
                                needDownload = true;
                            }
                        }

                        if (needDownload) {

                            String logTargetString = "-----check online vci bin update " + binName + ", time 1";
                            Log.i(TAG, logTargetString);
                            int retryDownloadCount = 0;
                            final int maxRetryDownloadCount = 3;
                            boolean binOk = false;
                            // Allows up to three attempts. The counter rises only when the network
                            // check passes, before the download call. A lost network breaks out at
                            // once, and a missing file after the download just moves on to the
                            // next attempt.
                            while (retryDownloadCount < maxRetryDownloadCount) {
                                try {
                                    if ((null == environment) || environment.isNetworkAvailable()) {
                                        retryDownloadCount++;
                                        HttpHelper.downloadFlawlessFile(binsInfo.getUrl(), binRootPath, null);
                                        binFile = new File(binFilePath);
                                        if (binFile.exists()) {
                                            String localMD5 = FileUtils.calculateFileMD5(binFile, 4096);
                                            binOk = localMD5.equalsIgnoreCase(binsInfo.getMd5());
                                            if (!binOk) {
                                                Log.i(TAG, logTargetString + " error, md5 different.");
                                            } else {
                                                break;
                                            }
                                        }
                                    } else {
                                        break;
                                    }
                                } catch (HttpHelper.HttpException _e) {
                                    _e.printStackTrace();
                                }
                            }
                            // Reached after three failed attempts or a network loss. The possibly
                            // bad file is deleted, then the asset copy is put back if one exists.
                            if (!binOk) {//下载失败，还原为原来的安装版本
                                Log.i(TAG, logTargetString + " error, restore to embedded version.");
                                FileUtils.deleteFile(binFilePath);

                                //完全覆盖安装版本
                                restoreVciBinFileFromEmbedded(binName);
                            }
                        }
                    }
                }
            }
            Log.i(TAG, "-----check online vci bin file completed.");
        }

        if (null != _unzipProgressListener) {
            _unzipProgressListener.onUnzipCompleted();
        }
    }

    /**
     * Copies the asset named binName back into bins only if the assets contain that exact name and
     * isVciBinFileNeedUpdateFormEmbedded agrees. Because the caller has just deleted the local
     * file, that check returns true for any .bin name. With no matching asset, bins is left
     * without the file.
     */
    protected void restoreVciBinFileFromEmbedded(String binName) {

        AssetManager srcAssetManager = ContextHolder.getContext().getResources().getAssets();

        // If listing the assets fails, this stays null and nothing is restored.
        String[] binFileNames = null;
        try {
            binFileNames = srcAssetManager.list("");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (null != binFileNames && binFileNames.length != 0) {
            for (int i = 0; i < binFileNames.length; i++) {
                if (binFileNames[i].equals(binName)) {
                    if (isVciBinFileNeedUpdateFormEmbedded(binName)) {
                        FileUtils.copyAssetsFile(srcAssetManager, binName, binRootPath, binName);
                        return;
                    }
                }
            }
        }
    }


}
