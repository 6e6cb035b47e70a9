/*
 * Runs a made-up live-data package through the app and checks what happens to its frames outside
 * the page. It covers a recording to a .cds file played back frame by frame, a CSV export that is
 * listed, charted and deleted, and the native data-stream screen with its list, selected,
 * combined-chart and zoom fragments. DiagJobBase installs the package, launches the app and hands
 * out the page's events in order: page(code) takes the next DIAGNOSTIC_DATA event of a kind and
 * select picks a menu entry, so each test walks the program page by page. Robolectric only records
 * activities the app starts, so the tests take the started intent and build the activity
 * themselves.
 */
package com.peldatix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.draronex.appcore.R;
import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.appcore.recyclerview.CombineLineView;
import com.draronex.appcore.recyclerview.XLine;
import com.draronex.appcore.recyclerview.activity.DataStreamActivity;
import com.draronex.appcore.recyclerview.csv.CSVDataTraceActivity;
import com.draronex.appcore.recyclerview.fragment.CombineFragment;
import com.draronex.appcore.recyclerview.fragment.NewDefaultFragment;
import com.draronex.appcore.recyclerview.fragment.NewSelectedFragment;
import com.draronex.appcore.recyclerview.fragment.ZoomSelectFragment;
import com.draronex.diagnostic.fs.DataStreamRecordFileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Live data beyond the page: recording the frames to a .cds file and playing them back, exporting
 * them to a CSV, and the CSV list and trace screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DataStreamJobsTest extends DiagJobBase {
    /** Live data whose engine speed steps 800, 900, 1000 and round again, frame by frame. */
    static final String LIVE = """
            [{"id": "top", "type": 1, "title": "Engine", "body": ["Live data"]},
             %FRAMES%
             {"id": "end", "type": 14, "title": "End"}]
            """.replace("%FRAMES%", frame("a", "800", "b") + frame("b", "900", "c") + frame("c", "1000", "a"));

    /**
     * Builds one type-10 live-data page as a JSON array element ending in a comma and newline, so
     * pages can be joined ahead of the end page. It holds two items, each an array marker followed
     * by name, value, unit and an empty field: Engine speed at the given rpm and Coolant at 90 C.
     * Its next map sends one key to the page named next and another to end, so with a→b→c→a the
     * speed steps 800, 900, 1000 and round again.
     */
    static String frame(String id, String rpm, String next) {
        return "{\"id\": \"" + id + "\", \"type\": 10, \"count\": 2, \"title\": \"Live data\", \"body\": ["
                + "{\"array\": \"\"}, \"Engine speed\", \"" + rpm + "\", \"rpm\", \"\", "
                + "{\"array\": \"\"}, \"Coolant\", \"90\", \"C\", \"\", \"\", \"\", \"\"], "
                + "\"next\": {\"65529\": \"" + next + "\", \"65532\": \"end\"}},\n";
    }

    /**
     * Brings the program into the live data: the top menu (code 1), its entry 0, then one type-10
     * frame, which is consumed here so later page(10) calls see the frames after it.
     */
    private void startLiveData() throws Exception {
        install("LIVEDEMO", LIVE);
        launch();
        call("runDiagnosticPackageEx", "[\"LIVEDEMO\",\"0\"]");
        page(1);
        select(0);
        page(10);
    }

    /**
     * The text value of the first item, Engine speed. Frames are compared by this value alone.
     */
    private static String rpm(JSONObject cdsMessage) {
        return cdsMessage.getJSONArray("items").getJSONObject(0).getString("value");
    }

    /**
     * Waits up to 10 s for a player-state event with this optCode and returns its notification.
     * Player events with other codes that come before it are passed over for good, because next
     * moves past everything up to the match.
     */
    private JSONObject player(String optCode) {
        return next("DATA_STREAM_PLAYER_STATE", e -> optCode.equals(e.getJSONObject("data").getString("optCode")), 10000)
                .getJSONObject("data").getJSONObject("notification");
    }

    /**
     * Sends a commonPost request. data goes into the JSON text unescaped, so it must not contain
     * quotes or backslashes.
     */
    private void post(String type, String data) {
        call("commonPost", "[{\"type\":\"" + type + "\",\"data\":\"" + data + "\"}]");
    }

    @Test
    public void recordedFramesPlayBackInOrder() throws Exception {
        startLiveData();
        // Recording starts with a recorder-state event whose state is true.
        call("startDataStreamRecord", "[]");
        assertTrue(next("DATA_STREAM_RECORDER_STATE").getJSONObject("data").getBooleanValue("state"));
        List<String> seen = new ArrayList<>();
        // Four frames pass while recording. Their speeds, for example 900,1000,800,900, must later
        // appear as one unbroken run in the playback.
        for (int i = 0; i < 4; i++) {
            seen.add(rpm(page(10)));
        }
        call("stopDataStreamRecord", "[]");
        assertEquals("STOP", next("DATA_STREAM_RECORDER_STATE").getJSONObject("data").getString("optCode"));
        // Leaving the live data lets the program reach its end page before the record directory is
        // read.
        call("diagnosticBack", "[]");
        page(14);
        File[] records = new File(DataStreamRecordFileManager.getExternalStorageDataStreamRecordDir(
                RuntimeEnvironment.getApplication())).listFiles((d, n) -> n.endsWith(".cds"));
        assertEquals(1, records.length);
        // The name starts with the text that install writes to EN.cfg: "Made-up " plus the app id.
        assertTrue(records[0].getName().startsWith("Made-up LIVEDEMO_"));

        call("startDataStreamPlay", "[\"" + records[0].getPath() + "\"]");
        JSONObject start = player("START");
        int count = start.getIntValue("frameCount");
        // At least the four frames the page saw; more may be recorded around them.
        assertTrue(count >= 4);
        List<String> played = new ArrayList<>();
        played.add(rpm(start.getJSONObject("frameData")));
        // Pausing keeps the frame steps below from mixing with frames of the running play.
        call("pauseDataStreamPlay", "[]");
        post("nextFrameData", "");
        JSONObject second = player("FRAME");
        // Indexes count from 1: START carried frame 1, and next gives frame 2.
        assertEquals(2, second.getIntValue("currentFrameIndex"));
        played.add(rpm(second.getJSONObject("frameData")));
        // prev goes back to frame 1, and someFrameData "2" jumps to frame 2. Each is checked
        // against the speed played there before.
        post("prevFrameData", "");
        assertEquals(played.get(0), rpm(player("FRAME").getJSONObject("frameData")));
        post("someFrameData", "2");
        assertEquals(played.get(1), rpm(player("FRAME").getJSONObject("frameData")));
        // The loop expects the resumed play to send frames 3 to count, which fills played to count
        // entries. The STOP that follows then reports index count.
        call("resumeDataStreamPlay", "[]");
        while (played.size() < count) {
            played.add(rpm(player("FRAME").getJSONObject("frameData")));
        }
        assertEquals(count, player("STOP").getIntValue("currentFrameIndex"));
        // Stopping a play that runs ends it where it is.
        call("startDataStreamPlay", "[\"" + records[0].getPath() + "\"]");
        player("START");
        call("stopDataStreamPlay", "[]");
        assertEquals(1, player("STOP").getIntValue("currentFrameIndex"));
        // The frames come back as they were recorded: what the page saw while recording is a run
        // of them.
        assertTrue(seen + " in " + played, String.join(",", played).contains(String.join(",", seen)));
    }

    @Test
    public void exportedCsvIsListedShownAndDeleted() throws Exception {
        startLiveData();
        // The argument is the title of the live-data page being exported.
        call("startDataStreamExport", "[\"Live data\"]");
        assertTrue(next("DATA_STREAM_EXPORTER_STATE").getJSONObject("data").getBooleanValue("state"));
        for (int i = 0; i < 4; i++) {
            page(10);
        }
        call("stopDataStreamExport", "[]");
        assertEquals("STOP", next("DATA_STREAM_EXPORTER_STATE").getJSONObject("data").getString("optCode"));
        call("getCSVDataList", "[]");
        // The list's data arrives as JSON text, so it is parsed a second time.
        JSONArray list = JSON.parseObject(next("CSV_FILE_LIST").getString("data")).getJSONArray("csvDataList");
        assertEquals(1, list.size());
        String path = list.getJSONObject(0).getString("path");
        List<String> lines = Files.readAllLines(new File(path).toPath());
        // Two header rows: column names, then units. Time in ms comes first, and each row ends
        // with a comma.
        assertEquals("Time,Engine speed,Coolant,", lines.get(0));
        assertEquals("ms,rpm,C,", lines.get(1));
        // The first data row ends with the coolant value, which is 90 in every frame.
        assertTrue(lines.toString(), lines.size() >= 3 && lines.get(2).endsWith(",90,"));

        // The trace screen opened for the file charts each column that holds numbers.
        call("enterCsvPage", "[\"" + path + "\"]");
        // A one-element array, so the lambda passed to runUntil can hand back the intent it found.
        Intent[] opened = new Intent[1];
        assertTrue(app.runUntil(() -> (opened[0] = startedActivity(CSVDataTraceActivity.class)) != null, 10000));
        // The app's intent was only recorded, so the screen is built and set up here from that
        // intent.
        CSVDataTraceActivity trace = Robolectric.buildActivity(CSVDataTraceActivity.class, opened[0]).setup().get();
        androidx.recyclerview.widget.RecyclerView charts = trace.findViewById(R.id.rv_csv_chart);
        // Two charts for a file with Engine speed and Coolant columns.
        assertTrue(app.runUntil(() -> charts.getAdapter().getItemCount() == 2, 10000));
        assertEquals(new File(path).getName(), ((android.widget.TextView) trace.findViewById(R.id.tv_csv_title)).getText().toString());

        // Deleting answers with a fresh CSV_FILE_LIST, now empty, and removes the file from disk.
        call("deleteCsvFilePaths", "[[\"" + path + "\"]]");
        assertEquals(0, JSON.parseObject(next("CSV_FILE_LIST").getString("data")).getJSONArray("csvDataList").size());
        assertTrue(!new File(path).exists());
    }

    /** The next activity of this class that the app started, or null. */
    private static Intent startedActivity(Class<?> type) {
        // Drains Robolectric's queue of started activities. Intents for other classes are taken
        // off the queue and lost, and null comes back once the queue is empty.
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(type.getName())) {
                return started;
            }
        }
        return null;
    }

    /** The fragment of the data stream screen that is showing. */
    private static Fragment shown(DataStreamActivity screen) {
        // Returns the first added, unhidden fragment in the manager's order, or null if there is
        // none.
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment.isAdded() && !fragment.isHidden()) {
                return fragment;
            }
        }
        return null;
    }

    /**
     * Waits up to 10 s, then asserts, naming the fragment actually shown if it fails, and returns
     * that fragment.
     */
    private Fragment awaitShown(DataStreamActivity screen, Class<?> type) {
        app.runUntil(() -> type.isInstance(shown(screen)), 10000);
        assertTrue(String.valueOf(shown(screen)), type.isInstance(shown(screen)));
        return shown(screen);
    }

    /**
     * The text of the TextView with this id under view. The cast throws if the id belongs to
     * another kind of view.
     */
    private static String word(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void nativeDataStreamScreenShowsListSelectedCombinedAndZoomed() throws Exception {
        // Two live-data pages: "all" with three items, whose next map leads to "selected", and
        // "selected" with two items, leading back to "all".
        install("NATIVEDEMO", """
                [{"id": "top", "type": 1, "title": "Engine", "body": ["Live data"]},
                 {"id": "all", "type": 10, "flag": 1, "count": 3, "title": "Live data", "wait": 50,
                  "body": [{"array": "01"}, "Engine speed", "850", "rpm", "", {"array": "02"}, "Coolant", "90", "C", "",
                           {"array": "03"}, "Battery", "12.6", "V", "", "", "", ""],
                  "next": {"65517": "selected", "65532": "end"}},
                 {"id": "selected", "type": 10, "flag": 1, "count": 2, "title": "Live data", "wait": 50,
                  "body": [{"array": "02"}, "Coolant", "91", "C", "", {"array": "03"}, "Battery", "12.5", "V", "", "", "", ""],
                  "next": {"65532": "all"}},
                 {"id": "end", "type": 14, "title": "End"}]
                """);
        launch();
        call("runDiagnosticPackageEx", "[\"NATIVEDEMO\",\"0\"]");
        page(1);
        // A product whose profile has the native stream on (the profile is read again from the
        // product's defaults when a program starts, so it is set on the running program).
        profile(p -> p.setSupportNativeStream(true));
        select(0);
        // The live-data page opens the native screen instead of sending frames to the page.
        Intent[] opened = new Intent[1];
        // The native screen's intent, built into a real activity as in the CSV test.
        assertTrue(app.runUntil(() -> (opened[0] = startedActivity(DataStreamActivity.class)) != null, 10000));
        DataStreamActivity screen = Robolectric.buildActivity(DataStreamActivity.class, opened[0]).setup().get();
        NewDefaultFragment list = (NewDefaultFragment) awaitShown(screen, NewDefaultFragment.class);
        ListView rows = list.getView().findViewById(R.id.lv);
        // Waits for the three items of the "all" page, of which row 2 is Battery.
        app.runUntil(() -> rows.getAdapter().getCount() == 3, 10000);
        assertEquals("Battery", ((CDSMessage.CDSItem) rows.getAdapter().getItem(2)).name);
        // An expanded row's gauge has the room the dial asks for: the dial takes its own width,
        // and the label above it and the value under it lie inside its box.
        rows.getChildAt(0).findViewById(R.id.btn_item_expand).performClick();
        app.runUntil(() -> rows.getChildAt(0).findViewById(R.id.iv_show_dashboard).isShown(), 10000);
        rows.getChildAt(0).findViewById(R.id.iv_show_dashboard).performClick();
        app.runUntil(() -> rows.getChildAt(0).findViewById(R.id.tv_value).getBottom() > 0, 10000);
        View gauge = rows.getChildAt(0).findViewById(R.id.rl_dashboard);
        assertEquals(260, gauge.findViewById(R.id.dashboard_view).getWidth());
        assertTrue(gauge.findViewById(R.id.tv_scale_3).getTop() >= 0);
        assertTrue(gauge.findViewById(R.id.tv_value).getBottom() <= gauge.getHeight());

        // Checks rows 1 and 2, Coolant and Battery, the same two items the "selected" page
        // carries.
        list.setCheckItem(1);
        list.setCheckItem(2);
        list.getView().findViewById(R.id.btn_show_selected).performClick();
        NewSelectedFragment selected = (NewSelectedFragment) awaitShown(screen, NewSelectedFragment.class);
        // Each time the combined chart opens, it draws a line for each selected item, in the
        // legend's colours, and the lines gain points frame by frame.
        for (int open = 0; open < 2; open++) {
            selected.getView().findViewById(R.id.btn_curve_fusion).performClick();
            CombineLineView chart = awaitShown(screen, CombineFragment.class).getView().findViewById(R.id.lineView);
            List<XLine> lines = chart.getListXLine();
            // Waits for two lines with more than one point each. The second line must use
            // Colors[1].
            app.runUntil(() -> lines.size() == 2 && lines.get(1).getSize() > 1, 10000);
            assertEquals(2, lines.size());
            assertEquals(CombineLineView.Colors[1], lines.get(1).lineColor);
            assertTrue(lines.get(0).getSize() > 1 && lines.get(1).getSize() > 1);
            // Back from the chart returns to the selected list before the next opening.
            screen.onBackPressed();
            awaitShown(screen, NewSelectedFragment.class);
        }
        app.runUntil(() -> selected.getView().findViewById(R.id.iv_show_zoom) != null, 10000);
        selected.getView().findViewById(R.id.iv_show_zoom).performClick();
        Fragment zoomed = awaitShown(screen, ZoomSelectFragment.class);
        // The zoomed fragment's control reads "Exit full screen".
        assertEquals("Exit full screen", word(zoomed.getView(), R.id.tv_show_zoom_word));
        screen.onBackPressed();
        awaitShown(screen, NewSelectedFragment.class);
        // Export, stop, OK: the file-name dialog's button first edits the name, then clears it.
        selected.getView().findViewById(R.id.btn_export_data).performClick();
        // A condition that never holds turns runUntil into a plain 1000 ms run between the
        // export's start and stop clicks.
        app.runUntil(() -> false, 1000);
        selected.getView().findViewById(R.id.btn_export_data).performClick();
        // OK on the stop dialog opens the file-name dialog, which is then the latest dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        assertEquals("Edit", word(rename.getWindow().getDecorView(), R.id.tv_input_control_word));
        rename.findViewById(R.id.inputControl).performClick();
        assertEquals("Clear", word(rename.getWindow().getDecorView(), R.id.tv_input_control_word));
        rename.findViewById(R.id.inputControl).performClick();
        assertEquals("Edit", word(rename.getWindow().getDecorView(), R.id.tv_input_control_word));
        rename.dismiss();
        // Back from the selected items asks the program for the full list again.
        screen.onBackPressed();
        awaitShown(screen, NewDefaultFragment.class);
        // Back on the full list leaves the live data: the program goes on to its end and the
        // screen closes.
        screen.onBackPressed();
        // The end page arrives with errorCode 0, and after it the activity finishes.
        assertEquals(0, page(14).getIntValue("errorCode"));
        assertTrue(app.runUntil(screen::isFinishing, 10000));
    }
}
