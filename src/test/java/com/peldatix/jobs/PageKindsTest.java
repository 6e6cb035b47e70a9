/*
 * Each test writes a diagnostic program as a JSON list of pages, installs it, launches the app and
 * starts it, then answers the pages the app serves and checks what the page receives. A script
 * page has an id, a type (the page code the test reads back), a title, a body and an optional next
 * map from an answer key to a page id, with "*" matching any key. The test steps through the pages
 * in script order and ends on the type 14 page, whose errorCode must be 0. The files, host-bridge
 * and zoo tests also check what the app leaves behind: files on disk, a started viewer or a
 * download.
 */
package com.peldatix.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * The pages a diagnostic program serves, by group: each reaches the page as a DIAGNOSTIC_DATA
 * event built by its processor, and the page's answer moves the program on (the stand-in program
 * echoes what it was answered with "${answer}").
 */
@RunWith(RobolectricTestRunner.class)
public class PageKindsTest extends DiagJobBase {

    /**
     * Installs the script under this app id before launching, so the package is in place when the
     * app starts; the program is then started with the second argument "0".
     */
    private void run(String appId, String script) throws Exception {
        install(appId, script);
        launch();
        call("runDiagnosticPackageEx", "[\"" + appId + "\",\"0\"]");
    }

    @Test
    public void menusAndLists() throws Exception {
        // The top menu has no next and its answer 1 still reaches the list page that follows it.
        // The list's {"short": 2} comes back as maxSelectedNum 2. Key 0 on the first list leads to
        // "again", and key 1 on the second leads to the end page.
        run("LISTDEMO", """
                [{"id": "top", "type": 1, "title": "Systems", "body": ["Engine", "Options"]},
                 {"id": "list", "type": 13, "title": "Options", "count": 3,
                  "body": ["Fog lamps", "Rain sensor", "Cruise", {"short": 2}], "next": {"0": "again"}},
                 {"id": "again", "type": 13, "title": "Again", "count": 2, "body": ["A", "B", {"short": 1}],
                  "next": {"1": "end"}},
                 {"id": "end", "type": 14, "title": "End"}]
                """);
        JSONObject menu = page(1);
        assertEquals("[\"Engine\",\"Options\"]", menu.getJSONArray("items").toJSONString());
        select(1);
        JSONObject list = page(13);
        assertEquals("[\"Fog lamps\",\"Rain sensor\",\"Cruise\"]", list.getJSONArray("items").toJSONString());
        assertEquals(2, list.getIntValue("maxSelectedNum"));
        // items [1,0,1] marks the first and third option, which gives selectedCount 2, within the
        // maximum of 2; key 0 routes to "again".
        call("diagnosticSelectList", "[{\"key\":0,\"selectedCount\":2,\"items\":[1,0,1]}]");
        assertEquals("Again", page(13).getString("title"));
        // The Ex form also carries the page type (pt 13); key 1 routes to the end page.
        call("diagnosticSelectListEx", "[{\"pt\":13,\"key\":1,\"selectedCount\":1,\"items\":[0,1]}]");
        assertEquals(0, page(14).getIntValue("errorCode"));
    }

    @Test
    public void menuWithAnEmptyEntryAnswersTheChosenItem() throws Exception {
        // The empty entry is not shown; choosing the shown item after it answers that item's own index.
        run("GAPDEMO", """
                [{"id": "top", "type": 1, "title": "Systems", "body": ["Engine", "", "Options"],
                  "next": {"1": "blank", "2": "options"}},
                 {"id": "blank", "type": 4, "title": "Blank", "body": ["Nothing"], "next": "end"},
                 {"id": "options", "type": 4, "title": "Options", "body": ["Options"], "next": "end"},
                 {"id": "end", "type": 14, "title": "End"}]
                """);
        // The body has three entries, and the empty middle one is dropped from the items the page
        // shows.
        assertEquals("[\"Engine\",\"Options\"]", page(1).getJSONArray("items").toJSONString());
        // Shown index 1 is "Options", whose body index is 2, so next key "2" picks the options
        // page and not "1", the blank page.
        select(1);
        assertEquals("Options", page(4).getString("title"));
    }

