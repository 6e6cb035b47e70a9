/*
 * Unpacks a zipped vehicle database archive into the repository directory, deletes repository
 * directories on request, and reports each outcome through a listener. install and uninstall only
 * put their arguments into a Message bundle and send it to the schedule handler. handleMessage
 * later dispatches on the message code to doInstall or doUninstall. Both requests return false
 * while the machine is not running, so start must be called first. A successful install writes a
 * version file into the unpacked top folder, renames that folder to a timestamp name, deletes the
 * archive, and then removes every other repository entry, leaving one database.
 */
package com.draronex.appcore.localvin;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.io.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * @desc 车型数据库安装器
 */
public class VINDatabaseInstaller extends ScheduleMachine {
    /**车型数据库安装状态监听器*/
    public interface IVINDatabaseInstallerListener {
        /**
         * 车型数据库安装完成回调方法
         * @param file 将要安装的车型数据文件路径
         * @param version 将要安装的车型数据库版本号
         * @param exception 安装失败原因，车型数据库文件被解压时可能出现IO异常，其他情况理论上不应该出现异常
         * @param status 安装结果，0：成功。50001：安装失败(非0状态均为失败)
         */
        public void onVINDatabaseInstalled(String file, String version, Exception exception, int status);

        /**
         * 车型数据库卸载完成回调方法
         * @param dir 将要卸载的车型数据库所存放目录
         * @param exception 卸载失败原因
         * @param status 卸载结果，0：成功。50002：卸载失败(非0状态均为失败)
         */
        public void onVINDatabaseUninstalled(String dir, Exception exception, int status);
    }

    private static final String TAG = "VINInstaller";
    private static final String PARAM_FILE = "FILE";
    private static final String PARAM_VERSION = "VERSION";
    /**
     * These are the Message what codes that handleMessage switches on; PARAM_FILE carries the
     * archive path for installs and the target directory for uninstalls.
     */
    private final static int ACTION_INSTALL = 0;
    private final static int ACTION_UNINSTALL = 1;

    private Handler workHandler;
    private HandlerThread workThread;
    private String repositoryBase;
    private IVINDatabaseInstallerListener listener;

    /**
     * 构造函数
     * @param repository 车型数据仓库根路径
     * @param listener 车型数据库安装结果监听器
     */
    public VINDatabaseInstaller(String repository, IVINDatabaseInstallerListener listener) {
        super("LocalVIN_I_$1");
        // The base must have no trailing slash, because doInstall strips repositoryBase + "/" from
        // extracted paths and joins names with "/".
        this.repositoryBase = repository;
        this.listener = listener;
    }

