/*
 * Drives the app's ECU data, repair material and serial binding page calls through AppHarness and
 * checks what the page receives. Each call goes in through app.exec with a JSON argument array.
 * The answer is read back either as a coded event through event or as a direct callback reply
 * through reply. Several tests make the same call twice, first where it must fail (no session, no
 * network, malformed input) and then where it works. Before the second call they note the message
 * count, so that the second wait starts after the first answer. The app launched by
 * PageCalls.launch is stopped after every test.
 */
package com.peldatix.jobs;

import static com.peldatix.jobs.PageCalls.event;
import static com.peldatix.jobs.PageCalls.reply;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.draronex.appcore.ecudata.EcuDataUtils;
import com.peldatix.AppHarness;
import com.peldatix.DiagnosticApplicationPlugin;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ECU data and repair documents: the shared ECU data of the stand-in cloud listed,
 * downloaded and scored, local backups listed, uploaded and deleted, the material login, the
 * repair material lists and documents, the maintenance documents and the VDI serial binding.
 */
@RunWith(RobolectricTestRunner.class)
public class EcuDataJobsTest {
    /**
     * Object key of the one shared ECU file, used both as the cloud object path under
     * stubs/cloud/data/objects and as the relative path of the downloaded copy under
     * EcuDataUtils.getDownloadPath().
     */
    private static final String KEY = "ECUData/Share/DEMO/DEMO_ECU.bin";

    /**
     * JUnit runs this after every test, whether it passed or failed.
     */
    @After
    public void stopApp() {
        AppHarness.stopApp();
    }

    /**
     * Lists one cloud folder (page 1, up to 20 entries) and returns the data of the
     * ECU_DATA_LIST_FILE event. The message count is taken first, so an event from an earlier
     * listing in the same test is not returned again.
     */
    private static JSONObject list(AppHarness app, String folder) {
        int skip = app.messages().size();
        app.exec("listEcuDataFile", "[{\"parent_abs_path\":\"" + folder + "\",\"PageSize\":20,\"PageIndex\":1}]");
        return event(app, "ECU_DATA_LIST_FILE", e -> true, 10000, skip).getJSONObject("data");
    }

    /**
     * Lists the local backups with an empty path and keyword and searchSubDir on, and returns the
     * data of the ECU_DATA_BACKUPS event that follows the call.
     */
    private static JSONObject backups(AppHarness app) {
        int skip = app.messages().size();
        app.exec("getEcuDataLocalBackups", "[{\"path\":\"\",\"keyword\":\"\",\"searchSubDir\":true}]");
        return event(app, "ECU_DATA_BACKUPS", e -> true, 10000, skip).getJSONObject("data");
    }

    @Test
    public void listEcuDataFileListsFoldersAndFiles() throws Exception {
        AppHarness app = PageCalls.launch();
        // Folders come back under commonPrefixes and files under objectSummaries. The listed size
        // must equal the byte length of the object file on disk, and localExists must still be
        // false.
        JSONObject share = list(app, "ECUData/Share");
        assertEquals(0, share.getIntValue("errorCode"));
        assertEquals("ECUData/Share/DEMO", share.getJSONArray("commonPrefixes").getJSONObject(0).getString("url"));
        JSONObject file = list(app, "ECUData/Share/DEMO").getJSONArray("objectSummaries").getJSONObject(0);
        assertEquals("DEMO_ECU.bin", file.getString("name"));
        assertEquals(new File("stubs/cloud/data/objects/" + KEY).length(), file.getLongValue("size"));
        assertFalse(file.getBooleanValue("localExists"));
    }

    @Test
    public void downloadEcuDataFileNeedsASessionThenDownloadsAndCounts() throws Exception {
        AppHarness app = PageCalls.launch();
        String args = "[{\"bucket\":\"standin\",\"region\":\"local\",\"key\":\"" + KEY + "\",\"showProgress\":true}]";
        app.exec("downloadEcuDataFile", args);
        // The first attempt comes before PageCalls.signIn and must be refused with hasError and
        // error code 20001.
        JSONObject refused = event(app, "USER_DOWNLOAD_STATE", 10000).getJSONObject("data");
        assertTrue(refused.getBooleanValue("hasError"));
        assertEquals(20001, refused.getIntValue("errorCode"));

        // After signing in as S-15, the wait accepts only the COMPLETED state, so any earlier
        // state of the same event is passed over.
        PageCalls.signIn("S-15");
        int skip = app.messages().size();
        app.exec("downloadEcuDataFile", args);
        JSONObject done = event(app, "USER_DOWNLOAD_STATE", e -> "COMPLETED".equals(e.getJSONObject("data").getString("state")), 15000, skip)
                .getJSONObject("data");
        assertFalse(done.toJSONString(), done.getBooleanValue("hasError"));
        // The same completed download must also bring an ECU_DATA_UPDATA_BACKUPS event with error
        // code 0.
        assertEquals(0, event(app, "ECU_DATA_UPDATA_BACKUPS", e -> true, 10000, skip).getJSONObject("data").getIntValue("errorCode"));
        // The local copy sits under the download path at the same relative key and must match the
        // cloud object byte for byte.
        File local = new File(EcuDataUtils.getDownloadPath(), KEY);
        assertArrayEquals(Files.readAllBytes(new File("stubs/cloud/data/objects/" + KEY).toPath()), Files.readAllBytes(local.toPath()));
        // Listing the folder again must show the download counted once and the file now present
        // locally.
        JSONObject file = list(app, "ECUData/Share/DEMO").getJSONArray("objectSummaries").getJSONObject(0);
        assertEquals(1, file.getIntValue("download_count"));
        assertTrue(file.getBooleanValue("localExists"));
    }

