/*
 * Drives diagnostic packages through the page-facing calls in a Robolectric run. Each test
 * installs a small package whose JSON script lists pages by id, type, title, body and a
 * key-to-page "next" map, then launches the app and issues calls by name with a JSON-array
 * argument string. It then awaits the pages by the type number the script gave them and the named
 * events by their names. The order of calls and awaits in each test follows the order in which the
 * run sends them. The hex and trial tests wait through awaitRunOver before starting a further run.
 */
package com.peldatix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.draronex.appcore.TryoutManager;
import com.draronex.appcore.diagnosis.message.MessageMessage;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.peldatix.DiagnosticApplicationPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Running a diagnostic package from the page: the run actions, the answers that move the engine
 * on, the diagnostic path and the end page.
 */
@RunWith(RobolectricTestRunner.class)
public class RunJobsTest extends DiagJobBase {
    /**
     * Three-page script shared by several tests. "top" shows its two body entries as menu items,
     * and its next map sends key 0 to "codes" and key 65532 to "end". "codes" holds one entry of
     * ten body fields, the last a hex-typed value, and its plain-string next names "top".
     */
    static final String MENU_AND_CODES = """
            [{"id": "top", "type": 1, "title": "Demo", "body": ["Engine", "ABS"],
              "next": {"0": "codes", "65532": "end"}},
             {"id": "codes", "type": 9, "title": "Engine codes", "count": 1,
              "body": ["P0101", "Mass air flow circuit", "Current", "", "", "", "", "", "", {"hex": "0101"}],
              "next": "top"},
             {"id": "end", "type": 14, "title": "End"}]
            """;

    /**
     * Full run without a VCI: the type-0 page names the app, selecting item 0 follows top's key 0
     * to the codes page, and getDiagPath answers the titles passed so far joined by "->" after a
     * prefix and the package name. Two backs then lead to the menu and then to the end page with
     * code 0.
     */
    @Test
    public void runDiagnosticPackageServesPagesAndEnds() throws Exception {
        install("XDEMO", MENU_AND_CODES);
        launch();
        // Every call takes its arguments as one JSON array in a string, here the package name
        // alone.
        call("runDiagnosticPackage", "[\"XDEMO\"]");
        assertEquals("XDEMO", page(0).getString("appId"));
        JSONObject menu = page(1);
        assertEquals("Demo", menu.getString("title"));
        assertEquals("[\"Engine\",\"ABS\"]", menu.getJSONArray("items").toJSONString());
        select(0);
        JSONObject codes = page(9);
        assertEquals("P0101", codes.getJSONArray("items").getJSONObject(0).getString("name"));
        call("getDiagPath", "[]");
        // Trace: the path ends with the titles "Demo" then "Engine codes", in the order the pages
        // were shown.
        assertEquals("Made-up XDEMO->Demo->Engine codes", next("DIAGNOSTIC_PATH").getString("data"));
        call("diagnosticBack", "[]");
        assertEquals("Demo", page(1).getString("title"));
        call("diagnosticBack", "[]");
        JSONObject end = page(14);
        assertEquals(0, end.getIntValue("errorCode"));
        assertEquals("R.text.DIAGNOSEEND", end.getString("errorText"));
    }

    /**
     * Mode "0" of the Ex call with a VIN needs a VCI, so a serial is set first and two system
     * properties give the values that getVoltage must report: 1250 as the vehicle voltage and the
     * pins 120, 0 and 118 in that order.
     */
    @Test
    public void runExNormalModeGoesThroughTheVciAndReadsVoltage() throws Exception {
        vci("986300001234");
        System.setProperty("standin.vci.voltage", "1250");
        System.setProperty("standin.vci.pins", "120,0,118");
        // install returns the package's version folder, where the licence file would be written;
        // the last assertion checks it stays absent.
        File version = install("XCAR", MENU_AND_CODES);
        launch();
        // Arguments in order: package, mode "0", VIN, and an empty fourth value.
        call("runDiagnosticPackageEx", "[\"XCAR\",\"0\",\"LSVAB4BR0AN000001\",\"\"]");
        assertEquals("Demo", page(1).getString("title"));
        call("getVoltage", "[]");
        JSONObject voltage = next("VEHICLE_VOLTAGE").getJSONObject("data");
        assertEquals(1250, voltage.getIntValue("vehicleVoltage"));
        assertEquals("[120,0,118]", voltage.getJSONArray("pinVoltage").toJSONString());
        call("forceStop", "[]");
        assertEquals("R.text.DIAGNOSEEND", page(14).getString("errorText"));
        // PtStart asked the licence library, which refused: no licence was made for the package.
        assertFalse(new File(version, "license.dat").exists());
    }

