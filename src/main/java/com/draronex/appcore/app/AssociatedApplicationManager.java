/*
 * Turns the external-app entries from an app version check into AssociatedAppInformation records
 * and posts the filtered list to its schedule thread one second later. Each entry's key becomes
 * the name and its value the download URL, and every record is marked forced. Only the records
 * matching the name filter are posted.
 */
package com.draronex.appcore.app;

import android.os.Handler;
import android.os.Message;

import com.draronex.appcore.ApplicationContext;
import com.draronex.dcloud.models.CheckAppVersionServiceResult;
import com.draronex.diagnostic.fwcom.ScheduleMachine;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class AssociatedApplicationManager extends ScheduleMachine {

    private ApplicationContext applicationContext;

    private List<AssociatedAppInformation> legacyAssociatedApps;

    public AssociatedApplicationManager(ApplicationContext applicationContext) {
        super("AssociatedAppManager$1");
        this.applicationContext = applicationContext;
    }

    /**
     * Returns early, sending no message, when the result or its external array is null or empty.
     */
    public void whenCheckAppVersionCompleted(CheckAppVersionServiceResult result) {

        if (result == null
                || result.Externals == null
                || result.Externals.length == 0) {
            return;
        }

        List<AssociatedAppInformation> apps = new ArrayList<>();
        for (int m = 0; m < result.Externals.length; m++) {
            AssociatedAppInformation app = new AssociatedAppInformation();
            app.name = result.Externals[m].Key;
            app.downloadUrl = result.Externals[m].Value;
            // Every server entry is marked forced; package name, MD5, version and size stay unset.
            app.forced = true;
            apps.add(app);
        }

        // Keeps only entries whose name matches exactly. For example, three entries with one named
        // OBDPreview become a one-element list.
        apps = filteAssociatedApps(apps);

        // Null when the schedule handler cannot be obtained, in which case the list is dropped.
        Handler handler = getHandler();
        if (handler == null) {
            return;
        }

        Message msg = handler.obtainMessage(1987);
        msg.obj = apps;
        // Delivered one second later, with the filtered list as the message object.
        handler.sendMessageDelayed(msg, 1000);
    }

    @Override
    protected void handleMessage(Message msg) {
    }

    /**
     * Wraps getScheduleHandler; any exception is printed and null is returned instead.
     */
    private Handler getHandler() {
        try {
            return this.getScheduleHandler();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    private void buildLegacyAssociatedApps() {
        if (this.legacyAssociatedApps != null && this.legacyAssociatedApps.size() > 0) {
            return;
        }

        this.legacyAssociatedApps = new ArrayList<>();
        AssociatedAppInformation teamViewerQS = new AssociatedAppInformation();
        teamViewerQS.downloadUrl = "http://files.vendor.example/res/AndroidApp/TeamViewerQS13.apk";
        teamViewerQS.forced = true;
        teamViewerQS.name = "TeamViewerQS";
        teamViewerQS.packageName = "com.teamviewer.quicksupport.market";
        this.legacyAssociatedApps.add(teamViewerQS);

        AssociatedAppInformation teamViewerQSAddon = new AssociatedAppInformation();
        teamViewerQSAddon.downloadUrl = "http://files.vendor.example/res/AndroidApp/TeamViewerQSAddon14.apk";
        teamViewerQSAddon.forced = true;
        teamViewerQSAddon.name = "TeamViewerAddon";
        teamViewerQSAddon.packageName = "com.teamviewer.quicksupport.addon.aosp14";
        this.legacyAssociatedApps.add(teamViewerQSAddon);

        AssociatedAppInformation obdPreview = new AssociatedAppInformation();
        obdPreview.downloadUrl = "http://files.vendor.example/res/AndroidApp/TeamViewerQSAddon14.apk";
        obdPreview.forced = true;
        obdPreview.name = "OBDPreview";
        obdPreview.packageName = "com.ralmezo.padpreview";
        this.legacyAssociatedApps.add(obdPreview);
    }

    private List<AssociatedAppInformation> filteAssociatedApps(List<AssociatedAppInformation> apps) {
        // Null or empty input is returned as it is, without a copy.
        if (apps == null || apps.size() == 0) {
            return apps;
        }

        List<AssociatedAppInformation> finales = new ArrayList<>();

        //Keep only the OBDPreview entries.
        for (int m = 0; m < apps.size(); m++) {
            if (apps.get(m).name.equals("OBDPreview")) {
                finales.add(apps.get(m));
            }
        }

        return finales;
    }

    /**
     * Plain data record; size is a boxed Long, so it may be null.
     */
    public static class AssociatedAppInformation {
        public String name;
        public String downloadUrl;
        public String packageName;
        public boolean forced;
        public String md5;
        public String version;
        public Long size;
    }
}
