/*
 * Robolectric tests of the UI package jobs. Each test calls a job through the page bridge and
 * reads the reply or event with JobSupport helpers. It then checks the files under
 * UIPackageFileManager.getUIDir and the versionName in getApplicationProfile. The UI is installed
 * as a numbered directory: "1" at launch and version 1.0. A downloaded ui_2.zip waits in the UI
 * directory until prepareLocalUIPackage installs it as directory "2" and removes the older one.
 * Events are searched only after the message count taken before each call, so an earlier event of
 * the same code cannot satisfy a later check.
 */
package com.peldatix.jobs;

import static com.peldatix.jobs.JobSupport.event;
import static com.peldatix.jobs.JobSupport.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.dcloud.CloudAddress;
import com.draronex.diagnostic.fs.UIPackageFileManager;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.peldatix.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The UI package jobs: the installed UI, the newer UI of the stand-in cloud (downloaded, then
 * installed when the local UI is prepared), entering the main page, and the app version check.
 */
@RunWith(RobolectricTestRunner.class)
public class UiPackageJobsTest {

    @After
    public void stopApp() {
        AppHarness.stopApp();
    }

    private static File uiDir(AppHarness app) {
        return new File(UIPackageFileManager.getUIDir(app.activity));
    }

    /**
     * Reads the installed UI's version, for example "1.0" at launch and "1.1" once ui_2.zip is
     * installed.
     */
    private static String uiVersion(AppHarness app) {
        String profile = reply(app, app.exec("getApplicationProfile", "[]"), 10000);
        return JSON.parseObject(profile).getJSONObject("uiPackage").getString("versionName");
    }

    /**
     * Takes the message count before the call, so an earlier PREPARE_LOCAL_UI_PACKAGE_COMPLETED
     * cannot be returned.
     */
    private static JSONObject prepareLocalUi(AppHarness app) {
        int from = app.messages().size();
        app.exec("prepareLocalUIPackage", "[]");
        return event(app, from, "PREPARE_LOCAL_UI_PACKAGE_COMPLETED", 10000);
    }

    @Test
    public void checkUIPackageAnswersTheUiToUse() throws Exception {
        AppHarness app = PageCalls.launch();
        // Online with a UI installed: nothing to report, the cloud check follows.
        assertEquals("", reply(app, app.exec("checkUIPackage", "[]"), 10000));
        // Offline: the installed UI (the embedded one, not older than itself).
        JobSupport.goOffline(app);
        // Offline, the reply is the path of the installed directory "1" under the UI directory.
        String local = reply(app, app.exec("checkUIPackage", "[]"), 10000);
        assertEquals(new File(uiDir(app), "1").getPath(), local);
    }

    @Test
    public void downloadAndInstallUiFetchesTheNewerUiOfTheCloud() throws Exception {
        AppHarness app = PageCalls.launch();
        assertEquals("1.0", uiVersion(app));
        int from = app.messages().size();
        app.exec("downloadAndInstallUI", "[]");
        // Waits for the progress event that reaches 100, not merely the first progress event. The
        // owner field then names the job.
        JSONObject done = event(app, from, "DOWNLOAD_PROGRESS_RESULT",
                e -> e.getJSONObject("data").getIntValue("progress") == 100, 15000);
        assertNotNull(done);
        assertEquals("downloadAndInstallUI", done.getJSONObject("data").getString("owner"));
        // The zip may appear shortly after the last progress event, hence the polling.
        assertTrue(app.runUntil(() -> new File(uiDir(app), "ui_2.zip").isFile(), 5000));
        // The page prepares the local UI, which installs what was downloaded.
        assertTrue(prepareLocalUi(app).getBooleanValue("data"));
        assertEquals("1.1", uiVersion(app));
        // Now the installed UI is as new as the cloud's: installed, nothing downloaded.
        from = app.messages().size();
        app.exec("downloadAndInstallUI", "[]");
        JSONObject result = event(app, from, "UI_INSTALL_RESULT", 15000);
        assertNotNull(result);
        assertEquals(0, result.getJSONObject("data").getIntValue("errorCode"));
        assertTrue(result.getJSONObject("data").getBooleanValue("success"));
        assertEquals(new File(uiDir(app), "2").getPath(), result.getJSONObject("data").getString("path"));
        assertNull(event(app, from, "DOWNLOAD_PROGRESS_RESULT", 500));
    }

    @Test
    public void downloadAndInstallUiWithoutACloudAnswerInstallsTheEmbeddedUiAndSaysSo() throws Exception {
        AppHarness app = PageCalls.launch();
        // No local UI left, and the cloud does not answer (nothing listens on its port).
        assertTrue(FileUtils.deleteDirectory(new File(uiDir(app), "1").getPath()));
        // Keeps the cloud address property so the finally block can restore it. Tests that run
        // later in the same JVM read it.
        String cloud = System.getProperty(CloudAddress.STAND_IN_PROPERTY);
        int closedPort;
        // Port 0 asks the OS for a free port. Closing the socket when the try block ends leaves a
        // port on which connections are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty(CloudAddress.STAND_IN_PROPERTY, "http://127.0.0.1:" + closedPort);
        JSONObject result;
        try {
            int from = app.messages().size();
            app.exec("downloadAndInstallUI", "[]");
            result = event(app, from, "UI_INSTALL_RESULT", 15000).getJSONObject("data");
        } finally {
            System.setProperty(CloudAddress.STAND_IN_PROPERTY, cloud);
        }
        // With directory "1" deleted and the cloud unreachable, the job still reports success and
        // rebuilds directory "1" with its index.html.
        assertTrue(result.getBooleanValue("success"));
        assertEquals(new File(uiDir(app), "1").getPath(), result.getString("path"));
        assertTrue(new File(uiDir(app), "1/index.html").isFile());
    }