    /**
     * Mode "1" ends with the VIN detail event: a type-4 page with flag 16 is reported with the
     * call's VIN and the page's two body entries as text and scanPath, and the run then reaches
     * the end page with code 0.
     */
    @Test
    public void runExVinDetailModeReportsTheVehicleOfTheVin() throws Exception {
        install("VINDEMO", """
                [{"id": "detail", "type": 4, "flag": 16, "title": "VIN", "body": ["Golf 2010 1.4T", "VW/GOLF/2010"]},
                 {"id": "end", "type": 14, "title": "End"}]
                """);
        launch();
        call("runDiagnosticPackageEx", "[\"VINDEMO\",\"1\",\"WVWZZZ1KZAW000001\"]");
        JSONObject detail = next("VIN_DETAIL").getJSONObject("data");
        assertEquals("WVWZZZ1KZAW000001", detail.getString("vin"));
        assertEquals("Golf 2010 1.4T", detail.getString("text"));
        assertEquals("VW/GOLF/2010", detail.getString("scanPath"));
        assertEquals(0, page(14).getIntValue("errorCode"));
    }

    /**
     * The Java text block holds \\" so the script's JSON reads \" and the body string holds plain
     * quotes; the event must carry them through unchanged as part of valid JSON.
     */
    @Test
    public void runExVinDetailModeKeepsQuotesInTheVehicleText() throws Exception {
        install("VINDEMO", """
                [{"id": "detail", "type": 4, "flag": 16, "title": "VIN", "body": ["Golf 2010 1.4T \\"GTI\\"", "VW/GOLF/2010"]},
                 {"id": "end", "type": 14, "title": "End"}]
                """);
        launch();
        call("runDiagnosticPackageEx", "[\"VINDEMO\",\"1\",\"WVWZZZ1KZAW000001\"]");
        JSONObject detail = next("VIN_DETAIL").getJSONObject("data");
        assertEquals("Golf 2010 1.4T \"GTI\"", detail.getString("text"));
        assertEquals("VW/GOLF/2010", detail.getString("scanPath"));
    }

    /**
     * Mode "2" with the category "AUTOSCAN" as fifth argument turns a type-20 page into a type-110
     * report. Its first module, Engine, and its trouble code P0300 come from the scan page's body.
     * The report also carries the category, and a diagPath taken from the menu path given
     * beforehand.
     */
    @Test
    public void runExAutoScanModeBuildsTheScanReport() throws Exception {
        install("SCANDEMO", """
                [{"id": "scan", "type": 20, "flag": 5, "title": "Scan",
                  "body": ["WVWZZZ1KZAW000001", "Golf", {"int": 52000}, "VW Golf", "", "2010",
                           {"short": 1}, "Engine", {"short": 1}, "P0300", "Random misfire", "Current"]},
                 {"id": "end", "type": 14, "title": "End"}]
                """);
        launch();
        // The page tells the path it took to the package; the scan report falls back to it.
        call("addMenuPath", "[{\"path\":\"Europe->VW->Golf\"}]");
        // addMenuPath must come before the run so that the report can use that path.
        call("runDiagnosticPackageEx", "[\"SCANDEMO\",\"2\",\"WVWZZZ1KZAW000001\",\"\",\"AUTOSCAN\"]");
        JSONObject report = page(110);
        assertEquals("AUTOSCAN", report.getJSONObject("master").getString("category"));
        JSONObject module = report.getJSONObject("detail").getJSONArray("scanModules").getJSONObject(0);
        assertEquals("Engine", module.getString("ModuleName"));
        assertEquals("P0300", module.getJSONArray("TroubleCode").getJSONObject(0).getString("Code"));
        assertEquals("Europe->VW->Golf", report.getJSONObject("detail").getString("diagPath"));
        assertEquals(0, page(14).getIntValue("errorCode"));
    }