    @Test
    public void messagesAndTips() throws Exception {
        // The busy page routes any answer to the note with "*". The tips body gives contentText
        // from its second string and the image url from its fourth.
        run("MSGDEMO", """
                [{"id": "busy", "type": 4, "flag": 15, "title": "Wait", "body": ["Reading..."], "next": {"*": "note"}},
                 {"id": "note", "type": 4, "title": "Note", "body": ["Turn the ignition on"]},
                 {"id": "tips", "type": 30, "state": 1, "flag": 1, "title": "Tips",
                  "body": ["Adjust", "Align the wheels", {"byte": 1}, "wheel.png", "Front"],
                  "next": {"2": "end"}},
                 {"id": "end", "type": 14, "title": "End"}]
                """);
        // No answer is sent between the busy page and the note, yet the note page follows it.
        assertEquals("Reading...", page(4).getString("text"));
        JSONObject note = page(4);
        assertEquals("Note", note.getString("title"));
        assertEquals("Turn the ignition on", note.getString("text"));
        // Answers the note page, which moves the program to the tips page.
        select(1);
        JSONObject tips = page(30);
        assertEquals("Align the wheels", tips.getString("contentText"));
        assertEquals("wheel.png", tips.getJSONArray("images").getJSONObject(0).getString("url"));
        JSONArray buttons = tips.getJSONArray("buttons");
        assertEquals("R.text.Cancel", buttons.getJSONObject(1).getString("text"));
        // The Cancel button's key is read from the page instead of being written out, and
        // answering with it ends the program.
        select(buttons.getJSONObject(1).getIntValue("key"));
        assertEquals(0, page(14).getIntValue("errorCode"));
    }

    @Test
    public void inputsAndForms() throws Exception {
        // The input's count 17 becomes maxLen and its second body string becomes the prefilled
        // value. Each "${answer}" page echoes what the page before it was answered with.
        run("FORMDEMO", """
                [{"id": "input", "type": 5, "flag": 86, "count": 17, "title": "VIN", "body": ["Enter the VIN", "WVW"]},
                 {"id": "typed", "type": 4, "title": "Typed", "body": ["${answer}"]},
                 {"id": "form", "type": 33, "count": 3, "title": "Vehicle",
                  "body": [{"byte": 1}, "Gearbox", "@Auto|Manual|Auto", {"byte": 1},
                           {"byte": 2}, "ABS", "1", {"byte": 1}, "", ""]},
                 {"id": "chosen", "type": 4, "title": "Chosen", "body": ["${answer}"]},
                 {"id": "end", "type": 14, "title": "End"}]
                """);
        JSONObject field = page(5).getJSONArray("fields").getJSONObject(0);
        assertEquals("Enter the VIN", field.getString("fieldText"));
        assertEquals("WVW", field.getString("selectedValue"));
        assertEquals(17, field.getIntValue("maxLen"));
        // The typed VIN comes back unchanged as the text of the "typed" page.
        call("diagnosticInput", "[{\"key\":0,\"params\":[\"WVWZZZ1KZAW000001\"]}]");
        assertEquals("WVWZZZ1KZAW000001", page(4).getString("text"));
        select(0);
        // In "@Auto|Manual|Auto" the entry after "@" is the selected value and the rest are the
        // choices: selectedValue Auto, defaultValue [Manual, Auto].
        JSONArray fields = page(33).getJSONArray("fields");
        assertEquals("Gearbox", fields.getJSONObject(0).getString("fieldText"));
        assertEquals("Auto", fields.getJSONObject(0).getString("selectedValue"));
        assertEquals("[\"Manual\",\"Auto\"]", fields.getJSONObject(0).getJSONArray("defaultValue").toJSONString());
        // The second form field is built from {"byte": 2} and reaches the page as a CHECKBOX.
        assertEquals("CHECKBOX", fields.getJSONObject(1).getString("fieldType"));
        // Two params, "Manual" and "1", come back as "Manual|1" in the echo, joined with "|".
        call("diagnosticInputEx", "[{\"pt\":33,\"key\":0,\"params\":[\"Manual\",\"1\"]}]");
        assertEquals("Manual|1", page(4).getString("text"));
        select(0);
        assertEquals(0, page(14).getIntValue("errorCode"));
    }

