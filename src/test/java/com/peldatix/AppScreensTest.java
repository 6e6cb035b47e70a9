/*
 * Checks that three native screens the page can open (the barcode scanner, the CSV trace chart and
 * the data stream view) are really started and inflate their layouts. Each step triggers a start,
 * takes the matching intent from Robolectric's started-activity queue with awaitStarted, builds
 * that activity from the intent, and looks up one view of its layout.
 */
package com.peldatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.draronex.appcore.R;
import com.draronex.appcore.recyclerview.activity.DataStreamActivity;
import com.draronex.appcore.recyclerview.csv.CSVDataTraceActivity;
import com.draronex.appcore.thirdservice.ScanCodeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The native screens that the page hands over open from the running app with their layouts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {

    @After
    public void stop() {
        // Stops the launched app after each test so the next test launches its own.
        AppHarness.stopApp();
    }

    /** The next activity the app starts for the given screen (other intents are passed over). */
    private static Intent awaitStarted(AppHarness app, Activity from, Class<?> screen) {
        // A one-slot array, because the lambda can only write through an effectively final holder.
        final Intent[] started = new Intent[1];
        app.runUntil(() -> {
            Intent next;
            // A null activity means the intent is read from the application's queue, which is
            // where the data stream start below is looked for.
            while ((next = from != null ? shadowOf(from).getNextStartedActivity()
                    : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                // Intents for other screens are taken off the queue and dropped here, so a later
                // awaitStarted will not see them.
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                    started[0] = next;
                    return true;
                }
            }
            return false;
        }, 10000);
        assertNotNull(screen.getName() + " was not started", started[0]);
        return started[0];
    }

    @Test
    public void scanCsvAndDataStreamScreensOpen() throws Exception {
        AppHarness app = AppHarness.launch();

        app.exec("scanBarcode", "[]");
        Intent scan = awaitStarted(app, app.activity, ScanCodeActivity.class);
        Activity scanner = Robolectric.buildActivity(ScanCodeActivity.class, scan).setup().get();
        assertNotNull(scanner.findViewById(R.id.sv_scan_preview));

        File csv = new File(app.activity.getFilesDir(), "trace.csv");
        // A header row, a units row and two samples: 800 rpm at 0 km/h and 900 rpm at 5 km/h.
        Files.write(csv.toPath(), "Rpm,Speed\nrpm,km/h\n800,0\n900,5\n".getBytes(StandardCharsets.UTF_8));
        app.exec("enterCsvPage", "[\"" + csv.getAbsolutePath() + "\"]");
        Intent trace = awaitStarted(app, app.activity, CSVDataTraceActivity.class);
        // The chart screen must receive the file path unchanged in the "csvFilePath" extra.
        assertEquals(csv.getAbsolutePath(), trace.getStringExtra("csvFilePath"));
        Activity chart = Robolectric.buildActivity(CSVDataTraceActivity.class, trace).setup().get();
        assertNotNull(chart.findViewById(R.id.rv_csv_chart));

        DataStreamActivity.start();
        Intent stream = awaitStarted(app, null, DataStreamActivity.class);
        Activity streams = Robolectric.buildActivity(DataStreamActivity.class, stream).setup().get();
        assertNotNull(streams.findViewById(R.id.fl_ds_container));
    }
}
