package com.peldatix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.draronex.diagnostic.fs.DataStreamRecordFileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

    static String frame(String id, String rpm, String next) {
        return "{\"id\": \"" + id + "\", \"type\": 10, \"count\": 2, \"title\": \"Live data\", \"body\": ["
                + "{\"array\": \"\"}, \"Engine speed\", \"" + rpm + "\", \"rpm\", \"\", "
                + "{\"array\": \"\"}, \"Coolant\", \"90\", \"C\", \"\", \"\", \"\", \"\"], "
                + "\"next\": {\"65529\": \"" + next + "\", \"65532\": \"end\"}},\n";
    }

    private void startLiveData() throws Exception {
        install("LIVEDEMO", LIVE);
        launch();
        call("runDiagnosticPackageEx", "[\"LIVEDEMO\",\"0\"]");
        page(1);
        select(0);
        page(10);
    }

    private static String rpm(JSONObject cdsMessage) {
        return cdsMessage.getJSONArray("items").getJSONObject(0).getString("value");
    }

    private JSONObject player(String optCode) {
        return next("DATA_STREAM_PLAYER_STATE", e -> optCode.equals(e.getJSONObject("data").getString("optCode")), 10000)
                .getJSONObject("data").getJSONObject("notification");
    }

    private void post(String type, String data) {
        call("commonPost", "[{\"type\":\"" + type + "\",\"data\":\"" + data + "\"}]");
    }

    @Test
    public void recordedFramesPlayBackInOrder() throws Exception {
        startLiveData();
        call("startDataStreamRecord", "[]");
        assertTrue(next("DATA_STREAM_RECORDER_STATE").getJSONObject("data").getBooleanValue("state"));
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            seen.add(rpm(page(10)));
        }
        call("stopDataStreamRecord", "[]");
        assertEquals("STOP", next("DATA_STREAM_RECORDER_STATE").getJSONObject("data").getString("optCode"));
        call("diagnosticBack", "[]");
        page(14);
        File[] records = new File(DataStreamRecordFileManager.getExternalStorageDataStreamRecordDir(
                RuntimeEnvironment.getApplication())).listFiles((d, n) -> n.endsWith(".cds"));
        assertEquals(1, records.length);
        assertTrue(records[0].getName().startsWith("Made-up LIVEDEMO_"));

        call("startDataStreamPlay", "[\"" + records[0].getPath() + "\"]");
        JSONObject start = player("START");
        int count = start.getIntValue("frameCount");
        assertTrue(count >= 4);
        List<String> played = new ArrayList<>();
        played.add(rpm(start.getJSONObject("frameData")));
        call("pauseDataStreamPlay", "[]");
        post("nextFrameData", "");
        JSONObject second = player("FRAME");
        assertEquals(2, second.getIntValue("currentFrameIndex"));
        played.add(rpm(second.getJSONObject("frameData")));
        post("prevFrameData", "");
        assertEquals(played.get(0), rpm(player("FRAME").getJSONObject("frameData")));
        post("someFrameData", "2");
        assertEquals(played.get(1), rpm(player("FRAME").getJSONObject("frameData")));
        call("resumeDataStreamPlay", "[]");
        while (played.size() < count) {
            played.add(rpm(player("FRAME").getJSONObject("frameData")));
        }
        assertEquals(count, player("STOP").getIntValue("currentFrameIndex"));
        // The frames come back as they were recorded: what the page saw while recording is a run
        // of them.
        assertTrue(seen + " in " + played, String.join(",", played).contains(String.join(",", seen)));
    }

    @Test
    public void exportedCsvIsListedShownAndDeleted() throws Exception {
        startLiveData();
        call("startDataStreamExport", "[\"Live data\"]");
        assertTrue(next("DATA_STREAM_EXPORTER_STATE").getJSONObject("data").getBooleanValue("state"));
        for (int i = 0; i < 4; i++) {
            page(10);
        }
        call("stopDataStreamExport", "[]");
        assertEquals("STOP", next("DATA_STREAM_EXPORTER_STATE").getJSONObject("data").getString("optCode"));
        call("getCSVDataList", "[]");
        JSONArray list = JSON.parseObject(next("CSV_FILE_LIST").getString("data")).getJSONArray("csvDataList");
        assertEquals(1, list.size());
        String path = list.getJSONObject(0).getString("path");
        List<String> lines = Files.readAllLines(new File(path).toPath());
        assertEquals("Time,Engine speed,Coolant,", lines.get(0));
        assertEquals("ms,rpm,C,", lines.get(1));
        assertTrue(lines.toString(), lines.size() >= 3 && lines.get(2).endsWith(",90,"));

        call("deleteCsvFilePaths", "[[\"" + path + "\"]]");
        assertEquals(0, JSON.parseObject(next("CSV_FILE_LIST").getString("data")).getJSONArray("csvDataList").size());
        assertTrue(!new File(path).exists());
    }
}
