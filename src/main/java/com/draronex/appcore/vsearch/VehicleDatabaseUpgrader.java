/*
 * Checks a remote service for a newer vehicle database and downloads it over the local copy, on a
 * scheduler thread that stops after each run. upgradeIfNecessary starts the machine and posts one
 * update message; handleMessage runs upgradeVehicleDatabase, marks the work finished and stops the
 * machine. The lastWorkEnd flag stops a second request from being queued while one is pending or
 * running. Each run first makes sure the bundled database is in place, then fetches the remote
 * version and downloads only when the comparison with the local version is negative.
 */
package com.draronex.appcore.vsearch;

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
import com.draronex.diagnostic.fwcom.net.HttpHelper;
import com.draronex.settings.ModelProfile;

import java.util.concurrent.atomic.AtomicBoolean;

public class VehicleDatabaseUpgrader extends ScheduleMachine {
    private static final String TAG = "VDBUpgrader";
    private static final int MSG_VDB_UPDATE = 1987;
    /**
     * True while idle; cleared when an update is posted and set again after it runs.
     */
    private AtomicBoolean lastWorkEnd;
    private ApplicationContext mApplicationContext;

    public VehicleDatabaseUpgrader(ApplicationContext applicationContext) {
        super("VDBUPGR$1");

        mApplicationContext             = applicationContext;

        lastWorkEnd                     = new AtomicBoolean(true);
    }

    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_VDB_UPDATE: {
                upgradeVehicleDatabase();

                // Set after every return from the upgrade, early ones included, so a failed check
                // does not block later requests.
                lastWorkEnd.set(true);

                stop();

                break;
            }
        }
    }


    private void upgradeVehicleDatabase() {
        // Seeding first means a local database, and normally a version file, exist before the
        // comparison.
        mApplicationContext.getVehicleDatabaseManager().copyAssetDatabaseFileToReadableDirectory();

        VinDatabaseUpgradeService vinDbUpgr = null;
        try {
            vinDbUpgr = new VinDatabaseUpgradeService(ModelProfile.getVinDatabaseUri());
        }catch (Exception ex) {
            ex.printStackTrace();
        }

        // If the service cannot be built, the run ends after logging and is not retried until
        // upgradeIfNecessary is called again.
        if (vinDbUpgr == null) {
            Log.d(TAG, "check remote vin db,but can not new VinDatabaseUpgradeService.");
            return;
        }

        StateResult<VinDatabaseVersionResult> vinDbVerInfo = vinDbUpgr.checkVehicleDBVersion();
        if (vinDbVerInfo == null) {
            Log.d(TAG, "check remote vehicle db,but no response,check network or server ready.");
            return;
        }

        if (vinDbVerInfo.code != 0) {
            Log.d(TAG, "check remote vehicle db,but response error:"+vinDbVerInfo.code+",is server ready?");
            return;
        }

        if (vinDbVerInfo.data == null) {
            Log.d(TAG, "check remote vehicle db,but response data empty,is server ready?");
            return;
        }

        if (TextUtils.isEmpty(vinDbVerInfo.data.ver) || TextUtils.isEmpty(vinDbVerInfo.data.url)) {
            Log.d(TAG, "check remote vehicle db,but response data is invalid.");
            return;
        }

        String verStr = vinDbVerInfo.data.ver;
        // Only the text after the last "=" is kept, so "ver=2.8.0" becomes "2.8.0".
        if (verStr.contains("=")) {
            verStr = verStr.substring(verStr.lastIndexOf("=")+1);
        }

        String currentVdbVersion = mApplicationContext.getVehicleDatabaseManager().getVehicleDatabaseVersion();

        // Only a negative comparison result starts a download.
        int comResultID = MiscUtils.numericVersionCompare(currentVdbVersion, verStr);
        if (comResultID < 0) {
            try {
                HttpHelper.downloadFile(vinDbVerInfo.data.url,
                        mApplicationContext.getVehicleDatabaseManager().getVehicleDatabasePath(), null);
                // The new version is written only after the download returns without an exception,
                // so a failed download keeps the old version and the next run tries again.
                mApplicationContext.getVehicleDatabaseManager().writeVersion(verStr);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Synchronized together with the flag check so two callers cannot both post. If no handler is
     * available it returns before clearing the flag, so a later call can still post.
     */
    public synchronized void upgradeIfNecessary() {
        if (!lastWorkEnd.get()) {
            return;
        }

        if (!isRunning()) {
            start();
        }

        Handler handler = getScheduleHandlerIfAvailable();
        if (handler == null) {
            return;
        }

        lastWorkEnd.set(false);

        Message message = handler.obtainMessage(MSG_VDB_UPDATE);

        handler.sendMessage(message);
    }
}