    /**
     * A link.json in the main package's version folder names the linked package's path and the
     * menu entry it belongs to. Running main with SUBDEMO shows the linked package's own menu,
     * marked with SUBDEMO as appId, and diagnosticBackEx with 1 then ends the run with code 0.
     */
    @Test
    public void runDiagnosticLinkPackageRunsTheLinkedPackageWithItsMenu() throws Exception {
        File main = install("MAINDEMO", MENU_AND_CODES);
        Files.write(new File(main, "link.json").toPath(),
                "[{\"path\": \"Vehicles/SUBDEMO\", \"menu\": \"Engine\"}]".getBytes());
        install("SUBDEMO", """
                [{"id": "top", "type": 1, "title": "Linked", "body": ["Gearbox"], "next": {"65532": "end"}},
                 {"id": "end", "type": 14, "title": "End"}]
                """);
        launch();
        call("runDiagnosticLinkPackageEX", "[\"MAINDEMO\",\"SUBDEMO\",\"0\",\"\"]");
        JSONObject menu = page(1);
        assertEquals("Linked", menu.getString("title"));
        assertEquals("SUBDEMO", menu.getString("appId"));
        call("diagnosticBackEx", "[1]");
        assertEquals(0, page(14).getIntValue("errorCode"));
    }

    @Test
    public void runDiagnosticPackageTpNeedsNoVci() throws Exception {
        install("TPMSX", MENU_AND_CODES);
        launch();
        // Arguments: package, VIN, "0", a vehicle description as an escaped JSON string, and "42".
        // No vci() call precedes this run, yet the menu is served.
        call("runDiagnosticPackageTP", "[\"TPMSX\",\"WVWZZZ1KZAW000001\",\"0\",\"{\\\"name\\\":\\\"Golf\\\"}\",\"42\"]");
        assertEquals("TPMSX", page(0).getString("appId"));
        assertEquals("Demo", page(1).getString("title"));
        // pt 1 names the page type the answer is meant for; key 65532 follows top's next map to
        // the end page.
        call("diagnosticSelectEx", "[{\"pt\":1,\"key\":65532,\"params\":[]}]");
        assertEquals(0, page(14).getIntValue("errorCode"));
    }

    /**
     * engine.run returns false for a package whose schema is SchemaV2. After clearPackageInfo on
     * the engine, a normal run through the page still reaches its menu.
     */
    @Test
    public void aSchemaV2RunRefusedByTheEngineLeavesTheNextRunFree() throws Exception {
        install("XDEMO", MENU_AND_CODES);
        launch();
        // The engine has no VM for a SchemaV2 package and refuses it; the next run must still start.
        DAVMDummyServiceClient engine = DiagnosticApplicationPlugin.applicationContext.getDavmDummyService();
        DiagnosticPackageInfo v2 = new DiagnosticPackageInfo();
        v2.setApplicationId("V2CAR");
        v2.setSchema("SchemaV2");
        assertFalse(engine.run(v2));
        engine.clearPackageInfo();
        call("runDiagnosticPackage", "[\"XDEMO\"]");
        assertEquals("Demo", page(1).getString("title"));
    }

    /**
     * Writes 1024 zero bytes under the app's files folder in "hex", creating the folder if needed.
     * Byte 1 therefore reads 0 until an edit is written, which is what the hex tests check.
     */
    private static File hexFile(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "hex/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[1024]);
        return file;
    }

