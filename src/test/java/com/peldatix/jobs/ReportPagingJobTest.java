package com.peldatix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.peldatix.AppHarness;
import com.peldatix.DiagnosticApplicationPlugin;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * The report upload with more than one page of unsynced reports, in a JVM of its own: the stand-in
 * cloud's records last as long as the JVM, and ReportJobsTest checks that none came before sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportPagingJobTest {

    @After
    public void stopApp() {
        AppHarness.stopApp();
    }

    @Test
    public void allUnsyncedReportsGoUpWhenThereIsMoreThanOnePage() throws Exception {
        // The upload pass reads unsynced reports 20 at a time; with 21 none may be left behind.
        // (An activated device, so the runs are not held to the trial limit.)
        AppHarness app = PageCalls.launchWithReportPackage();
        Activation.write(app, "SN0001", "CLIENT-1");
        for (int i = 0; i < 21; i++) {
            PageCalls.runToReport(app, "Check " + i);
        }
        app.idle(4000);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        assertTrue(app.runUntil(() -> !DiagnosticApplicationPlugin.applicationContext.getReportDataUploader().isRunning(), 40000));

        PageCalls.signIn("S-15");
        app.runUntil(() -> ReportJobsTest.synced(app) == 21, 60000);
        assertEquals(21, ReportJobsTest.synced(app));
    }
}