    @Test
    public void scoreEcuDataFileKeepsTheScore() throws Exception {
        AppHarness app = PageCalls.launch();
        // Scores the shared file 4 for user u15. Both the event and a new listing must give 4.0,
        // within 0.001.
        app.exec("scoreEcuDataFile", "[{\"url\":\"" + KEY + "\",\"openid\":\"u15\",\"score\":4}]");
        JSONObject scored = event(app, "ECU_DATA_USER_SCORE", 10000).getJSONObject("data");
        assertEquals(0, scored.getIntValue("errorCode"));
        assertEquals(4.0, scored.getDoubleValue("score"), 0.001);
        assertEquals(4.0, list(app, "ECUData/Share/DEMO").getJSONArray("objectSummaries").getJSONObject(0).getDoubleValue("score"), 0.001);

        // A key with no object behind it must give a non-zero error code; which code is not
        // checked.
        int skip = app.messages().size();
        app.exec("scoreEcuDataFile", "[{\"url\":\"ECUData/Share/none.bin\",\"openid\":\"u15\",\"score\":4}]");
        assertTrue(event(app, "ECU_DATA_USER_SCORE", e -> true, 10000, skip).getJSONObject("data").getIntValue("errorCode") != 0);
    }

    @Test
    public void localBackupsAreListedUploadedAndDeleted() throws Exception {
        AppHarness app = PageCalls.launch();
        // Writes the backup straight into the backups path, creating the folder first, so that the
        // first entry of the listing is this file and it is not yet marked uploaded.
        File backup = new File(EcuDataUtils.getBackupsPath(), "engine-15.bin");
        backup.getParentFile().mkdirs();
        Files.write(backup.toPath(), "stand-in ECU backup".getBytes(StandardCharsets.UTF_8));
        JSONObject files = backups(app).getJSONArray("files").getJSONObject(0);
        assertEquals(backup.getPath(), files.getString("filePath"));
        assertFalse(files.getBooleanValue("hasUpload"));

        // Uploads the backup as not private for u15. The cloud copy must land under
        // ECUData/UserUpload/APP with the same name and bytes, and the next listing must mark it
        // hasUpload.
        app.exec("UpdataEcuDataLocalFile", "[{\"path\":\"" + backup.getPath() + "\",\"if_private\":false,\"openid\":\"u15\"}]");
        assertEquals(0, event(app, "ECU_DATA_UPDATA_BACKUPS", 15000).getJSONObject("data").getIntValue("errorCode"));
        assertArrayEquals(Files.readAllBytes(backup.toPath()),
                Files.readAllBytes(new File(PageCalls.cloudStore(), "objects/ECUData/UserUpload/APP/engine-15.bin").toPath()));
        assertTrue(backups(app).getJSONArray("files").getJSONObject(0).getBooleanValue("hasUpload"));

        // Deleting replies "1" through the call's own callback, removes the file from disk and
        // leaves the backup listing empty.
        assertEquals("1", reply(app, app.exec("delEcuDataLocalBackups", "[{\"path\":\"" + backup.getPath() + "\"}]"), 10000));
        assertFalse(backup.exists());
        assertTrue(backups(app).getJSONArray("files").isEmpty());
    }

    @Test
    public void ecuFileListViewPausesTheVciDetection() throws Exception {
        AppHarness app = PageCalls.launch();
        // Reads the paused field of the legacy VCI detector by reflection. Entering the ECU file
        // list view must set it within 5 seconds, and exiting must clear it.
        AtomicBoolean paused = ReflectionHelpers.getField(DiagnosticApplicationPlugin.applicationContext.getLegacyVCIDetector(), "paused");
        app.exec("enterEcuFileListView", "[]");
        assertTrue(app.runUntil(paused::get, 5000));
        app.exec("exitEcuFileListView", "[]");
        assertTrue(app.runUntil(() -> !paused.get(), 5000));
    }

    @Test
    public void loginDownloadEndsAtTheRefusedMaterialLogin() throws Exception {
        AppHarness app = PageCalls.launch();
        // The account is a JSON string inside the argument array, hence the double escaping.
        // Online, the login event carries "1"; after ReportJobsTest.network(app, false), the same
        // call must yield "405".
        app.exec("loginDownload", "[\"{\\\"accountNumber\\\":\\\"user\\\",\\\"accountPassword\\\":\\\"pw\\\"}\"]");
        assertEquals("1", event(app, "EVENT_USER_ADVANCED_LOGIN", 10000).getString("data"));
        ReportJobsTest.network(app, false);
        int skip = app.messages().size();
        app.exec("loginDownload", "[\"{\\\"accountNumber\\\":\\\"user\\\",\\\"accountPassword\\\":\\\"pw\\\"}\"]");
        assertEquals("405", event(app, "EVENT_USER_ADVANCED_LOGIN", e -> true, 10000, skip).getString("data"));
    }