    /**
     * A hex page whose path does not exist still opens, with empty hexData. Key 65530 sent with
     * params "[]" follows the first page's next to a second hex page with an empty path, and key
     * 65532 from there reaches the end.
     */
    @Test
    public void hexPageWithoutItsFileStillLeavesOnTheKey() throws Exception {
        File missing = new File(RuntimeEnvironment.getApplication().getFilesDir(), "no-such-folder/eeprom.bin");
        install("GONEDEMO", """
                [{"id": "gone", "type": 18, "title": "EEPROM", "body": ["%FILE%"], "next": {"65530": "nopath"}},
                 {"id": "nopath", "type": 18, "title": "Flash", "body": [""], "next": {"65532": "end"}},
                 {"id": "end", "type": 14, "title": "End"}]
                """.replace("%FILE%", missing.getPath()));
        launch();
        call("runDiagnosticPackage", "[\"GONEDEMO\"]");
        // Empty string rather than an error or a missing page: the run stays usable without the
        // file.
        assertEquals("", page(18).getString("hexData"));
        call("diagnosticInput", "[{\"key\":65530,\"params\":[\"[]\"]}]");
        assertEquals("Flash", page(18).getString("title"));
        select(65532);
        assertEquals(0, page(14).getIntValue("errorCode"));
    }

    /**
     * The title's \" quotes, escaped once for Java and once for the script, must come back as
     * plain quotes in a page that still parses as JSON.
     */
    @Test
    public void hexPageTitleWithQuotesGivesJson() throws Exception {
        File file = hexFile("quoted.bin");
        install("QUOTEDEMO", "[{\"id\": \"hex\", \"type\": 18, \"title\": \"Edit \\\"EEPROM\\\"\", \"body\": [\"" + file.getPath()
                + "\"], \"next\": {\"65532\": \"end\"}}, {\"id\": \"end\", \"type\": 14, \"title\": \"End\"}]");
        launch();
        call("runDiagnosticPackage", "[\"QUOTEDEMO\"]");
        assertEquals("Edit \"EEPROM\"", page(18).getString("title"));
        select(65532);
        assertEquals(0, page(14).getIntValue("errorCode"));
    }

    /**
     * Hex page with an empty file path: sending its page jump straight to the runner must still
     * return true.
     */
    @Test
    public void hexPageJumpWithoutItsFileKeepsThePage() throws Exception {
        install("JUMPDEMO", """
                [{"id": "nopath", "type": 18, "title": "Flash", "body": [""], "next": {"65532": "end"}},
                 {"id": "end", "type": 14, "title": "End"}]
                """);
        launch();
        call("runDiagnosticPackage", "[\"JUMPDEMO\"]");
        assertEquals("Flash", page(18).getString("title"));
        // What the page's jump reaches (diagnosticInput hands it to the runner on the pool).
        assertTrue(DiagnosticApplicationPlugin.applicationContext.getDiagnosticPackageRunner()
                .input(0x66, new String[]{"{\"from\":0,\"to\":1,\"data\":[{\"index\":1,\"value\":85}]}"}));
    }

    /** Runs a hex page package, edits byte 1 on page 0, jumps to page 1 and stops the run before OK. */
    private void editByteOneThenStop(String packageName) throws Exception {
        call("runDiagnosticPackage", "[\"" + packageName + "\"]");
        // The 1024-byte file from hexFile is shown as two pages.
        assertEquals(2, page(18).getIntValue("pageCount"));
        // The single parameter is itself a JSON string, so its quotes are escaped once for it and
        // once for the outer array; it edits byte 1 to 85 while jumping from page 0 to page 1.
        call("diagnosticInput", "[{\"key\":102,\"params\":[\"{\\\"from\\\":0,\\\"to\\\":1,\\\"data\\\":[{\\\"index\\\":1,\\\"value\\\":85}]}\"]}]");
        // pageIndex 1 shows the jump was taken before the run is stopped, so the edit is held but
        // not written.
        assertEquals(1, page(18).getIntValue("pageIndex"));
        call("forceStop", "[]");
        page(14);
        // Waiting here keeps the next run from starting while the stopped one is still winding
        // down.
        awaitRunOver();
    }