    @Test
    public void liveDataAndGraphs() throws Exception {
        // Each live-data row starts with {"array": ""}, and the title holds escaped double quotes.
        // The graph's body gives engine speed 850 and two cylinders.
        run("LIVEDEMO", """
                [{"id": "live", "type": 10, "count": 2, "title": "Live \\"data\\"",
                  "body": [{"array": ""}, "Engine speed", "850", "rpm", "", {"array": ""}, "Coolant", "Hot", "", "",
                           "", "", ""],
                  "next": {"65532": "graph"}},
                 {"id": "graph", "type": 24, "title": "Compression",
                  "body": [{"byte": 0}, {"int": 0}, {"int": 1000}, {"byte": 4}, {"byte": 0}, "Engine speed", "rpm", "",
                           {"int": 850}, {"int": 0}, {"int": 10}, {"byte": 3}, {"byte": 2},
                           {"byte": 0}, "Cyl 1", "0", "100", {"int": 40}, {"byte": 0}, "Cyl 2", "0", "100", {"int": 42},
                           "Clear", "Help", "Compression of each cylinder"],
                  "next": {"65532": "end"}},
                 {"id": "end", "type": 14, "title": "End"}]
                """);
        // A title with double quotes still gives the page JSON it parses, with the title unchanged.
        JSONObject frame = page(10);
        assertEquals("Live \"data\"", frame.getString("title"));
        assertEquals("Engine speed", frame.getJSONArray("items").getJSONObject(0).getString("name"));
        assertEquals("850", frame.getJSONArray("items").getJSONObject(0).getString("value"));
        assertEquals("Hot", frame.getJSONArray("items").getJSONObject(1).getString("value"));
        // The live page repeats, so a second frame with the same title arrives without any answer.
        assertEquals("Live \"data\"", page(10).getString("title"));
        // Going back ends the repeating live page, and the program moves on to the graph page.
        call("diagnosticBack", "[]");
        JSONObject graph = page(24);
        assertEquals(850, graph.getJSONObject("engineRoteSpeed").getIntValue("value"));
        // The body's 0, 1000 and 4 are expected to give five speed lines, from 0 to 4000 in steps
        // of 1000.
        assertEquals("[0,1000,2000,3000,4000]", graph.getJSONArray("speedLines").toJSONString());
        assertEquals("Cyl 2", graph.getJSONArray("airCylinders").getJSONObject(1).getString("name"));
        // The graph repeats until a key; each repeat keeps the previous frame as history.
        assertEquals(1, page(24).getJSONArray("historyLines").size());
        // 0xFFFC is 65532, the key that the graph's next map sends to the end page.
        select(0xFFFC);
        assertEquals(0, page(14).getIntValue("errorCode"));
    }

