package com.peldatix.jobs;

import static com.peldatix.jobs.PageReplies.event;
import static com.peldatix.jobs.PageReplies.openChannel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.appcore.TryoutManager;
import com.peldatix.AppHarness;
import com.peldatix.DiagnosticApplicationPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The trial: a device that is not activated runs a diagnostic package only while the trial count
 * is under the model's limit (3 for the H6); past it the run ends with the code's trial-limit
 * error. The package is the stand-in demo (a package id ending in "demo" needs no VCI).
 */
@RunWith(RobolectricTestRunner.class)
public class TrialJobsTest extends LaunchedApp {
    private static final String PACKAGE = "TESTDEMO";
    private static final int TRYOUT_LIMITED = 10115;

    @Override
    AppHarness launch() throws Exception {
        installDemo();
        AppHarness app = super.launch();
        // A run waits on the app's clock (its handlers' delays), which moves as a device's does.
        app.clockRuns = true;
        return app;
    }

    @Test
    public void aDeviceNotActivatedRunsAPackageAndUsesOneTrial() throws Exception {
        AppHarness app = launch();
        String channel = openChannel(app);
        app.exec("runDiagnosticPackageEx", "[\"" + PACKAGE + "\",\"0\"]");
        // The package's first page reaches the page: the run has started.
        JSONObject menu = diagnosticPage(app, channel, 0, 1);
        assertEquals("Demo", JSON.parseObject(menu.getString("body")).getString("title"));
        assertEquals(1, tryouts().getTryoutTimes(TryoutManager.PACKAGE_ANY_DIAGNOSIS_PACKAGE));
        int from = app.messages().size();
        app.exec("getTryoutTimes", "[]");
        assertEquals(2, event(app, channel, from, "RESERVED_TRYOUT_TIMES", WAIT).getIntValue("data"));
    }

    @Test
    public void pastTheLimitTheRunEndsWithTheTrialLimitError() throws Exception {
        AppHarness app = launch();
        useTrials(3);
        String channel = openChannel(app);
        app.exec("runDiagnosticPackageEx", "[\"" + PACKAGE + "\",\"0\"]");
        JSONObject end = JSON.parseObject(diagnosticPage(app, channel, 0, 14).getString("body"));
        assertEquals(TRYOUT_LIMITED, end.getIntValue("errorCode"));
        assertEquals("R.text.TRYOUTLIMITED", end.getString("errorText"));
        assertEquals(3, tryouts().getTryoutTimes(TryoutManager.PACKAGE_ANY_DIAGNOSIS_PACKAGE));
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void anActivatedDeviceRunsPastTheLimitAndUsesNoTrial() throws Exception {
        AppHarness app = launch();
        useTrials(3);
        Activation.write(app, "SN0001", "CLIENT-1");
        String channel = openChannel(app);
        app.exec("runDiagnosticPackageEx", "[\"" + PACKAGE + "\",\"0\"]");
        assertNotNull(diagnosticPage(app, channel, 0, 1));
        assertEquals(3, tryouts().getTryoutTimes(TryoutManager.PACKAGE_ANY_DIAGNOSIS_PACKAGE));
    }

    // ------------------------------------------------------------------ helpers

    /** The stand-in demo package, installed where the package manager keeps installed packages. */
    private static void installDemo() throws Exception {
        File root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DRARONEX/Vehicles/" + PACKAGE);
        File version = new File(root, "V1.00");
        version.mkdirs();
        Files.copy(new File("stubs/cloud/data/packages/DEMO/V1.00/script.json").toPath(), new File(version, "script.json").toPath());
        Files.write(new File(version, "libscan.so").toPath(), new byte[]{1});
        Files.write(new File(root, "EN.cfg").toPath(), "Stand-in demo".getBytes(StandardCharsets.UTF_8));
    }

    private static TryoutManager tryouts() {
        return DiagnosticApplicationPlugin.applicationContext.getDiagnosticPackageRunner().getTryoutManager();
    }

    /** Trials used before, counted as a run's start counts them. */
    private static void useTrials(int count) {
        for (int i = 0; i < count; i++) {
            tryouts().tryoutOnce(TryoutManager.PACKAGE_ANY_DIAGNOSIS_PACKAGE);
        }
    }

    /** The first diagnostic message of this code (1: a menu page, 14: the end) the page receives. */
    private static JSONObject diagnosticPage(AppHarness app, String channel, int from, int code) {
        PageReplies r = PageReplies.await(app, from, m -> m.callbackId.equals(channel) && "DIAGNOSTIC_DATA".equals(m.code())
                && m.json().getJSONObject("data").getIntValue("code") == code, 30000);
        assertNotNull("no diagnostic message " + code, r);
        return r.json().getJSONObject("data");
    }
}