    /**
     * The first package has no next map and no end page, so only forceStop can end it. A later
     * confirmation with key 65530 on a different file must not write the abandoned byte 1 = 85
     * into that file: its byte 1 stays 0.
     */
    @Test
    public void hexEditsOfAnAbandonedFileAreNotWrittenIntoTheNextOne() throws Exception {
        File first = hexFile("first.bin");
        File second = hexFile("second.bin");
        install("HEXADEMO", "[{\"id\": \"hex\", \"type\": 18, \"title\": \"First\", \"body\": [\"" + first.getPath() + "\"]}]");
        install("HEXBDEMO", "[{\"id\": \"hex\", \"type\": 18, \"title\": \"Second\", \"body\": [\"" + second.getPath()
                + "\"], \"next\": {\"65530\": \"end\"}}, {\"id\": \"end\", \"type\": 14, \"title\": \"End\"}]");
        launch();
        editByteOneThenStop("HEXADEMO");
        call("runDiagnosticPackage", "[\"HEXBDEMO\"]");
        assertEquals("Second", page(18).getString("title"));
        call("diagnosticInput", "[{\"key\":65530,\"params\":[\"[]\"]}]");
        assertEquals(0, page(14).getIntValue("errorCode"));
        assertEquals(0, Files.readAllBytes(second.toPath())[1]);
    }

    /**
     * Reopening the same file after the stop starts again at page 0, and key 65530 then leads to
     * the end without writing the stopped run's edit: byte 1 stays 0.
     */
    @Test
    public void hexEditsOfAStoppedRunAreNotWrittenAtTheNextOkOnTheSameFile() throws Exception {
        File file = hexFile("eeprom.bin");
        install("HEXDEMO", "[{\"id\": \"hex\", \"type\": 18, \"title\": \"EEPROM\", \"body\": [\"" + file.getPath()
                + "\"], \"next\": {\"65530\": \"end\"}}, {\"id\": \"end\", \"type\": 14, \"title\": \"End\"}]");
        launch();
        editByteOneThenStop("HEXDEMO");
        call("runDiagnosticPackage", "[\"HEXDEMO\"]");
        assertEquals(0, page(18).getIntValue("pageIndex"));
        call("diagnosticInput", "[{\"key\":65530,\"params\":[\"[]\"]}]");
        assertEquals(0, page(14).getIntValue("errorCode"));
        assertEquals(0, Files.readAllBytes(file.toPath())[1]);
    }

    /**
     * Type-34 page with count 2 and index 0. After a two-field header the body holds two items of
     * eight fields each. The test expects both to be listed, the second named "Idle speed" with
     * current 4, the last int of its eight fields.
     */
    @Test
    public void progressListShowsEachOfItsItems() throws Exception {
        install("SMARTDEMO", """
                [{"id": "smart", "type": 34, "title": "Adaptation", "count": 2, "index": 0,
                  "body": ["Stop", {"byte": 1},
                           "F", "Throttle", "OK", "Done", "", {"byte": 0}, {"int": 10}, {"int": 10},
                           "F", "Idle speed", "", "Running", "", {"byte": 0}, {"int": 10}, {"int": 4}],
                  "next": "end"},
                 {"id": "end", "type": 14, "title": "End"}]
                """);
        launch();
        call("runDiagnosticPackage", "[\"SMARTDEMO\"]");
        JSONArray items = page(34).getJSONArray("items");
        assertEquals(2, items.size());
        assertEquals("Idle speed", items.getJSONObject(1).getString("name"));
        assertEquals(4, items.getJSONObject(1).getIntValue("current"));
        assertEquals(0, page(14).getIntValue("errorCode"));
    }

