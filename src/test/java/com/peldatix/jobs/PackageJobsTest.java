/*
 * Drives the diagnostic package actions the page calls through the app's exec bridge, under
 * Robolectric, and checks the events sent back and the files left under the install root. Each
 * test launches the app through PageCalls, takes the current message count, issues one action and
 * waits for a named event sent after that count, so events of earlier calls cannot satisfy a later
 * wait. Helpers put DEMO on disk before launch, sign in and fetch the upgrade list, and read
 * private fields by reflection where a test must hold a thread or inspect a flag. The @After
 * method stops the app, so every test starts from its own launch.
 */
package com.peldatix.jobs;

import static com.peldatix.jobs.JobSupport.context;
import static com.peldatix.jobs.JobSupport.event;
import static com.peldatix.jobs.JobSupport.installRoot;
import static com.peldatix.jobs.JobSupport.packageCodes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageManager;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode;
import com.peldatix.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The diagnostic package jobs of the page: the installed tree, the upgrade list of the stand-in
 * cloud (behind sign-in), download and install, uninstall and local zips.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageJobsTest {

    /**
     * Runs after every test, failing ones included, so the next test's launch does not meet the
     * previous app still running.
     */
    @After
    public void stopApp() {
        AppHarness.stopApp();
    }

    /** DEMO as installed (Vehicles/DEMO/V1.00), put in the app's package root before the start. */
    static void preinstallDemo() throws IOException {
        // Copies the package tree from the repository's cloud data folder into the app's files
        // directory, so the app finds DEMO already installed when it starts; it must run before
        // the launch.
        AppHarness.copyTree(new File("stubs/cloud/data/packages/DEMO").toPath(),
                new File(RuntimeEnvironment.getApplication().getFilesDir(), "DRARONEX/Vehicles/DEMO").toPath());
    }

    /**
     * Asks the app for its installed tree and returns the first LOCAL_PACKAGE_LIST event sent
     * after the request, or null if none arrives within 10 seconds.
     */
    private static JSONObject localPackages(AppHarness app) {
        int from = app.messages().size();
        app.exec("getLocalPackages", "[]");
        return event(app, from, "LOCAL_PACKAGE_LIST", 10000);
    }

    /** The upgrade list of the stand-in cloud, as the page asks for it after signing in. */
    private static JSONArray upgradeList(AppHarness app) {
        // Signs in first, because without a session the check ends at a refused login instead of
        // an upgrade list, as the test further down shows.
        PageCalls.signIn("S-15");
        int from = app.messages().size();
        app.exec("checkDiagnosticPackage", "[]");
        // Waits up to 15 seconds; the assertion below fails the calling test when no list is
        // prepared, so callers always get a non-null array.
        JSONObject prepared = event(app, from, "UPGRADE_LIST_PREPARED", 15000);
        assertNotNull(prepared);
        return prepared.getJSONArray("data");
    }

    @Test
    public void getLocalPackagesListsTheInstalledTree() throws Exception {
        preinstallDemo();
        AppHarness app = PageCalls.launch();
        int from = app.messages().size();
        JSONObject list = localPackages(app);
        assertNotNull(list);
        // packageCodes turns the tree's package codes into one string; a single installed package
        // gives just "DEMO".
        assertEquals("DEMO", packageCodes(list));
        JSONObject demo = list.getJSONObject("data").getJSONArray("children").getJSONObject(0);
        assertEquals("Stand-in demo", demo.getString("text"));
        assertEquals("V1.00", demo.getJSONObject("packageInfo").getString("versionName"));
        // The same request also yields a LOCAL_TP_MODEL_INFO event; searching from the count taken
        // before localPackages finds it whichever of the two came first, and it is expected to
        // hold no entries.
        JSONObject tpms = event(app, from, "LOCAL_TP_MODEL_INFO", 5000);
        assertNotNull(tpms);
        assertEquals(0, tpms.getJSONArray("data").size());
    }

    @Test
    public void checkDiagnosticPackageListsTheCloudsPackages() throws Exception {
        AppHarness app = PageCalls.launch();
        JSONArray list = upgradeList(app);
        // Exactly one package is listed, DEMO at version 1.00, and its entry's state is expected
        // to be 0 since nothing has been downloaded yet.
        assertEquals(1, list.size());
        JSONObject demo = list.getJSONObject(0).getJSONObject("remotePackage");
        assertEquals("DEMO", demo.getString("CodeNo"));
        assertEquals("1.00", demo.getString("Version"));
        assertEquals(0, list.getJSONObject(0).getIntValue("state"));
    }

    @Test
    public void checkDiagnosticPackageEndsAtTheSignInAndTheNetwork() throws Exception {
        AppHarness app = PageCalls.launch();
        // No session: the app signs in first, which the stand-in refuses.
        int from = app.messages().size();
        app.exec("checkDiagnosticPackage", "[]");
        JSONObject login = event(app, from, "LOGIN_RESULT", 15000);
        assertNotNull(login);
        assertFalse(login.getJSONObject("data").getBooleanValue("success"));
        // A one-second wait confirms that no upgrade list follows the refused sign-in.
        assertNull(event(app, from, "UPGRADE_LIST_PREPARED", 1000));
        // Offline: the code's own 20001.
        JobSupport.goOffline(app);
        // The count is taken again after going offline, so events from the first attempt, such as
        // LOGIN_RESULT, are not searched.
        from = app.messages().size();
        app.exec("checkDiagnosticPackage", "[]");
        JSONObject offline = event(app, from, "LOAD_DIAGNOSIS_PACKAGE_RESULT", 5000);
        assertNotNull(offline);
        assertEquals(20001, offline.getJSONObject("data").getIntValue("ErrorCode"));
    }

    @Test
    public void downloadAndInstallPackageInstallsFromTheCloud() throws Exception {
        AppHarness app = PageCalls.launch();
        upgradeList(app);
        int from = app.messages().size();
        app.exec("downloadAndInstallPackage", "[\"DEMO\"]");
        // Several UPGRADE_STATE_CHANGE events may arrive for one download; the filter waits for
        // the one with state 3, whose errorCode must be 0 and after which the files are checked.
        JSONObject processed = event(app, from, "UPGRADE_STATE_CHANGE",
                e -> e.getJSONObject("data").getIntValue("state") == 3, 20000);
        assertNotNull(processed);
        assertEquals(0, processed.getJSONObject("data").getIntValue("errorCode"));
        // installRoot is where the package manager installs; the zip's content lands under
        // Vehicles/DEMO/V1.00.
        assertTrue(new File(installRoot(app), "Vehicles/DEMO/V1.00/script.json").isFile());
        // The tree requested after the install must list DEMO, so the install also reaches the
        // local package list.
        assertEquals("DEMO", packageCodes(localPackages(app)));
    }

    @Test
    public void downloadAndInstallPackageInstallsAfterTheCloudAnswers503FiveTimes() throws Exception {
        AppHarness app = PageCalls.launch();
        upgradeList(app);
        // The package's download is answered 503 five times (one more than the downloader's own
        // retries), then as usual: the HTTP client asks again until it gets the file.
        AppHarness.cloud().failNextGets("/packages/DEMO_V1.00.zip", 503, 5);
        int from = app.messages().size();
        app.exec("downloadAndInstallPackage", "[\"DEMO\"]");
        // The filter also stops on any non-zero errorCode, so a failed download ends the wait at
        // once instead of running to the 60-second limit.
        JSONObject processed = event(app, from, "UPGRADE_STATE_CHANGE",
                e -> e.getJSONObject("data").getIntValue("state") == 3
                        || e.getJSONObject("data").getIntValue("errorCode") != 0, 60000);
        assertNotNull(processed);
        JSONObject data = processed.getJSONObject("data");
        // errorText is the assertion message, so a failing run shows the app's own reason.
        assertEquals(data.getString("errorText"), 0, data.getIntValue("errorCode"));
        assertEquals(3, data.getIntValue("state"));
        assertTrue(new File(installRoot(app), "Vehicles/DEMO/V1.00/script.json").isFile());
    }

    @Test
    public void downloadAndInstallAllPackagesInstallsEveryListedPackage() throws Exception {
        AppHarness app = PageCalls.launch();
        upgradeList(app);
        int from = app.messages().size();
        // downloadAndInstallAllPackages takes no code; with DEMO the only listed package, one
        // state 3 event covers the whole list.
        app.exec("downloadAndInstallAllPackages", "[]");
        assertNotNull(event(app, from, "UPGRADE_STATE_CHANGE",
                e -> e.getJSONObject("data").getIntValue("state") == 3, 20000));
        // EN.cfg sits under Vehicles/DEMO, outside the version folder, so this checks that file
        // was written too.
        assertTrue(new File(installRoot(app), "Vehicles/DEMO/EN.cfg").isFile());
        assertEquals("DEMO", packageCodes(localPackages(app)));
    }

    @Test
    public void downloadAndInstallPackageOfAnUnlistedCodeReports30104() throws Exception {
        AppHarness app = PageCalls.launch();
        upgradeList(app);
        int from = app.messages().size();
        // NOPE is not in the upgrade list fetched above, so the action fails with errorCode 30104
        // and echoes the requested code in remotePackage.CodeNo.
        app.exec("downloadAndInstallPackage", "[\"NOPE\"]");
        JSONObject state = event(app, from, "UPGRADE_STATE_CHANGE", 10000);
        assertNotNull(state);
        assertEquals(30104, state.getJSONObject("data").getIntValue("errorCode"));
        assertEquals("NOPE", state.getJSONObject("data").getJSONObject("remotePackage").getString("CodeNo"));
    }

    @Test
    public void downloadCancelCancelsThePackageDownloads() throws Exception {
        AppHarness app = PageCalls.launch();
        int from = app.messages().size();
        // downloadCancel needs no upgrade list or running download; it answers with a
        // PREPARE_LOCAL_UI_PACKAGE_COMPLETED event whose from field names the action and whose
        // data is true.
        app.exec("downloadCancel", "[\"DEMO\"]");
        JSONObject cancel = event(app, from, "PREPARE_LOCAL_UI_PACKAGE_COMPLETED",
                e -> "downloadCancel".equals(e.getString("from")), 5000);
        assertNotNull(cancel);
        assertTrue(cancel.getBooleanValue("data"));
        // The event channel stays open: the next event reaches the page too.
        from = app.messages().size();
        app.exec("downloadCancel", "[\"DEMO\"]");
        assertNotNull(event(app, from, "PREPARE_LOCAL_UI_PACKAGE_COMPLETED", 5000));
    }

    @Test
    public void uninstallPackageRemovesItFromTheTree() throws Exception {
        preinstallDemo();
        AppHarness app = PageCalls.launch();
        assertEquals("DEMO", packageCodes(localPackages(app)));
        // The cache's thread is held, so the tree is asked for before the cache has removed DEMO.
        CountDownLatch hold = new CountDownLatch(1);
        ((Handler) field(context().getLocalPackageCache(), "handler")).post(() -> {
            try {
                // The wait is bounded at 10 seconds so the cache thread is freed even if the test
                // fails before countDown is reached.
                hold.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // let the thread go on
            }
        });
        int from = app.messages().size();
        app.exec("uninstallPackage", "[\"DEMO\"]");
        JSONObject result = event(app, from, "PACKAGE_UNINSTALL_RESULT", 10000);
        assertNotNull(result);
        assertTrue(result.getJSONObject("data").getBooleanValue("success"));
        assertEquals("DEMO", result.getJSONObject("data").getString("path"));
        // The directory is already gone when the result arrives, while the cache thread is still
        // held.
        assertFalse(new File(installRoot(app), "Vehicles/DEMO").exists());
        from = app.messages().size();
        app.exec("getLocalPackages", "[]");
        // Gives the request half a second to be handled while the cache still holds DEMO; only
        // then is the cache thread released.
        app.idle(500);
        hold.countDown();
        // An empty string from packageCodes means the tree holds no packages at all.
        assertEquals("", packageCodes(event(app, from, "LOCAL_PACKAGE_LIST", 10000)));
    }

    @Test
    public void installLocalPackageInstallsTheZipsOfTheLocalFolder() throws Exception {
        AppHarness app = PageCalls.launch();
        // The local folder for zips is Diagnosis under the app's external files directory;
        // fetchDemoZip puts the DEMO zip there, whose name is checked below.
        File local = new File(app.activity.getExternalFilesDir(null), "Diagnosis");
        JobSupport.fetchDemoZip(local);
        int from = app.messages().size();
        app.exec("installLocalPackage", "[]");
        // LOCAL_PACKAGE_NUM reports how many zips were found in the folder; the one zip gives 1.
        JSONObject number = event(app, from, "LOCAL_PACKAGE_NUM", 5000);
        assertNotNull(number);
        assertEquals(1, number.getIntValue("data"));
        // Searched from the same count as the number event, so it matches whichever of the two
        // arrives first.
        JSONObject installed = event(app, from, "PACKAGE_INSTALL_RESULT", 15000);
        assertNotNull(installed);
        assertTrue(installed.getJSONObject("data").getBooleanValue("success"));
        assertTrue(new File(installRoot(app), "Vehicles/DEMO/V1.00/libscan.so").isFile());
        assertEquals("DEMO", packageCodes(localPackages(app)));
        // The installed zip is removed, so nothing is left to install: the count is 0.
        assertFalse(new File(local, "DEMO_V1.00.zip").exists());
        from = app.messages().size();
        app.exec("installLocalPackage", "[]");
        // No null check here: a missing event fails with a NullPointerException instead of an
        // assertion message.
        assertEquals(0, event(app, from, "LOCAL_PACKAGE_NUM", 5000).getIntValue("data"));
    }

    @Test
    public void packageServiceInstallsDescribesListsAndUninstallsThroughThePackageManager() throws Exception {
        AppHarness app = PageCalls.launch();
        List<Object[]> heard = new CopyOnWriteArrayList<>();
        // The manager's results arrive as callbacks on this listener and are read back from heard
        // by name through JobSupport.heard; the boolean each manager call returns is checked apart
        // from the result its callback carries.
        context().addApplicationContextListener(JobSupport.listener(heard, "onPM"));
        DiagnosticPackageManager manager = context().getDiagnosticPackageManager();
        File zip = JobSupport.fetchDemoZip(app.activity.getCacheDir());

        // Installs the zip straight into installRoot; the trailing false and empty string are
        // passed as they stand.
        assertTrue(manager.install(zip.getPath(), installRoot(app).getPath(), false, ""));
        Object[] installed = JobSupport.heard(app, heard, "onPMInstallCompleted");
        // The callback's first argument is the package code and its fourth, true here, the outcome
        // of the install.
        assertEquals("DEMO", installed[0]);
        assertEquals(true, installed[3]);
        assertTrue(new File(installRoot(app), "Vehicles/DEMO/V1.00/script.json").isFile());

        // The package info is not returned by the call; it comes as the first argument of
        // onPMGetPackageInfo.
        assertTrue(manager.getPackageInfo("DEMO", "test-info"));
        DiagnosticPackageInfo info = (DiagnosticPackageInfo) JobSupport.heard(app, heard, "onPMGetPackageInfo")[0];
        assertEquals("DEMO", info.getApplicationId());
        assertEquals("V1.00", info.getVersionName());
        assertEquals("Stand-in demo", info.getText());

        assertTrue(manager.getPackageTree("test-tree"));
        DiagnosticPackageMenuNode tree = (DiagnosticPackageMenuNode) JobSupport.heard(app, heard, "onPMGetPackageTree")[0];
        // getVehiclesNode picks the Vehicles branch of the tree and getPackageFromNode looks for
        // DEMO within it; a non-null node means the tree lists the installed package.
        assertNotNull(DiagnosticPackageManager.getPackageFromNode(DiagnosticPackageManager.getVehiclesNode(tree), "DEMO"));

        assertTrue(manager.uninstall("DEMO"));
        Object[] uninstalled = JobSupport.heard(app, heard, "onPMUninstallCompleted");
        assertEquals("DEMO", uninstalled[0]);
        assertEquals(true, uninstalled[1]);
        assertFalse(new File(installRoot(app), "Vehicles/DEMO").exists());
        // Clearing heard drops the earlier onPMGetPackageInfo, so the next wait can only find the
        // callback sent after the uninstall.
        heard.clear();
        assertTrue(manager.getPackageInfo("DEMO", "test-info"));
        // After the uninstall the same request is still accepted, but its callback carries null as
        // the package info.
        assertNull(JobSupport.heard(app, heard, "onPMGetPackageInfo")[0]);
    }

    @Test
    public void upgradeListViewPausesVciDetectionWhileOpen() throws Exception {
        AppHarness app = PageCalls.launch();
        // Opening the upgrade list view must pause the VCI detector and set the updater manager's
        // client-listening flag; both flags are private and polled through reflection.
        app.exec("enterUpgradeListView", "[]");
        assertTrue(app.runUntil(() -> paused() && listening(), 5000));
        app.exec("exitUpgradeListView", "[]");
        // Leaving the view must clear both flags again.
        assertTrue(app.runUntil(() -> !paused() && !listening(), 5000));
    }

    private static boolean paused() {
        return ((java.util.concurrent.atomic.AtomicBoolean) field(context().getLegacyVCIDetector(), "paused")).get();
    }

    private static boolean listening() {
        return ((java.util.concurrent.atomic.AtomicBoolean) field(context().getDiagnosticPackageUpdaterManager(), "isClientListening")).get();
    }

    /**
     * Reads a field by name, walking from the runtime class up through its superclasses because
     * getDeclaredField sees only fields declared on that class itself; throws
     * IllegalStateException when no class in the chain declares it or the read fails.
     */
    private static Object field(Object target, String name) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                // setAccessible lets private fields be read.
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("no field " + name);
    }
}