    @Test
    public void prepareLocalUiAndEnterMainApplicationLoadTheNewestUi() throws Exception {
        AppHarness app = PageCalls.launch();
        // Puts the cloud's ui_2.zip where a download would leave it, without running
        // downloadAndInstallUI.
        try (InputStream in = new URL(System.getProperty("draronex.cloud.standin") + "/ui/ui_2.zip").openStream()) {
            Files.copy(in, new File(uiDir(app), "ui_2.zip").toPath());
        }
        JSONObject prepared = prepareLocalUi(app);
        // The event comes from UiPackageInstaller. After the install, both the zip and the old
        // directory "1" are gone.
        assertEquals("UiPackageInstaller", prepared.getString("from"));
        assertFalse(new File(uiDir(app), "ui_2.zip").exists());
        assertFalse(new File(uiDir(app), "1").exists());
        app.exec("enterMainApplication", "[]");
        // Polls until the web view loads index.html of directory "2", then compares the full file
        // URL.
        assertTrue(app.runUntil(() -> app.lastLoadedUrl().endsWith("/2/index.html"), 10000));
        assertEquals("file://" + new File(uiDir(app), "2/index.html").getPath(), app.lastLoadedUrl());
    }

    @Test
    public void prepareLocalUiKeepsTheInstalledUiWhenTheDownloadedZipIsCutShort() throws Exception {
        AppHarness app = PageCalls.launch();
        // A download cut short: half of the cloud's ui_2.zip. It must not replace the installed UI.
        byte[] zip;
        try (InputStream in = new URL(System.getProperty("draronex.cloud.standin") + "/ui/ui_2.zip").openStream()) {
            zip = in.readAllBytes();
        }
        // Keeps the first half of the zip, for example 1000 bytes of 2000. Preparing still reports
        // true, but directory "1" stays, no directory "2" appears and the version remains 1.0.
        Files.write(new File(uiDir(app), "ui_2.zip").toPath(), Arrays.copyOf(zip, zip.length / 2));
        assertTrue(prepareLocalUi(app).getBooleanValue("data"));
        assertTrue(new File(uiDir(app), "1/index.html").isFile());
        assertFalse(new File(uiDir(app), "2").exists());
        assertEquals("1.0", uiVersion(app));
    }

    @Test
    public void checkUpdateVersionInfoEndsAtTheNetworkAndTheAuthorization() throws Exception {
        AppHarness app = PageCalls.launch();
        // No session: the code's own 20003.
        int from = app.messages().size();
        app.exec("checkUpdateVersionInfo", "[]");
        // Without a session, ErrorCode is 20003. Signed in as S-15 it is 20003 again. Offline it
        // is 20001 with ERR_CLOUD_CONNECTION_LOST.
        assertEquals(20003, event(app, from, "VERSION_CHECK_RESULT", 10000).getJSONObject("data").getIntValue("ErrorCode"));
        // Signed in, but the stand-in grants no authorization (expired): 20003 again.
        PageCalls.signIn("S-15");
        from = app.messages().size();
        app.exec("checkUpdateVersionInfo", "[]");
        assertEquals(20003, event(app, from, "VERSION_CHECK_RESULT", 10000).getJSONObject("data").getIntValue("ErrorCode"));
        // Offline: 20001.
        JobSupport.goOffline(app);
        from = app.messages().size();
        app.exec("checkUpdateVersionInfo", "[]");
        JSONObject offline = event(app, from, "VERSION_CHECK_RESULT", 10000);
        assertEquals(20001, offline.getJSONObject("data").getIntValue("ErrorCode"));
        assertEquals("ERR_CLOUD_CONNECTION_LOST", offline.getJSONObject("data").getString("Message"));
    }

    @Test
    public void installMasterAppInstallsNothingTheCloudDidNotOffer() throws Exception {
        AppHarness app = PageCalls.launch();
        // Pops every activity the launch started, so the later null check covers only
        // installMasterApp.
        while (shadowOf(app.activity).getNextStartedActivity() != null) {
            // the start's own requests
        }
        String id = app.exec("installMasterApp", "[\"" + System.getProperty("draronex.cloud.standin") + "/app/2.apk\", true]");
        // exec returns the call's id. This waits up to 5 s for page script that contains the id in
        // single quotes.
        assertNotNull(app.awaitContaining("'" + id + "'", 5000));
        app.idle(1000);
        // The stand-in offers no newer app, so no app was prepared: no installer is started.
        assertNull(shadowOf(app.activity).getNextStartedActivity());
        // Starting at index 0 searches every message since the launch.
        assertNull(event(app, 0, "NEW_APP_PREPARED", 100));
    }
}
