package com.peldatix;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

/**
 * The program's start: the start page runs its steps and MainActivity loads the installed UI
 * package into the Cordova web view; the plugin then answers the page.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void stopApp() {
        AppHarness.stopApp();
    }

    @Test
    public void startLoadsUiPackageAndPluginAnswersProfile() throws Exception {
        AppHarness app = AppHarness.launch();
        assertTrue(app.lastLoadedUrl(), app.lastLoadedUrl().endsWith("/1/index.html"));
        assertNotNull(DiagnosticApplicationPlugin.applicationContext);
        String id = app.exec("getApplicationProfile", "[]");
        String reply = app.awaitContaining("'" + id + "'", 10000);
        assertNotNull(reply);
        assertTrue(reply, reply.contains("modelProfile") && reply.contains("userProfile"));
    }

    /**
     * The host's part of the start example: the stand-in VCI is the paired Bluetooth device,
     * start.storage is on the device, and the loaded page is reported (no load-timeout error).
     */
    @Test
    public void hostPairsTheVciPutsTheStorageOnTheDeviceAndReportsThePageLoaded() throws Exception {
        File storage = Files.createTempDirectory("storage").toFile();
        new File(storage, "Diagnosis").mkdirs();
        Files.write(new File(storage, "Diagnosis/copied.txt").toPath(), new byte[]{1});
        System.setProperty("start.storage", storage.getPath());
        System.setProperty("standin.vci.serial", "986300001234");
        System.setProperty("standin.vin", "WDB0000000DEMO015");
        try {
            AppHarness app = AppHarness.launch();
            app.clockRuns = true;
            assertTrue(new File(app.activity.getExternalFilesDir(null), "Diagnosis/copied.txt").isFile());
            app.webView.getPreferences().set("LoadUrlTimeoutValue", 300);
            app.activity.runOnUiThread(() -> app.webView.loadUrlIntoView(app.lastLoadedUrl(), false));
            app.idle(2000);
            // Cordova's own error dialog (the app's other dialogs have no such title).
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(shown == null || !"Application Error".equals(String.valueOf(shadowOf(shown).getTitle())));
            app.exec("initJavascriptContext", "[]");
            app.exec("startScanVin", "[]");
            assertNotNull(app.await(m -> m.contains("VIN_SCAN_END") && m.contains("WDB0000000DEMO015"), 30000));
        } finally {
            System.clearProperty("start.storage");
            System.clearProperty("standin.vci.serial");
            System.clearProperty("standin.vin");
        }
    }
}