    @Test
    public void repairMaterialIsListedDownloadedAndOpened() throws Exception {
        AppHarness app = PageCalls.launch();
        app.exec("RepairList", "[]");
        // The list arrives as a JSON string inside data and is parsed again here. The first model
        // of the first entry must be M1.
        JSONObject controls = JSON.parseObject(event(app, "USER_DOWNLOAD_REPAIR_LIST", 10000).getString("data"));
        assertEquals("M1", controls.getJSONArray("Result").getJSONObject(0).getJSONArray("models").getJSONObject(0).getString("modelid"));

        // Asks for the plans of model M1 of brand DEMO in en-US and keeps the first plan's href
        // for the download.
        app.exec("RepairChildTable", "[\"{\\\"lang\\\":\\\"en-US\\\",\\\"brandid\\\":\\\"DEMO\\\",\\\"modelid\\\":\\\"M1\\\"}\"]");
        JSONArray plans = JSON.parseObject(event(app, "USER_DOWNLOAD_REPAIR_CHILDTABLE", 10000).getString("data")).getJSONArray("Result");
        String href = plans.getJSONObject(0).getString("href");

        // The first RepairDownload fetches the document into the activity's external Downloads
        // folder as brake-pads.pdf. The COMPLETED state must name that file as targetFile, and its
        // bytes must match the cloud object.
        app.exec("RepairDownload", "[\"" + href + "\"]");
        JSONObject done = event(app, "USER_DOWNLOAD_STATE", e -> "COMPLETED".equals(e.getJSONObject("data").getString("state")), 15000)
                .getJSONObject("data");
        File pdf = new File(app.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "brake-pads.pdf");
        assertEquals(pdf.getPath(), done.getString("targetFile"));
        assertArrayEquals(Files.readAllBytes(new File("stubs/cloud/data/objects/Repair/DEMO/M1/brake-pads.pdf").toPath()),
                Files.readAllBytes(pdf.toPath()));

        // Downloaded once, the document opens in the viewer.
        assertEquals("1", reply(app, app.exec("RepairDownload", "[\"" + href + "\"]"), 10000));
        // Waits up to 10 seconds for a started activity with ACTION_VIEW, whose type must be
        // application/pdf.
        Intent view = PageCalls.startedActivity(app, i -> Intent.ACTION_VIEW.equals(i.getAction()), 10000);
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void getMaintainDocEndsAtTheModelsMissingDocuments() throws Exception {
        AppHarness app = PageCalls.launch();
        PageCalls.signIn("S-15");
        // Signed in and online, getMaintainDoc must end with error code 10120; with the network
        // cut, the same call must give 20001.
        app.exec("getMaintainDoc", "[]");
        assertEquals(10120, event(app, "MAINTAIN_DOC_DETAIL", 10000).getJSONObject("data").getIntValue("errorCode"));
        ReportJobsTest.network(app, false);
        int skip = app.messages().size();
        app.exec("getMaintainDoc", "[]");
        assertEquals(20001, event(app, "MAINTAIN_DOC_DETAIL", e -> true, 10000, skip).getJSONObject("data").getIntValue("errorCode"));
    }

    /**
     * A serial number that is not ten digits is refused. (A well-formed one is handed to the VDI
     * hotspot daemon of the device, which this host lacks: the binding then waits for it.)
     */
    @Test
    public void bindSerialNoBindsThroughTheHotspotDaemonAndRefusesAMalformedSerialNumber() throws Exception {
        AppHarness app = PageCalls.launch();
        // "12345" has five digits, so the bind event must report result false.
        app.exec("bindSerialNo", "[\"12345\"]");
        assertFalse(event(app, "EVENT_BOCSH_VDI_BIND", 10000).getJSONObject("data").getBooleanValue("result"));
        int skip = app.messages().size();
        // Ten digits pass the format check. The wait allows up to 15 seconds, and which outcome is
        // asserted depends on the host's network interfaces.
        app.exec("bindSerialNo", "[\"0123456789\"]");
        JSONObject bound = event(app, "EVENT_BOCSH_VDI_BIND", e -> true, 15000, skip).getJSONObject("data");
        // The code opens the hotspot only where the device has a network interface beside loopback.
        if (java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces()).size() > 1) {
            // With a non-loopback interface the bind must succeed, and newResponse must echo the
            // serial number.
            assertTrue(bound.toJSONString(), bound.getBooleanValue("result"));
            assertEquals("0123456789", bound.getJSONObject("newResponse").getString("sn"));
        } else {
            assertFalse(bound.toJSONString(), bound.getBooleanValue("result"));
        }
    }
}