    @Test
    public void dtcsVersionsAndReportSegmentsSaveTheReport() throws Exception {
        // The codes and versions pages route key 65532 onward. The segment page, type 20 with flag
        // 1, carries the VIN, 52000, the vehicle name, the diagnostic path, the module and its one
        // trouble code, which the saved report must keep.
        run("DTCDEMO", """
                [{"id": "top", "type": 1, "title": "Engine", "body": ["Codes"]},
                 {"id": "codes", "type": 9, "title": "Codes", "count": 2,
                  "body": ["P0101", "Mass air flow", "Current", "", "P0300", "Misfire", "History", "",
                           "", "", "", "", "", {"hex": "01010000"}], "next": {"65532": "ver"}},
                 {"id": "ver", "type": 8, "title": "ECU", "count": 2, "body": ["Hardware", "H1.2", "Software", "S3.4"],
                  "next": {"65532": "segment"}},
                 {"id": "segment", "type": 20, "flag": 1, "count": 1, "title": "",
                  "body": ["WVWZZZ1KZAW000001", {"int": 52000}, "VW Golf", "VW->Golf->Engine",
                           "Engine", {"short": 1}, "Part number", "03C906", {"short": 1}, "P0101", "Mass air flow", "Current",
                           {"short": 0}, "", ""]},
                 {"id": "end", "type": 14, "title": "End"}]
                """);
        page(1);
        select(0);
        JSONArray codes = page(9).getJSONArray("items");
        assertEquals("P0300", codes.getJSONObject(1).getString("name"));
        assertEquals("History", codes.getJSONObject(1).getString("state"));
        // Back with page type 9 leaves the codes page, and the versions page follows.
        call("diagnosticBackEx", "[9]");
        JSONArray versions = page(8).getJSONArray("items");
        assertEquals("S3.4", versions.getJSONObject(1).getString("value"));
        // Key 65532 moves from the versions page on to the report segment.
        select(65532);
        // The end page asks for the report settings, then saves the report.
        JSONObject settings = page(106);
        assertEquals("WVWZZZ1KZAW000001", settings.getString("vin"));
        assertEquals("VW Golf", settings.getString("vehicleName"));
        // The settings answer adds vehicleNumber B-123, which must reappear in the saved report's
        // detail below.
        call("diagnosticInputEx", "[{\"pt\":14,\"key\":1,\"params\":[\"{\\\"vehicleNumber\\\":\\\"B-123\\\"}\"]}]");
        JSONObject end = page(14);
        assertEquals(0, end.getIntValue("errorCode"));
        int reportId = end.getIntValue("reportId");
        assertTrue(reportId > 0);
        // The end page's reportId is the id used to fetch the saved report.
        call("getDiagReportDetail", "[" + reportId + "]");
        JSONObject detail = next("DIAGNOSTIC_REPORT_DETAIL").getJSONObject("data").getJSONObject("detail");
        assertEquals("B-123", detail.getString("vehicleNumber"));
        assertEquals("VW->Golf->Engine", detail.getString("diagPath"));
        JSONObject module = detail.getJSONArray("vehicleModules").getJSONObject(0);
        assertEquals("Engine", module.getString("moduleName"));
        assertEquals("P0101", module.getJSONArray("troubleCodes").getJSONObject(0).getString("Code"));
    }

    @Test
    public void filesAndPdf() throws Exception {
        // The folder holds a subfolder, two .bin files written in the order b then a, and a .txt
        // file.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ecu");
        new File(dir, "backup").mkdirs();
        for (String name : new String[]{"b.bin", "a.bin", "notes.txt"}) {
            Files.write(new File(dir, name).toPath(), name.getBytes());
        }
        File pdf = new File(RuntimeEnvironment.getApplication().getFilesDir(), "manual.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4".getBytes());
        // The file page lists the folder given in its body with the "*.bin" filter, and key 65530
        // routes to the echo page; the pdf page opens the given file.
        run("FILEDEMO", """
                [{"id": "files", "type": 7, "title": "Flash file", "body": ["%DIR%", "*.bin", {"short": 0}],
                  "next": {"65530": "chosen"}},
                 {"id": "chosen", "type": 4, "title": "Chosen", "body": ["${answer}"]},
                 {"id": "pdf", "type": 23, "title": "Manual", "body": ["%PDF%"]},
                 {"id": "end", "type": 14, "title": "End"}]
                """.replace("%DIR%", dir.getPath()).replace("%PDF%", pdf.getPath()));
        JSONObject files = page(7);
        assertEquals(dir.getPath(), files.getString("folderPath"));
        JSONArray items = files.getJSONArray("items");
        // The listing puts the folder first and the .bin files in name order; notes.txt is left
        // out by the filter, which gives 3 items.
        assertEquals("backup", items.getJSONObject(0).getString("name"));
        assertTrue(items.getJSONObject(0).getBooleanValue("isFolder"));
        assertEquals("a.bin", items.getJSONObject(1).getString("name"));
        assertEquals(3, items.size());
        // The chosen name is answered with key 65530, which next routes to the "chosen" echo page.
        call("diagnosticInput", "[{\"key\":65530,\"params\":[\"a.bin\"]}]");
        assertEquals("a.bin", page(4).getString("text"));
        // Answering the echo moves through the pdf page to the end page.
        select(0);
        assertEquals(0, page(14).getIntValue("errorCode"));
        // The PDF page opened the document in a viewer.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertTrue(view.getData().toString(), view.getData().toString().endsWith("/manual.pdf"));
    }

