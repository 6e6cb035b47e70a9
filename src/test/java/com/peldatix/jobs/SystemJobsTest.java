/*
 * Robolectric tests of the app's system jobs, driven through the page bridge. Each test launches
 * the app with PageCalls.launch and calls a job by name with app.exec. It then checks what the job
 * did from the outside: activities queued on Robolectric's shadow application, broadcasts sent,
 * replies and events sent back to the page, or an exit caught by ExitTrap. The @After method
 * removes any exit trap and stops the app, so no test leaves JVM-wide state behind.
 */
package com.peldatix.jobs;

import static com.peldatix.jobs.PageCalls.event;
import static com.peldatix.jobs.PageCalls.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.peldatix.AppHarness;
import com.peldatix.BootReceiver;
import com.peldatix.DiagnosticApplicationPlugin;
import com.peldatix.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

/**
 * System actions: the launcher, leaving the app, other apps and the system's screens,
 * the system upgrade, the REST bridge to the stand-in cloud and the BootReceiver's intents.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemJobsTest {

    /**
     * Runs after every test, failed ones included. The trap is installed for the whole JVM, so it
     * is removed first; otherwise every later System.exit would become a SecurityException.
     */
    @After
    public void stopApp() {
        System.setSecurityManager(null);
        AppHarness.stopApp();
    }

    /** The process's end: System.exit is noted instead of ending the test's JVM. */
    private static final class ExitTrap extends SecurityManager {
        /**
         * Null until an exit is attempted. It is volatile so that the runUntil lambdas see a
         * status written on another thread.
         */
        volatile Integer status;

        /**
         * A no-op, so that installing this manager restricts nothing except exiting.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        /**
         * Runtime.exit calls checkExit before halting. Recording the status and then throwing
         * makes System.exit end abruptly with a SecurityException in the calling thread, and the
         * JVM keeps running.
         */
        @Override
        public void checkExit(int status) {
            this.status = status;
            throw new SecurityException("exit " + status);
        }
    }

    /**
     * Installs a fresh trap and returns it, so the test can poll its status afterwards.
     */
    private static ExitTrap trapExit() {
        ExitTrap trap = new ExitTrap();
        System.setSecurityManager(trap);
        return trap;
    }

    /**
     * Registers a bare PackageInfo with Robolectric's package manager, so lookups by this name
     * find it. It declares no activities, so resolving a launch intent also needs
     * addResolveInfoForIntent.
     */
    private static void install(AppHarness app, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void goLauncher3OpensTheLauncherWhenThereIsOne() throws Exception {
        AppHarness app = PageCalls.launch();
        app.exec("goLauncher3", "[]");
        app.idle(500);
        // getNextStartedActivity pops entries from the shadow's queue. This loop therefore checks
        // and also empties every intent started so far, so none of them can be opening a home
        // screen before the launcher package exists.
        for (Intent i; (i = shadowOf(app.activity.getApplication()).getNextStartedActivity()) != null; ) {
            assertTrue(i.toString(), !i.hasCategory(Intent.CATEGORY_HOME));
        }
        install(app, "com.android.launcher3");
        app.exec("goLauncher3", "[]");
        // After the install, the same call must start ACTION_MAIN with the home category and the
        // launcher's Launcher class.
        Intent home = PageCalls.startedActivity(app, i -> Intent.ACTION_MAIN.equals(i.getAction()), 10000);
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals("com.android.launcher3.Launcher", home.getComponent().getClassName());
    }

    @Test
    public void finishAppAsksTwiceThenEndsTheApp() throws Exception {
        AppHarness app = PageCalls.launch();
        ExitTrap exit = trapExit();
        app.exec("finishApp", "[]");
        // The first call must only post the press-again toast as an APP_MESSAGE event, with no
        // exit yet.
        assertEquals("R.text.PRESS_AGAIN_TO_EXIT", event(app, "APP_MESSAGE", 10000).getJSONObject("data").getString("toastText"));
        assertNull(exit.status);
        app.exec("finishApp", "[]");
        // The second call ends the app. The test waits up to 10 s for the trap to record an exit,
        // then expects status 0, a finishing activity and a stopped application context.
        assertTrue(app.runUntil(() -> exit.status != null, 10000));
        assertEquals(0, (int) exit.status);
        assertTrue(app.activity.isFinishing());
        assertTrue(!DiagnosticApplicationPlugin.applicationContext.isRunning());
    }

    @Test
    public void quitAppEndsTheAppAtOnce() throws Exception {
        AppHarness app = PageCalls.launch();
        ExitTrap exit = trapExit();
        app.exec("quitApp", "[]");
        // A single quitApp call is enough here, unlike the two calls finishApp needs.
        try {
            app.runUntil(() -> exit.status != null, 10000);
        } catch (RuntimeException e) {
            // The exit comes on the main thread, whose looper the test runs.
        }
        // SecurityException is a RuntimeException, so the catch above also absorbs the trap's own
        // exception. The recorded status decides the outcome.
        assertEquals(0, (int) exit.status);
        assertTrue(app.activity.isFinishing());
        assertTrue(!DiagnosticApplicationPlugin.applicationContext.isRunning());
    }

    @Test
    public void launchMainActivityAndOpenAppStartOtherApps() throws Exception {
        AppHarness app = PageCalls.launch();
        // The reply is "0" while the package manager has no such package.
        assertEquals("0", reply(app, app.exec("launchMainActivity", "[\"com.example.scope\"]"), 10000));
        install(app, "com.example.scope");
        ResolveInfo main = new ResolveInfo();
        main.activityInfo = new ActivityInfo();
        main.activityInfo.packageName = "com.example.scope";
        main.activityInfo.name = "com.example.scope.Main";
        // Robolectric returns this ResolveInfo only for an intent equal to this one: action MAIN,
        // category LAUNCHER and the package. With the entry in place the reply becomes "1" and the
        // activity com.example.scope.Main is started.
        shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.scope"), main);
        assertEquals("1", reply(app, app.exec("launchMainActivity", "[\"com.example.scope\"]"), 10000));
        assertEquals("com.example.scope.Main", PageCalls.startedActivity(app, i -> i.getComponent() != null, 10000).getComponent().getClassName());

        // The key SystemSettings makes openApp start the ACTION_SETTINGS screen.
        app.exec("openApp", "[\"SystemSettings\"]");
        PageCalls.startedActivity(app, i -> Settings.ACTION_SETTINGS.equals(i.getAction()), 10000);
    }

    @Test
    public void openSystemSettingsOpensWifiAndBluetoothSettings() throws Exception {
        AppHarness app = PageCalls.launch();
        // WIFI and BLUETOOTH each reply "1" and start their Settings action. DISPLAY replies "0".
        assertEquals("1", reply(app, app.exec("openSystemSettings", "[\"WIFI\"]"), 10000));
        PageCalls.startedActivity(app, i -> Settings.ACTION_WIFI_SETTINGS.equals(i.getAction()), 10000);
        assertEquals("1", reply(app, app.exec("openSystemSettings", "[\"BLUETOOTH\"]"), 10000));
        PageCalls.startedActivity(app, i -> Settings.ACTION_BLUETOOTH_SETTINGS.equals(i.getAction()), 10000);
        assertEquals("0", reply(app, app.exec("openSystemSettings", "[\"DISPLAY\"]"), 10000));
    }

    /** The OTA notice is for the maker's own tablets: on any other device nothing is announced. */
    @Test
    public void showSystemUpgradeAnnouncesNothingOnOtherDevices() throws Exception {
        AppHarness app = PageCalls.launch();
        // Writes update.txt holding the byte '1' to external storage. This way the test cannot
        // pass just because the file is missing.
        Files.write(new File(Environment.getExternalStorageDirectory(), "update.txt").toPath(), new byte[]{'1'});
        app.exec("showSystemUpgrade", "[]");
        // Gives the job time to broadcast. noneMatch over every broadcast sent so far then rules
        // out the otastatus action.
        app.idle(500);
        assertTrue(shadowOf(app.activity.getApplication()).getBroadcastIntents().stream()
                .noneMatch(i -> "com.android.draronex.otastatus".equals(i.getAction())));
    }

    @Test
    public void restApiAsksTheCloud() throws Exception {
        AppHarness app = PageCalls.launch();
        String url = AppHarness.cloud().baseUrl() + "/UpgradeService.asmx/GetLanguageInfo";
        app.exec("restAPI", "[\"" + url + "\", \"\", \"\"]");
        // The REST_API_RESULT event carries errorCode and, under data, the server's answer as a
        // JSON string, which is parsed a second time here.
        JSONObject result = event(app, "REST_API_RESULT", 10000).getJSONObject("data");
        assertEquals(0, result.getIntValue("errorCode"));
        assertEquals("en", JSONObject.parseObject(result.getString("data")).getJSONArray("Result").getJSONObject(0).getString("Name"));

        // skip is the number of page messages so far. The next search starts after them, so it
        // cannot match the first call's REST_API_RESULT.
        int skip = app.messages().size();
        app.exec("restAPI", "[\"" + AppHarness.cloud().baseUrl() + "/no/such/api\", \"\", \"\"]");
        // An unknown path on the same server must yield errorCode 20002.
        assertEquals(20002, event(app, "REST_API_RESULT", e -> true, 10000, skip).getJSONObject("data").getIntValue("errorCode"));
        // With ReportJobsTest.network(app, false) applied, the URL that answered above must now
        // give 10001.
        ReportJobsTest.network(app, false);
        skip = app.messages().size();
        app.exec("restAPI", "[\"" + url + "\", \"\", \"\"]");
        assertEquals(10001, event(app, "REST_API_RESULT", e -> true, 10000, skip).getJSONObject("data").getIntValue("errorCode"));
    }

    @Test
    public void restApiPostsThePagesBody() throws Exception {
        AppHarness app = PageCalls.launch();
        String url = AppHarness.cloud().baseUrl() + "/AuthService.asmx/QueryAdasState";
        // The second element is the request body. JSON.toJSONString escapes its inner quotes, and
        // the serial number echoed back in Result shows that the body reached the server.
        app.exec("restAPI", JSON.toJSONString(new String[]{url, "parameters={\"PadSerialNo\":\"SN-PAGE-2468\"}", ""}));
        JSONObject result = event(app, "REST_API_RESULT", 20000).getJSONObject("data");
        assertEquals(0, result.getIntValue("errorCode"));
        assertEquals("SN-PAGE-2468", JSONObject.parseObject(result.getString("data")).getJSONObject("Result").getString("PadSerialNo"));
    }

    @Test
    public void bootReceiverOpensTheAppAndKeepsTheLocationForReports() throws Exception {
        AppHarness app = PageCalls.launchWithReportPackage();
        // Both actions must start MainActivity with FLAG_ACTIVITY_NEW_TASK, which Android requires
        // when a receiver, not an activity, starts one.
        for (String action : new String[]{"com.ralmezo.action.DIAGNOSE", "com.ralmezo.action.VEHICLE"}) {
            app.activity.sendBroadcast(new Intent(action));
            Intent main = PageCalls.startedActivity(app, i -> i.getComponent() != null, 10000);
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
            assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
        // The LOCATION extra is a JSON string. Its Latitude and Address must reappear in a later
        // report's detail as position.lat and position.addr.
        app.activity.sendBroadcast(new Intent(BootReceiver.LOCATION)
                .putExtra("LOCATION", "{\"Latitude\":48.1374,\"Longitude\":11.5755,\"Address\":\"Marienplatz 1\"}"));
        // Lets the receiver handle the broadcast before the report is produced.
        app.idle(300);
        int id = PageCalls.runToReport(app, "Located");
        app.exec("getDiagReportDetail", "[" + id + "]");
        JSONObject position = event(app, "DIAGNOSTIC_REPORT_DETAIL", 10000).getJSONObject("data").getJSONObject("detail").getJSONObject("position");
        assertEquals(48.1374, position.getDoubleValue("lat"), 1e-6);
        assertEquals("Marienplatz 1", position.getString("addr"));
    }
}