    /**
     * An answer addressed with pt 8 reaches the run only after it has left the version page for
     * the message page. The run must keep that answer for the next type-8 page instead of letting
     * it move the message page on.
     */
    @Test
    public void answerGivenOnAPageLeftMeanwhileReachesTheNextPageOfItsKind() throws Exception {
        install("VERDEMO", """
                [{"id": "ver", "type": 8, "title": "ECU", "count": 1, "body": ["Hardware", "H1.2"],
                  "next": {"65532": "busy"}},
                 {"id": "busy", "type": 4, "title": "Wait", "body": ["Reading the ECU"], "next": "again"},
                 {"id": "again", "type": 8, "title": "ECU again", "count": 1, "body": ["Software", "S3.4"],
                  "next": {"65532": "end"}},
                 {"id": "end", "type": 14, "title": "End"}]
                """);
        launch();
        call("runDiagnosticPackage", "[\"VERDEMO\"]");
        assertEquals("ECU", page(8).getString("title"));
        select(65532);
        assertEquals("Reading the ECU", page(4).getString("text"));
        // The version page's own answer comes after the app has moved on to the message: it waits
        // for the next version page.
        call("diagnosticSelectEx", "[{\"pt\":8,\"key\":65532,\"params\":[]}]");
        // Gives the late answer time to be handled before the message page is answered with key 0.
        app.idle(500);
        select(0);
        assertEquals("ECU again", page(8).getString("title"));
        assertEquals(0, page(14).getIntValue("errorCode"));
    }

    /**
     * Each module entry in the menus file names its kind of version as the single key of
     * "versions". The type-44 page shows that key in upper case, giving ODIN and FIRMWARE.
     */
    @Test
    public void teslaMenuTellsEachModulesKindOfVersion() throws Exception {
        File menus = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tsl/menus.json");
        menus.getParentFile().mkdirs();
        Files.write(menus.toPath(), """
                [{"name": "Autopilot", "title": "Autopilot", "description": "Driver assistance", "versions": {"odin": "2023.1"}},
                 {"name": "Gateway", "title": "Gateway", "description": "Body", "versions": {"firmware": "1.0"}}]
                """.getBytes(StandardCharsets.UTF_8));
        install("TSLDEMO", "[{\"id\": \"menu\", \"type\": 44, \"title\": \"Modules\", \"body\": [\"" + menus.getPath()
                + "\"], \"next\": {\"65532\": \"end\"}}, {\"id\": \"end\", \"type\": 14, \"title\": \"End\"}]");
        launch();
        call("runDiagnosticPackage", "[\"TSLDEMO\"]");
        JSONArray shown = page(44).getJSONArray("menus");
        assertEquals("ODIN", shown.getJSONObject(0).getString("type"));
        assertEquals("FIRMWARE", shown.getJSONObject(1).getString("type"));
        select(65532);
        assertEquals(0, page(14).getIntValue("errorCode"));
    }

    /**
     * No package is needed: the message's own toJsonString must escape quotes, the newline and the
     * backslash so that fastjson reads every field back unchanged.
     */
    @Test
    public void messageTextWithQuotesAndLineBreaksGivesJson() {
        MessageMessage message = new MessageMessage();
        message.title = "Key \"A\"";
        message.text = "Line 1\nC:\\path";
        message.flag = 2;
        JSONObject parsed = JSON.parseObject(message.toJsonString());
        assertEquals("Key \"A\"", parsed.getString("title"));
        assertEquals("Line 1\nC:\\path", parsed.getString("text"));
        assertEquals(2, parsed.getIntValue("flag"));
    }

    /**
     * Script with only the end page, so a run ends as soon as it starts.
     */
    static final String END_ONLY = "[{\"id\": \"end\", \"type\": 14, \"title\": \"End\"}]";

    /**
     * Under launch(false) each of three runs ends with code 0 and uses one trial. That matches the
     * three trials in the profile, so getTryoutTimes then answers 0, and the fourth run is refused
     * on the end page with 10115 and the trial-limit text.
     */
    @Test
    public void trialCountsEachRunUntilTheLimit() throws Exception {
        install("XDEMO", END_ONLY);
        launch(false);
        for (int run = 0; run < 3; run++) {
            call("runDiagnosticPackage", "[\"XDEMO\"]");
            assertEquals(0, page(14).getIntValue("errorCode"));
            // Each run must be over before the next one, or it might not be counted as its own
            // run.
            awaitRunOver();
        }
        call("getTryoutTimes", "[]");
        assertEquals(0, next("RESERVED_TRYOUT_TIMES").getIntValue("data"));
        call("runDiagnosticPackage", "[\"XDEMO\"]");
        JSONObject refused = page(14);
        assertEquals(10115, refused.getIntValue("errorCode"));
        assertEquals("R.text.TRYOUTLIMITED", refused.getString("errorText"));
    }