    @Test
    public void hostBridgesCtrlAndInfo() throws Exception {
        // install returns the installed version folder, and adapter.cfg is written there as the
        // copy page's source before the program runs.
        File version = install("CTRLDEMO", "[]");
        File copy = new File(RuntimeEnvironment.getApplication().getFilesDir(), "copied/adapter.cfg");
        copy.getParentFile().mkdirs();
        Files.write(new File(version, "adapter.cfg").toPath(), "pins=6,14".getBytes());
        // "copy" copies the source file to the destination and routes 65530 to "info", and "info"
        // asks for the version. "ask" reaches the page as a code 100 page, and its answer is
        // echoed.
        run("CTRLDEMO", """
                [{"id": "pin", "type": 25, "title": "", "body": [{"byte": 5}, {"byte": 1}]},
                 {"id": "copy", "type": 25, "title": "", "body": [{"byte": 13}, {"byte": 0}, {"array": ""}, "%SRC%", "%DST%"],
                  "next": {"65530": "info", "*": "end"}},
                 {"id": "info", "type": 27, "title": "", "body": [{"byte": 3}, {"byte": 0}, {"array": ""}, "version"]},
                 {"id": "version", "type": 4, "title": "Version", "body": ["${answer}"]},
                 {"id": "ask", "type": 27, "title": "", "body": [{"byte": 12}, {"byte": 0}, {"array": ""}, "name"]},
                 {"id": "asked", "type": 4, "title": "Asked", "body": ["${answer}"]},
                 {"id": "end", "type": 14, "title": "End"}]
                """.replace("%SRC%", new File(version, "adapter.cfg").getPath()).replace("%DST%", copy.getPath()));
        // The pin page reaches the page with showBtn true.
        assertEquals(true, page(25).getJSONObject("data").getBooleanValue("showBtn"));
        // The version echoed by the info page is the installed package's V1.00.
        assertEquals("V1.00", page(4).getString("text"));
        // The copy page's answer is checked by reading the destination back byte for byte.
        assertArrayEquals("pins=6,14".getBytes(), Files.readAllBytes(copy.toPath()));
        // Answering the version echo leads on to the "ask" page.
        select(0);
        page(100);
        // The typed name is answered with key 65530 and comes back as the text of the "asked"
        // page.
        call("diagnosticInput", "[{\"key\":65530,\"params\":[\"Workshop 7\"]}]");
        assertEquals("Workshop 7", page(4).getString("text"));
        select(0);
        assertEquals(0, page(14).getIntValue("errorCode"));
    }

    @Test
    public void hostBridgeZooDownloadsThroughTheCloud() throws Exception {
        // The download page writes the program DEMO_PRG to this local file, so its folder is made
        // first.
        File local = new File(RuntimeEnvironment.getApplication().getFilesDir(), "prg/DEMO_PRG.xml");
        local.getParentFile().mkdirs();
        run("ZOODEMO", """
                [{"id": "download", "type": 17, "flag": 1, "state": 1, "title": "",
                  "body": [{"short": 1}, "DEMO_PRG", "%LOCAL%"], "next": {"65530": "service"}},
                 {"id": "service", "type": 17, "flag": 4, "title": "",
                  "body": ["draronex.net.demo", "query", "{}", "json"], "next": {"65530": "end"}},
                 {"id": "end", "type": 14, "title": "End"}]
                """.replace("%LOCAL%", local.getPath()));
        // Waits for a code 17 page whose body reports stateCode 4; the body should then name the
        // OnlinePrgData path of the download.
        JSONObject state = next("DIAGNOSTIC_DATA", e -> e.getJSONObject("data").getIntValue("code") == 17
                && e.getJSONObject("data").getString("body").contains("\"stateCode\":4"), 15000);
        assertTrue(state.toJSONString(), state.getJSONObject("data").getString("body").contains("OnlinePrgData/DEMO_PRG.xml"));
        // The downloaded file must have been written to the local path with the program's content.
        assertTrue(new String(Files.readAllBytes(local.toPath())).contains("DEMO_PRG"));
        // The service call needs a session; the stand-in cloud signs no one in, so the program is
        // answered "not signed in" and moves on to its end.
        assertEquals(0, page(14).getIntValue("errorCode"));
    }
}
