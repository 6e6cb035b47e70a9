/*
 * Tests the page's report calls (listing with a condition and paging, reading detail, saving an
 * auto-scan, editing, removing) and the background upload of unsynced reports, unknown VINs and
 * link logs once a session or a network appears. Each test launches with the report package and
 * usually obtains a report through PageCalls.runToReport, which returns the new report's id.
 * reports wraps getDiagReports and returns the DIAGNOSTIC_REPORT_SET data; synced counts reports
 * flagged synced=1; network switches connectivity and broadcasts the change. Time-driven work is
 * stepped forward by idling the harness and advancing the system clock.
 */
package com.peldatix.jobs;

import static com.peldatix.jobs.PageCalls.event;
import static com.peldatix.jobs.PageCalls.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.draronex.appcore.database.UnknownVinDatabase;
import com.draronex.diagnostic.fwcom.SharedPreferencesHelper;
import com.peldatix.AppHarness;
import com.peldatix.DiagnosticApplicationPlugin;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;

/**
 * Reports: the reports that diagnostic runs of the report package save, listed, read,
 * edited and removed through the page's calls.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportJobsTest {

    @After
    public void stopApp() {
        AppHarness.stopApp();
    }

    /**
     * Sends the condition string, page and size and returns the data of the first
     * DIAGNOSTIC_REPORT_SET posted after the call. Because the message count is taken first,
     * repeated listings in one test never pick up an older answer.
     */
    private static JSONObject reports(AppHarness app, String condition, int page, int size) {
        int skip = app.messages().size();
        // The condition is a filter expression such as cust_name='other', placed between quotes in
        // the argument array; an empty condition lists every report.
        app.exec("getDiagReports", "[\"" + condition + "\"," + page + "," + size + "]");
        return event(app, "DIAGNOSTIC_REPORT_SET", e -> true, 10000, skip).getJSONObject("data");
    }

    @Test
    public void runSavesReportThatIsListedAndReadInDetail() throws Exception {
        AppHarness app = PageCalls.launchWithReportPackage();
        int id = PageCalls.runToReport(app, "Engine check");
        assertTrue(id > 0);

        // Pages are numbered from 0; page 0 with size 10 holds the single report here.
        JSONObject page = reports(app, "", 0, 10);
        assertEquals(1, page.getIntValue("total"));
        JSONObject summary = page.getJSONArray("data").getJSONObject(0);
        assertEquals(id, summary.getIntValue("reportId"));
        assertEquals("DEMO", summary.getString("pack_id"));
        assertEquals("Engine check", summary.getString("cust_name"));
        // A condition that matches nothing still answers, with total 0.
        assertEquals(0, reports(app, "cust_name='other'", 0, 10).getIntValue("total"));

        app.exec("getDiagReportDetail", "[" + id + "]");
        JSONObject detail = event(app, "DIAGNOSTIC_REPORT_DETAIL", 10000).getJSONObject("data");
        // The report's content sits under "detail": modules with their trouble codes, and the
        // diagnostic path joined with "->".
        JSONObject module = detail.getJSONObject("detail").getJSONArray("vehicleModules").getJSONObject(0);
        assertEquals("Engine", module.getString("moduleName"));
        assertEquals("P0101", module.getJSONArray("troubleCodes").getJSONObject(0).getString("Code"));
        assertEquals("Demo->Engine", detail.getJSONObject("detail").getString("diagPath"));
    }

    @Test
    public void saveAutoScanReportStoresTheScanWithThePageFields() throws Exception {
        AppHarness app = PageCalls.launchWithReportPackage();
        int before = app.messages().size();
        app.exec("runDiagnosticPackage", "[\"DEMO\"]");
        // Waits for the diagnostic page of type 1 posted after the given message count.
        PageCalls.diagnosticPage(app, 1, before);
        before = app.messages().size();
        app.exec("diagnosticSelect", "[{\"key\":1,\"params\":[]}]");
        // Selecting key 1 leads to page type 110, whose detail lists the scanned modules.
        JSONObject scan = PageCalls.diagnosticPage(app, 110, before);
        assertEquals("ABS", scan.getJSONObject("detail").getJSONArray("scanModules").getJSONObject(0).getString("ModuleName"));

        // The page fields come as strings; mileage "77" and unit "1" are read back from the detail
        // as the number 77.0 and the integer 1.
        app.exec("saveAutoScanReport", "[{\"cust_name\":\"Scan one\",\"vin\":\"WDB0000000SCAN001\",\"mileage\":\"77\",\"unit\":\"1\"}]");
        // The event's data is the saved report's guid, which the listing below filters on through
        // rep_guid.
        String guid = event(app, "DIAGNOSTIC_SAVE_AUTOSCAN_REPORT_DETAIL", 10000).getString("data");
        JSONObject summary = reports(app, "rep_guid='" + guid + "'", 0, 10).getJSONArray("data").getJSONObject(0);
        assertEquals("Scan one", summary.getString("cust_name"));

        app.exec("getDiagReportDetail", "[" + summary.getIntValue("reportId") + "]");
        JSONObject detail = event(app, "DIAGNOSTIC_REPORT_DETAIL", 10000).getJSONObject("data").getJSONObject("detail");
        assertEquals("WDB0000000SCAN001", detail.getString("vin"));
        assertEquals(77.0, detail.getDoubleValue("mileage"), 0.01);
        assertEquals(1, detail.getIntValue("unit"));
        // The scan's trouble codes sit under each scan module's TroubleCode array.
        assertEquals("C0035", detail.getJSONArray("scanModules").getJSONObject(0).getJSONArray("TroubleCode").getJSONObject(0).getString("Code"));
    }

    @Test
    public void updateDiagReportKeepsTheCustomerFields() throws Exception {
        AppHarness app = PageCalls.launchWithReportPackage();
        int id = PageCalls.runToReport(app, "Engine check");
        // The customer fields go in one object keyed by reportId; the result event's data is a
        // boolean.
        app.exec("updateDiagReport", "[{\"reportId\":" + id + ",\"bill_order\":\"B-7\",\"cust_name\":\"Alice\","
                + "\"cust_email\":\"alice@example.com\",\"cust_tel\":\"555\",\"cust_addr\":\"Main St\",\"remarks\":\"brakes\"}]");
        assertTrue(event(app, "DIAGNOSTIC_REPORT_UPDATE_RESULT", 10000).getBooleanValue("data"));

        app.exec("getDiagReportDetail", "[" + id + "]");
        // The customer fields are read back from "master", kept apart from the run content under
        // "detail".
        JSONObject master = event(app, "DIAGNOSTIC_REPORT_DETAIL", 10000).getJSONObject("data").getJSONObject("master");
        assertEquals("Alice", master.getString("cust_name"));
        assertEquals("alice@example.com", master.getString("cust_email"));
        assertEquals("B-7", master.getString("bill_order"));
        assertEquals("brakes", master.getString("remarks"));
    }

    @Test
    public void updateDiagReportExRewritesTheContent() throws Exception {
        AppHarness app = PageCalls.launchWithReportPackage();
        int id = PageCalls.runToReport(app, "Engine check");
        app.exec("getDiagReportDetail", "[" + id + "]");
        JSONObject record = event(app, "DIAGNOSTIC_REPORT_DETAIL", 10000).getJSONObject("data");
        record.getJSONObject("master").put("remarks", "checked twice");
        record.getJSONObject("detail").put("vehicleName", "Edited car");

        int skip = app.messages().size();
        // The whole record as it was read, edited in both its master and its detail, is sent back
        // as a JSON string inside an array.
        app.exec("updateDiagReportEx", new JSONArray().fluentAdd(record.toJSONString()).toJSONString());
        assertTrue(event(app, "DIAGNOSTIC_REPORT_UPDATE_RESULT", e -> true, 10000, skip).getBooleanValue("data"));
        skip = app.messages().size();
        app.exec("getDiagReportDetail", "[" + id + "]");
        JSONObject read = event(app, "DIAGNOSTIC_REPORT_DETAIL", e -> true, 10000, skip).getJSONObject("data");
        assertEquals("checked twice", read.getJSONObject("master").getString("remarks"));
        assertEquals("Edited car", read.getJSONObject("detail").getString("vehicleName"));

        // A record the page can't have sent is answered false.
        skip = app.messages().size();
        // A string that does not parse as a report record makes the update answer false.
        app.exec("updateDiagReportEx", "[\"not a record\"]");
        assertEquals(false, event(app, "DIAGNOSTIC_REPORT_UPDATE_RESULT", e -> true, 10000, skip).getBooleanValue("data"));
    }

    @Test
    public void removeDiagReportRemovesOneReport() throws Exception {
        AppHarness app = PageCalls.launchWithReportPackage();
        int id = PageCalls.runToReport(app, "Engine check");
        // reply returns the call's direct answer; "1" means the report was removed.
        assertEquals("1", reply(app, app.exec("removeDiagReport", "[" + id + "]"), 10000));
        assertEquals(0, reports(app, "", 0, 10).getIntValue("total"));
        // A report that is gone counts as removed.
        assertEquals("1", reply(app, app.exec("removeDiagReport", "[" + id + "]"), 10000));
    }

    @Test
    public void deleteAllDiagnoseReportsEmptiesTheList() throws Exception {
        AppHarness app = PageCalls.launchWithReportPackage();
        PageCalls.runToReport(app, "First");
        PageCalls.runToReport(app, "Second");
        // Page 1 with size 1 is the second report in the list. Its being "First" while the total
        // is 2 shows the listing puts the newest report first.
        JSONObject page = reports(app, "", 1, 1);
        assertEquals(2, page.getIntValue("total"));
        assertEquals("First", page.getJSONArray("data").getJSONObject(0).getString("cust_name"));
        assertEquals("SUCCESS", reply(app, app.exec("deleteAllDiagnoseReports", "[]"), 10000));
        assertEquals(0, reports(app, "", 0, 10).getIntValue("total"));
    }

    /**
     * Reads total rather than the page's rows, so the count is not capped by the page size of 10.
     */
    static int synced(AppHarness app) {
        return reports(app, "synced=1", 0, 10).getIntValue("total");
    }

    /** Android's connectivity broadcast for the network going down or coming up. */
    static void network(AppHarness app, boolean up) {
        ConnectivityManager manager = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow's active network info is set before the broadcast, because receivers handling
        // it read the network state from the manager.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        app.activity.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Gives the broadcast's receivers 300 ms of harness time to run.
        app.idle(300);
    }

    @Test
    public void unsyncedReportsAndUnknownVinsGoUpAfterLogin() throws Exception {
        AppHarness app = PageCalls.launchWithReportPackage();
        int id = PageCalls.runToReport(app, "Engine check");
        // A VIN the app could not register earlier waits in its database.
        UnknownVinDatabase vins = new UnknownVinDatabase(app.activity);
        // Stores a VIN along with a second value and the current time in milliseconds.
        vins.insert("LSVAB4186E2000015", "V1", System.currentTimeMillis());
        // The upload pass that the run's end started finds no session; it ends with the leftover
        // link logs ten seconds later (a pass drops what comes while it is busy).
        app.idle(4000);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        // Waiting until the uploader stops ensures the sign-in below starts a fresh pass and is
        // not dropped by a busy one.
        assertTrue(app.runUntil(() -> !DiagnosticApplicationPlugin.applicationContext.getReportDataUploader().isRunning(), 10000));
        assertEquals(0, synced(app));
        assertTrue(PageCalls.cloudRecords("ReportDiagnoseRecord").isEmpty());

        PageCalls.signIn("S-15");
        // Signing in gives the uploader a session, and the report is marked synced after it goes
        // up.
        assertTrue(app.runUntil(() -> synced(app) == 1, 20000));
        JSONObject record = PageCalls.cloudRecords("ReportDiagnoseRecord").get(0);
        // The cloud record carries the session id that sign-in supplied.
        assertEquals("S-15", record.getString("SessionID"));
        assertEquals(PageCalls.VIN, record.getString("VIN"));
        assertEquals("Engine", record.getJSONArray("Module").getJSONObject(0).getString("ModuleName"));
        JSONObject log = PageCalls.cloudRecords("DiagnosisLog").stream().filter(r -> r.getIntValue("reportId") == id).findFirst().get();
        // The run's link log went to the bucket and the log names it.
        String key = log.getString("trace_file").replaceFirst("^https?://[^/]+/", "");
        assertTrue(key, new File(PageCalls.cloudStore(), "objects/" + key).isFile());
        assertEquals("LSVAB4186E2000015", PageCalls.cloudRecords("UnknownVin").get(0).getString("vin"));
        // Once the unknown VIN is uploaded, it is removed from the local database.
        assertEquals(0, vins.getRecords("*", null, 0, 10).getTotal());
    }

    @Test
    public void reportsAndLeftoverLinkLogsGoUpWhenTheNetworkComesUp() throws Exception {
        AppHarness app = PageCalls.launchWithReportPackage();
        PageCalls.signIn("S-15");
        // Signed in but offline, so any upload has to wait for the network.
        network(app, false);
        // A run that ends without a report leaves its link log behind.
        int before = app.messages().size();
        app.exec("runDiagnosticPackage", "[\"DEMO\"]");
        PageCalls.diagnosticPage(app, 1, before);
        before = app.messages().size();
        // Selecting key 65532 leads to page type 14 with reportId -1: the run ends without saving
        // a report and leaves its link log.
        app.exec("diagnosticSelect", "[{\"key\":65532,\"params\":[]}]");
        assertEquals(-1, PageCalls.diagnosticPage(app, 14, before).getIntValue("reportId"));
        PageCalls.runToReport(app, "Offline check");
        app.idle(4000);
        // Still offline after idling, so no report is synced.
        assertEquals(0, synced(app));

        // The connectivity broadcast for the network coming up starts the upload.
        network(app, true);
        assertTrue(app.runUntil(() -> synced(app) == 1, 20000));
        assertEquals(PageCalls.VIN, PageCalls.cloudRecords("ReportDiagnoseRecord").get(0).getString("VIN"));
        // Leftover link logs follow ten seconds later.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        assertTrue(app.runUntil(() -> PageCalls.cloudRecords("DiagnosisLog").stream()
                .anyMatch(r -> "RECOVERY".equals(r.getString("state"))), 15000));
        // The leftover link log goes up with state RECOVERY and the package id of the run that
        // left it.
        JSONObject leftover = PageCalls.cloudRecords("DiagnosisLog").stream().filter(r -> "RECOVERY".equals(r.getString("state"))).findFirst().get();
        assertEquals("DEMO", leftover.getString("pack_id"));
    }

    private static JSONObject immoKeyLog() {
        // Returns the first ImmoKey DiagnosisLog in the cloud, or null while none has arrived,
        // which is what runUntil polls for.
        return PageCalls.cloudRecords("DiagnosisLog").stream().filter(r -> "ImmoKey".equals(r.getString("category"))).findFirst().orElse(null);
    }

    @Test
    public void operatingRecordsKeptOfflineGoUpAfterLogin() throws Exception {
        AppHarness app = PageCalls.launchWithReportPackage();
        int before = app.messages().size();
        app.exec("runDiagnosticPackage", "[\"DEMO\"]");
        PageCalls.diagnosticPage(app, 1, before);
        before = app.messages().size();
        app.exec("diagnosticSelect", "[{\"key\":2,\"params\":[]}]");
        // Selecting key 2 leads back to a page of type 1 and keeps an operating record with path
        // "Demo->Immobilizer".
        PageCalls.diagnosticPage(app, 1, before);
        // commonPost of type getOperatingRecord answers with the kept records as an array in
        // EVENT_OPERATING_RECORD.
        app.exec("commonPost", "[{\"type\":\"getOperatingRecord\",\"data\":\"\"}]");
        JSONObject kept = event(app, "EVENT_OPERATING_RECORD", 10000).getJSONArray("data").getJSONObject(0);
        assertEquals("Demo->Immobilizer", kept.getString("diag_path"));
        // upload is false because nobody was signed in when the record was kept.
        assertEquals(false, kept.getBooleanValue("upload"));

        PageCalls.signIn("S-15");
        // The page's login call, made after a session exists, sends the kept records.
        app.exec("login", "[]");
        assertTrue(app.runUntil(() -> immoKeyLog() != null, 15000));
        JSONObject log = immoKeyLog();
        assertEquals(PageCalls.VIN, log.getString("vin"));
        // The cloud keeps the log before it answers; the app marks its record once the answer is in.
        app.runUntil(() -> SharedPreferencesHelper.getInstance().get("OperatingRecord", "").contains("\"upload\":true"), 10000);
        int skip = app.messages().size();
        app.exec("commonPost", "[{\"type\":\"getOperatingRecord\",\"data\":\"\"}]");
        assertTrue(event(app, "EVENT_OPERATING_RECORD", e -> true, 10000, skip).getJSONArray("data").getJSONObject(0).getBooleanValue("upload"));
        skip = app.messages().size();
        // Key 65532 ends the run again, leading to page type 14.
        app.exec("diagnosticSelect", "[{\"key\":65532,\"params\":[]}]");
        PageCalls.diagnosticPage(app, 14, skip);
    }
}