    /**
     * Under launch(), three trials are used up beforehand through the tryout manager. A run still
     * ends with code 0, and the count stays at 3, so the run took no trial.
     */
    @Test
    public void anActivatedDeviceRunsPastTheTrialLimitAndUsesNoTrial() throws Exception {
        install("XDEMO", END_ONLY);
        launch();
        TryoutManager tryouts = DiagnosticApplicationPlugin.applicationContext.getDiagnosticPackageRunner().getTryoutManager();
        for (int run = 0; run < 3; run++) {
            tryouts.tryoutOnce(TryoutManager.PACKAGE_ANY_DIAGNOSIS_PACKAGE);
        }
        call("runDiagnosticPackage", "[\"XDEMO\"]");
        assertEquals(0, page(14).getIntValue("errorCode"));
        assertEquals(3, tryouts.getTryoutTimes(TryoutManager.PACKAGE_ANY_DIAGNOSIS_PACKAGE));
    }

    /**
     * Without vci() a package not named as a demo is refused at once: code 10111, the ConnectVCI
     * text, and the package name in the end page's data.
     */
    @Test
    public void withoutVciOnlyDemoPackagesRun() throws Exception {
        install("XCAR", MENU_AND_CODES);
        launch();
        call("runDiagnosticPackageEx", "[\"XCAR\",\"0\"]");
        JSONObject refused = page(14);
        assertEquals(10111, refused.getIntValue("errorCode"));
        assertEquals("R.text.ConnectVCI", refused.getString("errorText"));
        assertEquals("XCAR", refused.getJSONObject("data").getString("packageName"));
    }

    /**
     * No package was installed, so the run ends at once with 10113 and names the missing package
     * in the end page's data.
     */
    @Test
    public void missingPackageEndsAtOnce() throws Exception {
        launch();
        call("runDiagnosticPackageEx", "[\"NOSUCHDEMO\",\"0\"]");
        JSONObject refused = page(14);
        assertEquals(10113, refused.getIntValue("errorCode"));
        assertEquals("NOSUCHDEMO", refused.getJSONObject("data").getString("packageName"));
    }

    /**
     * The text argument carries brand, ECU and format fields; the answer is the cloud's error
     * object as a string, not a list of codes.
     */
    @Test
    public void topologyFaultCodeNeedsASession() throws Exception {
        launch();
        call("topologyFaultCode", "[{\"reqDtc\":[{\"text\":\"BRAND=VW&ECUID=0x1F,1&FORMAT=A#0100\"}]}]");
        // The fault code lookup is a signed-in cloud service; the stand-in cloud signs no one in.
        assertEquals("{\"ErrorCode\":20001}", next("EVENT_TOPOLOGY_FIG_FAULT_CODE").getString("data"));
    }

    /**
     * With a run open on its menu, appendBPICUrl still answers EVENT_BPIC_FINISH, holding a code
     * and null data.
     */
    @Test
    public void appendBpicUrlWithoutTheBpicConfiguration() throws Exception {
        install("XDEMO", MENU_AND_CODES);
        launch();
        call("runDiagnosticPackage", "[\"XDEMO\"]");
        page(1);
        call("appendBPICUrl", "[\"{\\\"appId\\\":\\\"XDEMO\\\",\\\"valueId\\\":\\\"V42\\\"}\"]");
        // The product has no BPIC support, so no BPIC configuration was fetched: no URL.
        JSONObject finished = next("EVENT_BPIC_FINISH");
        assertTrue(finished.toJSONString(), finished.containsKey("code") && finished.get("data") == null);
    }
}
