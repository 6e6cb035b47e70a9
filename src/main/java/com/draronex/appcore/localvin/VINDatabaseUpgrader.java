/*
 * Checks a remote service for a newer vehicle database and, when one is offered, downloads the
 * archive and passes it to the manager's installer. upgradeIfNecessary sends one message to the
 * schedule handler; handleMessage runs upgradeVinDatabase, then marks the work finished and stops
 * the machine, so each request runs one check. The lastWorkEnd flag is shared between callers and
 * the handler: it turns false when a check is queued and back to true after the check, and it
 * blocks new requests in between. Each failed step ends the check early with only a log entry.
 */
package com.draronex.appcore.localvin;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.appcore.ApplicationContext;
import com.draronex.dcloud.VinDatabaseUpgradeService;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.VinDatabaseVersionResult;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.net.OKHttpDownload;
import com.draronex.settings.ModelProfile;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <pre>
 *  车型数据更新器
 * </pre>
 */

public class VINDatabaseUpgrader extends ScheduleMachine {
    private static final String TAG = "VINUpgrader";
    /**
     * This is the only message code this machine handles.
     */
    private static final int MSG_UPGRADE_VINDATABASE = 1987;

    private ApplicationContext mApplicationContext;
    private AtomicBoolean lastWorkEnd;

    /**
     * 构造函数
     * @param applicationContext 程序全局信息上下文Context对象
     */
    public VINDatabaseUpgrader(ApplicationContext applicationContext) {
        super("VINDBUPGR$1");

        mApplicationContext = applicationContext;
        // The flag starts true so the first request can be queued.
        lastWorkEnd = new AtomicBoolean(true);
    }

    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_UPGRADE_VINDATABASE:
                upgradeVinDatabase();
                // The flag is reset and the machine stopped even after an early return, so the
                // next upgradeIfNecessary call starts the machine again.
                lastWorkEnd.set(true);
                stop();
                break;
        }
    }

    //xxx=5.4.5 => 5.4.5
    private String fixVersion(String version) {
        // Keeps only the text after the last '=', so "a=b=5.4.5" gives "5.4.5"; text without '='
        // is returned unchanged.
        if (version.contains("=")) {
            int i = version.lastIndexOf("=");
            return version.substring(i + 1);
        }

        return version;
    }

    /**
     * 检查本地车型库及远程服务器车型库是否有更新，若发现云端车型库有更新，则下载云端
     * 车型库更新并使用安装器安装本地车型库，另外，该函数在执行的时候均会对服务器返回
     * 结果做可用性检测
     */
    private void upgradeVinDatabase() {
        VinDatabaseUpgradeService upgradeService = null;

        try {
            // Construction errors are only printed; the null check below then ends the check.
            upgradeService = new VinDatabaseUpgradeService(ModelProfile.getVinDatabaseUri());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (upgradeService == null) {
            Log.d(TAG, "check remote vin db,but can not new VinDatabaseUpgradeService.");
            return;
        }

        //检查数据库版本
        StateResult<VinDatabaseVersionResult> vinDatabaseVersionResult = upgradeService.checkNewVersion();

        {
            //检查返回值是否可用
            if (vinDatabaseVersionResult == null) {
                Log.d(TAG, "check remote vin db,but no response,check network or server ready.");
                return;
            }

            // A non-zero result code is treated as a server error.
            if (vinDatabaseVersionResult.code != 0) {
                Log.d(TAG, "check remote vin db,but response error:" + vinDatabaseVersionResult.code + ",is server ready?");
                return;
            }

            if (vinDatabaseVersionResult.data == null) {
                Log.d(TAG, "check remote vin db,but response data empty,is server ready?");
                return;
            }

            // Both the version and the download URL are required before anything is downloaded.
            if (TextUtils.isEmpty(vinDatabaseVersionResult.data.ver) ||
                    TextUtils.isEmpty(vinDatabaseVersionResult.data.url)) {
                Log.d(TAG, "check remote vin db,but response data is invalid.");
                return;
            }
        }

        VINDatabase localNewestVINDb = mApplicationContext.getVinDatabaseManager().getNewestDatabase();

        //compare version
        {
            int code = -1;

            // With no valid local database the code stays -1, so a download always follows.
            if (localNewestVINDb == null) {
                code = -1;
            } else {
                code = MiscUtils.numericVersionCompare(fixVersion(localNewestVINDb.getVersion()),
                        fixVersion(vinDatabaseVersionResult.data.ver));
            }

            // The check continues only when the comparison puts the local version below the remote
            // one; an equal or higher local version ends it.
            if (code >= 0) return;
        }

        //download vin db file
        String localVinDataDbPath = mApplicationContext.getVinDatabaseManager().getRepositoryPath();
        // This is the same vindb.zip path that VINDatabaseManager copies the bundled asset to.
        localVinDataDbPath += "/vindb.zip";

        // The download goes to vindb.zip~ and is renamed afterwards; success becomes true only if
        // that rename reports true.
        File downloadTemp = new File(localVinDataDbPath + "~");
        boolean success = false;

        try {
            if (downloadTemp.exists()) {
                downloadTemp.delete();
            }

            File dir = downloadTemp.getParentFile();
            // Missing parent folders are created so the temporary file can be made.
            if (!dir.exists()) dir.mkdirs();

            downloadTemp.createNewFile();

            Log.d(TAG, "start to download new remote vin database file.");

            OKHttpDownload.getInstance().callDownloadFile(
                    vinDatabaseVersionResult.data.url,
                    downloadTemp.getPath(),
                    null);

            if (FileUtils.fileExists(downloadTemp.getPath())) {
                success = FileUtils.renameFile(downloadTemp.getPath(), localVinDataDbPath);
            }

            Log.d(TAG, "download new remote vin database file result:" + success);

        } catch (Exception e) {
            Log.d(TAG, "download new remote vin database file failed.");
            e.printStackTrace();
        }

        // Without a renamed archive the installer is never involved.
        if (!success) return;

        //install
        Log.d(TAG, "start to install new remote vin database(version " + vinDatabaseVersionResult.data.ver + ").");
        VINDatabaseInstaller installer = mApplicationContext.getVinDatabaseManager().getInstaller();
        // The installer is started first, because install returns false and queues nothing while
        // the installer is not running.
        installer.start();
        installer.install(localVinDataDbPath, vinDatabaseVersionResult.data.ver);
    }

    /**
     * 在工作线程中检查是否有车型库更新，上一次检查未结束时不重复投递
     */
    public synchronized void upgradeIfNecessary() {
        // A check that is still pending makes this call return without queueing; synchronized
        // stops two callers from both passing this test and queueing twice.
        if (!lastWorkEnd.get()) return;

        if (!isRunning()) start();

        Handler handler = getScheduleHandlerIfAvailable();
        // With no handler nothing is queued and the flag stays true, so a later call can try
        // again.
        if (handler == null) return;

        // The flag is cleared before sending, so a call arriving while the message is queued is
        // already blocked.
        lastWorkEnd.set(false);
        handler.sendMessage(handler.obtainMessage(MSG_UPGRADE_VINDATABASE));
    }
}
