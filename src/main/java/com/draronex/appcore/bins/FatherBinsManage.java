/*
 * Base for keeping .bin files in one local directory in step with the app's bundled assets, with
 * work run as delayed messages on the ScheduleMachine handler. setBinRootPath must be called
 * first: it creates the directory and the map of version strings that isLastLocalVer fills and
 * isNeedDownload reads. copyAssetsBin2Local copies an asset when no local file exists or the local
 * firmware version is lower, while copyAssetsBin2LocalForce copies one named asset
 * unconditionally. clearCache releases the map until the root path is set again.
 */
package com.draronex.appcore.bins;

import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;

import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.ralmezo.platform.MyExportEnvironment;

import java.io.File;
import java.util.HashMap;

public abstract class FatherBinsManage extends ScheduleMachine {

    private String binRootPath;
    private HashMap<String, String> mapLocalVer;

    protected void setBinRootPath(String binRootPath) {
        this.binRootPath = binRootPath;
        FileUtils.createDir(binRootPath);
        mapLocalVer = new HashMap<>();

    }

    /***
     * 返回bin文件根目录
     * @return
     */
    public String getBinRootPath() {
        return binRootPath;
    }

    /***
     * 是否已经存在
     * @param fileName
     * @return
     */
    protected boolean isExits(String fileName) {
        File tempFile = new File(binRootPath, fileName);
        return tempFile.exists();
    }

    /***
     * 与assets中的bin文件比较，本地是否是最新的
     * @param fileName
     * @return
     */
    protected boolean isLastLocalVer(String fileName) {
        // Called only from copyAssetsBin2Local for files that already exist locally, so the map
        // holds entries only for bins present before the copy.
        short localVer = MyExportEnvironment.getVciFirmwareVersionForPath(fileName, binRootPath + File.separator + fileName);
        short assetVer = MyExportEnvironment.getVciFirmwareVersionForAssets(fileName);
        // Key example: "abc.bin" becomes "ABC_VCI", while a name ending in ".BIN" is not replaced
        // and becomes "ABC.BIN". The stored value is the higher version, e.g. local 5 and asset 7
        // stores "7".
        String mapKey = fileName.replace(".bin", "_VCI").toUpperCase();
        if (mapLocalVer != null) {
            mapLocalVer.put(mapKey, localVer >= assetVer ? String.valueOf(localVer) : String.valueOf(assetVer));

        }

        return localVer >= assetVer;
    }

    /***
     * 是否是正确的bin文件
     * @param fileName
     * @return
     */
    protected boolean isBinFile(String fileName) {
        return fileName.endsWith(".bin") || fileName.endsWith(".BIN");
    }

    /***
     * 发送延时消息
     * @param command
     * @param nInterval
     */
    protected void sendScheduleMessage(int command, int nInterval) {
        Handler mHandler = getScheduleHandlerIfAvailable();
        if (mHandler != null) {
            // When no handler is available the message is dropped without notice.
            mHandler.sendEmptyMessageDelayed(command, nInterval);
        }
    }

    /***
     * 发送带参数的消息
     * @param command
     * @param bonus
     */
    protected void sendScheduleMessage(int command, String bonus) {
        Handler mHandler = getScheduleHandlerIfAvailable();
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage();
            msg.what = command;
            msg.obj = bonus;
            mHandler.sendMessage(msg);
        }
    }

    /***
     * 复制本地不存在或版本较旧的bin文件
     * @param fileList
     * @param mAssetManager
     */
    protected void copyAssetsBin2Local(String[] fileList, AssetManager mAssetManager) {
        for (int i = 0; i < fileList.length; i++) {
            String filename = fileList[i];
            if (isBinFile(filename) == false) continue;
            // Short-circuit: the version comparison runs only when the file exists, so missing
            // files are copied without touching the version map.
            if (isExits(filename) == false || isLastLocalVer(filename) == false) {

                FileUtils.copyAssetsFile(mAssetManager, filename, getBinRootPath(), filename);
            }
        }
    }

    protected void copyAssetsBin2LocalForce(AssetManager mAssetManager, String designBinFileName) {
        String[] fileList = null;
        try {
            fileList = mAssetManager.list("");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (fileList == null || fileList.length == 0) return;

        for (int i = 0; i < fileList.length; i++) {
            String filename = fileList[i];
            if (isBinFile(filename) == false) continue;
            // Exact, case-sensitive match; the first matching asset is copied over any existing
            // local file.
            if (filename.equals(designBinFileName)) {
                FileUtils.copyAssetsFile(mAssetManager, filename, getBinRootPath(), filename);
                break;
            }
        }
    }

    /**
     * 获取本地bin版本如果没有下载bin或者版本大于local bin版本 则需要下载
     *
     * @param key           bin version key
     * @param serverVersion server version
     * @return 根据本地版本号判断是否需要下载 true 需要 false 否
     */
    protected boolean isNeedDownload(String key, String serverVersion) {
        if (!mapLocalVer.containsKey(key)) {
            return true;
        } else {
            // Downloads only when the server version is strictly higher: server "12" against local
            // "10" gives true, "10" against "10" false. Both strings must parse as integers.
            return !(Integer.parseInt(serverVersion) <= Integer.parseInt(mapLocalVer.get(key)));
        }
    }

    protected void clearCache() {
        if (mapLocalVer != null) {
            mapLocalVer.clear();
            mapLocalVer = null;
        }
    }
}