    /**
     * 安装本地车型数据库
     * @param databaseInstallerFile 本地车型数据库压缩文件路径
     * @param version 车型数据库版本号
     * @return 安装请求是否投放成功
     */
    public boolean install(String databaseInstallerFile, String version) {
        // When the machine is not running, nothing is queued and no listener callback will follow.
        if (!isRunning()) return false;
        try {
            // An exception while building or sending the message is printed and returned as false;
            // a true result means only that the request was queued, and the install result comes
            // later through the listener.
            Message message = getScheduleHandler().obtainMessage(ACTION_INSTALL);
            Bundle bundle = new Bundle();
            bundle.putString(PARAM_FILE, databaseInstallerFile);
            bundle.putString(PARAM_VERSION, version);
            message.setData(bundle);
            getScheduleHandler().sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * 卸载本地车型数据库
     * @param databasePath 车型数据库所在目录
     * @return 投送指令是否成功
     */
    public boolean uninstall(String databasePath) {
        // Same rule as install: nothing is queued and no callback follows while the machine is not
        // running.
        if (!isRunning()) return false;

        try {
            Message message = getScheduleHandler().obtainMessage(ACTION_UNINSTALL);
            Bundle bundle = new Bundle();
            bundle.putString(PARAM_FILE, databasePath);
            message.setData(bundle);
            getScheduleHandler().sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public IVINDatabaseInstallerListener getListener() {
        return listener;
    }

    /**
     * doInstall and doUninstall read this field when they run, so a replacement also applies to
     * requests that are already queued.
     */
    public void setListener(IVINDatabaseInstallerListener listener) {
        this.listener = listener;
    }

    @Override
    protected void handleMessage(Message msg) {
        // Unknown codes are ignored without a callback.
        switch (msg.what) {
            case ACTION_INSTALL:
                doInstall(msg);
                break;
            case ACTION_UNINSTALL:
                doUninstall(msg);
                break;
        }
    }

    private void doInstall(Message msg) {
        String file = msg.getData().getString(PARAM_FILE);
        String version = msg.getData().getString(PARAM_VERSION);

        List<File> result = null;

        try {
            Log.d(TAG, "start to install,version:" + version + ",file:" + file);
            // unzipFile extracts into repositoryBase; a null or empty list counts as failure, so
            // the archive is deleted and status 50001 is reported with a null exception.
            result = ZipUtils.unzipFile(file, repositoryBase);
            if (result == null || result.size() == 0) {
                File toDeleteFile = new File(file);
                if (toDeleteFile.exists()) {
                    toDeleteFile.delete();
                }

                Log.d(TAG, "installing vin database failed:");
                if (listener != null) {
                    listener.onVINDatabaseInstalled(file, version, null, 50001);
                }

                return;
            }

            // Derives the unpacked top folder from the first entry: with base /data/vin and entry
            // /data/vin/db/ABC/piece.xda, stripping the base leaves db/ABC/piece.xda, the text
            // before the first slash is db, and path becomes /data/vin/db; the first entry must
            // therefore lie inside a subfolder.
            String path = result.get(0).getAbsolutePath();
            path = path.replace(repositoryBase + "/", "");
            int i = path.indexOf('/');
            path = path.substring(0, i);
            path = repositoryBase + "/" + path;

            //write version file
            File versionFile = new File(path + "/version");
            // The file is overwritten, not appended, with the version in UTF-8;
            // VINDatabaseManager.getDatabase reads it back and rejects a folder whose version text
            // is empty.
            if (!versionFile.exists()) {
                versionFile.createNewFile();
            }

            Log.d(TAG, "writing version:" + version);
            FileUtils.writeFile(versionFile.getAbsolutePath(), version, false, "UTF-8");

            // The millisecond timestamp gives a purely numeric folder name, which is the only kind
            // getNewestDatabaseName considers.
            String newPath = repositoryBase + "/" + System.currentTimeMillis();

            //rename to new path
            Log.d(TAG, "renaming folder to " + newPath);
            FileUtils.renameFile(path, newPath);

            //delete local file
            Log.d(TAG, "deleting " + file);
            FileUtils.deleteFile(file);

            //delete legacy vins
            Log.d(TAG, "deleting legacy versions....");
            // Every entry other than newPath is deleted, including older numeric folders and stray
            // files; the rename must happen before this loop because the comparison keeps only
            // newPath.
            File base = new File(repositoryBase);
            for (String str : base.list()) {
                String p = repositoryBase + "/" + str;
                if (p.equals(newPath)) continue;

                Log.d(TAG, "deleting legacy vin database:" + str);

                FileUtils.delete(p);
            }

            // Success is reported only after the archive and the older entries are gone.
            if (listener != null) {
                listener.onVINDatabaseInstalled(file, version, null, 0);
            }

            //install success
            Log.d(TAG, "installing vin database(version " + version + ") success.");

        } catch (IOException e) {
            // Only IOException reaches this branch, reported as status 50001 together with the
            // exception.
            e.printStackTrace();
            Log.d(TAG, "installing vin database failed:" + e.getMessage());

            if (listener != null) {
                listener.onVINDatabaseInstalled(file, version, e, 50001);
            }
        } finally {
            // Only the returned list is cleared; the extracted files stay in place.
            if (result != null) {
                result.clear();
            }
        }
    }

    private void doUninstall(Message msg) {
        // The directory path travels under the same PARAM_FILE key that install uses.
        String dir = msg.getData().getString(PARAM_FILE);

        try {
            // Any exception from the delete is reported as status 50002 with that exception;
            // otherwise status 0 follows.
            FileUtils.deleteDirectory(dir);

            if (listener != null) {
                listener.onVINDatabaseUninstalled(dir, null, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();

            if (listener != null) {
                listener.onVINDatabaseUninstalled(dir, e, 50002);
            }
        }
    }
}
