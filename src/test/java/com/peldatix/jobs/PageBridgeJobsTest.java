/*
 * Exercises the page bridge of the launched app: the event channel, commonPost with the types it
 * dispatches, and the plugin's direct exec actions. Each test inherits launch and the @After stop
 * from LaunchedApp, sets up state on disk or in Robolectric shadows, makes one or more bridge
 * calls, and waits through PageReplies either for the reply to a call's callback id or for an
 * event sent on the channel's callback id. Where later calls must not match earlier events, the
 * search starts from the message count taken before the call. Private flags and locks of app
 * objects are read by reflection where no getter exists.
 */
package com.peldatix.jobs;

import static com.peldatix.jobs.PageReplies.commonPost;
import static com.peldatix.jobs.PageReplies.event;
import static com.peldatix.jobs.PageReplies.openChannel;
import static com.peldatix.jobs.PageReplies.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Process;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.draronex.appcore.datastreamplay.DataStreamRecorder;
import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.dcloud.models.DiagnosisLog;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fwcom.net.INetworkStrengthListener;
import com.draronex.diagnostic.fwcom.net.NetworkInterfaceManager;
import com.peldatix.AppHarness;
import com.peldatix.DiagnosticApplicationPlugin;
import com.peldatix.MainThreadHandler;
import com.peldatix.OperationRecordUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The page bridge: the event channel, commonPost with each type it handles, and the plugin's own
 * small actions, each called from the program's start as the page calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class PageBridgeJobsTest extends LaunchedApp {

    @Test
    public void initJavascriptContextCarriesLaterEventsOnItsCallback() throws Exception {
        AppHarness app = launch();
        // openChannel returns the callback id that carries later events; commonPost returns the
        // callback id of its own call.
        String channel = openChannel(app);
        String post = commonPost(app, "isNetworkAvailable", "");
        // Starting at index 0 searches every message since launch, which is enough here because
        // only this post can send the timestamp event.
        JSONObject time = event(app, channel, 0, "EVENT_GATSERVER_TIMESTAMP", WAIT);
        assertNotNull(time);
        // The stand-in cloud answers, and no login has stored the server time yet.
        assertEquals(Boolean.TRUE, time.getJSONObject("data").getBoolean("isNet"));
        // A timeStamp of -1 means no server time is stored;
        // isNetworkAvailableSendsTheStoredServerTime writes one and expects it sent back instead.
        assertEquals(-1, time.getJSONObject("data").getIntValue("timeStamp"));
        // The call's own callback is released at once; the event channel stays open.
        assertEquals(0, PageReplies.await(app, 0, r -> r.callbackId.equals(post), WAIT).status);
        assertTrue(PageReplies.await(app, 0, r -> r.callbackId.equals(channel), WAIT).keep);
    }

    @Test
    public void openGuideAnswersZeroOnADeviceThatIsNotOurs() throws Exception {
        AppHarness app = launch();
        // reply waits up to WAIT for the answer to the given callback id; text gives the answer's
        // body.
        PageReplies r = reply(app, commonPost(app, "openGuide", ""), WAIT);
        assertEquals("0", r.text());
        // No FINISH_APP message may be queued on the main-thread handler, so the app keeps running
        // after the guide request.
        assertFalse(app.activity.getMainThreadHandler_2().hasMessages(MainThreadHandler.FINISH_APP));
    }

    @Test
    public void getHostAnswersTheCloudAddress() throws Exception {
        AppHarness app = launch();
        PageReplies r = reply(app, commonPost(app, "getHost", ""), WAIT);
        // The expected address is the system property naming the cloud server, with a trailing
        // slash added.
        assertEquals(System.getProperty("draronex.cloud.standin") + "/", r.text());
    }

    @Test
    public void clearActiveForgetsTheActivation() throws Exception {
        AppHarness app = launch();
        // Activation.write stores a serial number and a client ID, so checkActivated answers "1"
        // before clearActive.
        Activation.write(app, "SN0001", "CLIENT-1");
        assertEquals("1", reply(app, app.exec("checkActivated", "[]"), WAIT).text());
        // clearActive answers "true"; afterwards checkActivated gives "0" and the profile no
        // longer holds the written values.
        assertEquals("true", reply(app, commonPost(app, "clearActive", ""), WAIT).text());
        assertEquals("0", reply(app, app.exec("checkActivated", "[]"), WAIT).text());
        // getApplicationProfile answers JSON text; its userProfile holds the identity fields that
        // must now be empty strings.
        JSONObject user = JSON.parseObject(reply(app, app.exec("getApplicationProfile", "[]"), WAIT).text()).getJSONObject("userProfile");
        assertEquals("", user.getString("serialNo"));
        assertEquals("", user.getString("deviceID"));
    }

    @Test
    public void getLocationSendsTheLastPosition() throws Exception {
        AppHarness app = launch();
        // The device's location service keeps the last position in files/location.txt.
        Files.write(new File(app.activity.getFilesDir(), "location.txt").toPath(),
                "{\"Latitude\":48.137,\"Longitude\":11.575,\"City\":\"Munich\"}".getBytes(StandardCharsets.UTF_8));
        // getLocation is expected to send the stored latitude and city back in a LOCATION_RESULT
        // event on the channel.
        String channel = openChannel(app);
        commonPost(app, "getLocation", "");
        JSONObject data = event(app, channel, 0, "LOCATION_RESULT", WAIT).getJSONObject("data");
        // The latitude is compared within 1e-9 because it is read back as a double.
        assertEquals(48.137, data.getDoubleValue("Latitude"), 1e-9);
        assertEquals("Munich", data.getString("City"));
    }

    @Test
    public void getSessionInfoSendsTheSession() throws Exception {
        AppHarness app = launch();
        String channel = openChannel(app);
        // The count is taken before commonPost, so only a login result caused by this call
        // matches.
        int from = app.messages().size();
        commonPost(app, "getSessionInfo", "");
        // Not activated: there is no client ID to sign in with (13, moved into the page's range).
        JSONObject login = event(app, channel, from, "LOGIN_RESULT", WAIT);
        assertEquals(20113, login.getJSONObject("data").getIntValue("ErrorCode"));
    }

    @Test
    public void isSupportedFunctionOrNotListsTheFunctions() throws Exception {
        AppHarness app = launch();
        String channel = openChannel(app);
        // The answer is an event on the channel, not a reply; two of its flags are expected true
        // and two false.
        commonPost(app, "isSupportedFunctionOrNot", "");
        JSONObject data = event(app, channel, 0, "IS_SUPPORTED_FUNCTION_OR_NOT", WAIT).getJSONObject("data");
        assertEquals(Boolean.TRUE, data.getBoolean("ShowSystemUpgrade"));
        assertEquals(Boolean.TRUE, data.getBoolean("OpenSystemSetting"));
        assertEquals(Boolean.FALSE, data.getBoolean("VinVehicleYearShow"));
        assertEquals(Boolean.FALSE, data.getBoolean("CNReportShowStream"));
    }

    @Test
    public void startBatteryMonitorSendsTheBatteryState() throws Exception {
        AppHarness app = launch();
        String channel = openChannel(app);
        // The battery service's broadcast: 45 of 50, charging over USB.
        app.activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        // Idling 200 ms lets the broadcast be handled before the monitor is started, so the first
        // DEVICE_BATTERY event already reflects it.
        app.idle(200);
        int from = app.messages().size();
        commonPost(app, "startBatteryMonitor", "");
        JSONObject data = event(app, channel, from, "DEVICE_BATTERY", WAIT).getJSONObject("data");
        // measure is the level as a share of the scale: 45 * 100 / 50 = 90; status 1 is the value
        // expected for charging.
        assertEquals(90, data.getIntValue("measure"));
        assertEquals(1, data.getIntValue("status"));
    }

    @Test
    public void isNetworkAvailableSendsTheStoredServerTime() throws Exception {
        AppHarness app = launch();
        // A successful sign-in stores the server's time stamp here.
        String dir = DiagnosticPackageFileManager.getOperatingRecordPath(app.activity);
        // The stored value 1797400000 is written as plain text; the event sends it back as the
        // string timeStamp, while no stored value gives -1.
        Files.write(new File(dir, "Timestamp.json").toPath(), "1797400000".getBytes());
        String channel = openChannel(app);
        commonPost(app, "isNetworkAvailable", "");
        JSONObject data = event(app, channel, 0, "EVENT_GATSERVER_TIMESTAMP", WAIT).getJSONObject("data");
        assertEquals(Boolean.TRUE, data.getBoolean("isNet"));
        assertEquals("1797400000", data.getString("timeStamp"));
    }

    @Test
    public void downloadingVolumeKeepsWifiUpWhileTheScreenIsOff() throws Exception {
        AppHarness app = launch();
        // The reply releases the callback with status 0 before the device's flag is set, which is
        // why the flag is polled afterwards.
        String post = commonPost(app, "downloadingVolume", "1");
        assertEquals(0, PageReplies.await(app, 0, r -> r.callbackId.equals(post), WAIT).status);
        Object device = DiagnosticApplicationPlugin.applicationContext.getApplicationDevice();
        // isStayUp is a private AtomicBoolean on the application device, read through
        // ReflectionHelpers until it turns true.
        assertTrue(app.runUntil(() -> ReflectionHelpers.<AtomicBoolean>getField(device, "isStayUp").get(), WAIT));
        // With the stay-up flag set, a screen-off broadcast must leave the device's wifi lock
        // held.
        app.activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.idle(200);
        WifiManager.WifiLock lock = ReflectionHelpers.getField(device, "mWifiLock");
        assertTrue(lock.isHeld());
    }

    @Test
    public void getOperatingRecordSendsTheRecordsNotDeleted() throws Exception {
        AppHarness app = launch();
        // G2 is saved with del set, so of the three records only G1 and G3 are sent, in the order
        // saved.
        saveRecords(app, record("G1", false), record("G2", true), record("G3", false));
        String channel = openChannel(app);
        commonPost(app, "getOperatingRecord", "");
        JSONArray data = event(app, channel, 0, "EVENT_OPERATING_RECORD", WAIT).getJSONArray("data");
        assertEquals(2, data.size());
        assertEquals("G1", data.getJSONObject(0).getString("rep_guid"));
        assertEquals("G3", data.getJSONObject(1).getString("rep_guid"));
    }

    @Test
    public void delAllOperatingRecordMarksEveryRecordDeleted() throws Exception {
        AppHarness app = launch();
        // setUpload(true) marks G2 as uploaded, while G1 is left not uploaded.
        DiagnosisLog uploaded = record("G2", false);
        uploaded.setUpload(true);
        saveRecords(app, record("G1", false), uploaded);
        String channel = openChannel(app);
        commonPost(app, "delAllOperatingRecord", "");
        // The records live in file.json under the operating record path, the same directory
        // saveRecords writes to.
        String file = DiagnosticPackageFileManager.getOperatingRecordPath(app.activity) + "/file.json";
        // The uploaded record goes; the other stays, marked deleted, until it is uploaded.
        JSONArray[] left = new JSONArray[1];
        // Polls the file until it parses to a one-entry array; the array is kept in left so the
        // checks below use that same parse.
        assertTrue(app.runUntil(() -> (left[0] = JSON.parseArray(DiagnosticPackageFileManager.readLocalJson(file))) != null
                && left[0].size() == 1, WAIT));
        JSONObject kept = left[0].getJSONObject(0);
        assertEquals("G1", kept.getString("rep_guid"));
        assertEquals(Boolean.TRUE, kept.getBoolean("del"));
        // The page's list is empty from now on: no records are sent.
        int from = app.messages().size();
        commonPost(app, "getOperatingRecord", "");
        // The test relies on events following call order: once this later call's event arrives, a
        // zero-timeout search proves getOperatingRecord sent no record event.
        commonPost(app, "isSupportedFunctionOrNot", "");
        assertNotNull(event(app, channel, from, "IS_SUPPORTED_FUNCTION_OR_NOT", WAIT));
        assertNull(event(app, channel, from, "EVENT_OPERATING_RECORD", 0));
    }

    @Test
    public void prevNextAndSomeFrameDataMoveThroughARecordedDataStream() throws Exception {
        AppHarness app = launch();
        // Records 40 pages titled F1 to F40 into a file, which the player later loads from its
        // path.
        File recorded = new File(app.activity.getFilesDir(), "stream.tmp");
        DataStreamRecorder recorder = new DataStreamRecorder(recorded.getPath());
        recorder.start();
        for (int i = 1; i <= 40; i++) {
            CDSMessage page = new CDSMessage();
            page.title = "F" + i;
            recorder.record(page);
        }
        recorder.stop();
        String channel = openChannel(app);
        // The path goes in as a one-element JSON array, the form exec takes its arguments in.
        app.exec("startDataStreamPlay", JSON.toJSONString(new String[]{recorded.getPath()}));
        // START confirms the player loaded the file; the pause keeps it from advancing on its own,
        // so the indices below change only through the bridge calls.
        assertNotNull(frame(app, channel, 0, "START"));
        app.exec("pauseDataStreamPlay", "[]");
        app.idle(500);

        int from = app.messages().size();
        // The frame number arrives as the string "5", and the player's current index becomes 5.
        commonPost(app, "someFrameData", "5");
        JSONObject some = frame(app, channel, from, "FRAME");
        assertEquals(5, some.getIntValue("currentFrameIndex"));
        String someTitle = some.getJSONObject("frameData").getString("title");

        from = app.messages().size();
        // From index 5, next gives 6 and prev returns to 5, whose title must match the one seen
        // after the jump; frameCount is the 40 recorded pages.
        commonPost(app, "nextFrameData", "");
        JSONObject next = frame(app, channel, from, "FRAME");
        assertEquals(6, next.getIntValue("currentFrameIndex"));

        from = app.messages().size();
        commonPost(app, "prevFrameData", "");
        JSONObject prev = frame(app, channel, from, "FRAME");
        assertEquals(5, prev.getIntValue("currentFrameIndex"));
        assertEquals(someTitle, prev.getJSONObject("frameData").getString("title"));
        assertEquals(40, prev.getIntValue("frameCount"));
    }

    @Test
    public void feedbackAnswersWhetherTheNetworkIsUp() throws Exception {
        AppHarness app = launch();
        PageReplies r = reply(app, app.exec("feedback", "[]"), WAIT);
        // feedback releases its callback with the OK status and does not keep it for further
        // answers.
        assertEquals(PageReplies.OK, r.status);
        assertFalse(r.keep);
    }

    @Test
    public void agreesPrivacyAsksForThePermissionsAndGoesOn() throws Exception {
        AppHarness app = launch();
        // Both location permissions start denied, so agreesPrivacy has to request them; the
        // harness grants such requests unless grantPermissions is false, as in
        // privacyRefusedEndsTheApp.
        shadowOf(app.activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        String agree = app.exec("agreesPrivacy", "[]");
        assertEquals(0, PageReplies.await(app, 0, r -> r.callbackId.equals(agree), WAIT).status);
        // The user grants them; the next call is answered once the request is done.
        assertEquals("http://", reply(app, commonPost(app, "getHost", ""), WAIT).text().substring(0, 7));
        assertEquals(PackageManager.PERMISSION_GRANTED, app.activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION));
        assertFalse(app.activity.getMainThreadHandler_2().hasMessages(MainThreadHandler.FINISH_APP));
    }

    @Test
    public void coolMethodEchoesAndKeepsTheEventChannelOpen() throws Exception {
        AppHarness app = launch();
        String channel = openChannel(app);
        // coolMethod replies with its argument unchanged and also sends a note with msg "wowowo"
        // on the channel's callback.
        assertEquals("hello", reply(app, app.exec("coolMethod", "[\"hello\"]"), WAIT).text());
        PageReplies note = PageReplies.await(app, 0, r -> r.callbackId.equals(channel) && "wowowo".equals(msg(r)), WAIT);
        assertTrue(note.keep);
        // Later events still reach the page.
        commonPost(app, "isSupportedFunctionOrNot", "");
        assertNotNull(event(app, channel, 0, "IS_SUPPORTED_FUNCTION_OR_NOT", WAIT));
    }

    @Test
    public void flowMonitoringSendsTheNetworkSpeed() throws Exception {
        AppHarness app = launch();
        String channel = openChannel(app);
        // Starts monitoring with automatic unit switching; only the presence of data is checked,
        // as the measured speed depends on traffic.
        app.exec("flowMonitoring", "[{\"isStartMonitoring\":true,\"isAutoTransfUnit\":true}]");
        JSONObject speed = event(app, channel, 0, "EVENT_FLOW_MONITORING", WAIT);
        assertNotNull(speed);
        assertNotNull(speed.get("data"));
    }

    @Test
    public void signalStrengthComparesTheTrafficWithTheThresholdSet() throws Exception {
        AppHarness app = launch();
        List<String> heard = new CopyOnWriteArrayList<>();
        // Sets the total of received bytes that the manager reads through TrafficStats.
        ShadowTrafficStats.setTotalRxBytes(1000);
        // Zero delay and a 50 ms period start the checks at once; 500 is the threshold each
        // period's received bytes are compared with.
        NetworkInterfaceManager manager = new NetworkInterfaceManager(app.activity)
                .setDelayTime(0)
                .setRecycleTime(50)
                .setCriticalValueStart(500)
                .setNetworkStrengthListener(new INetworkStrengthListener() {
                    @Override
                    public void isStrongSignal() {
                        heard.add("strong");
                    }

                    @Override
                    public void isWeakSignal() {
                        heard.add("weak");
                    }
                })
                .isStartSignalListion(true);
        try {
            // No traffic yet: weak. Then 4000 bytes in one period, above the 500 set: strong.
            assertTrue(app.runUntil(() -> heard.contains("weak"), WAIT));
            // 5000 - 1000 = 4000 bytes received within one period, above the 500 set, so a strong
            // signal is expected within 3 seconds.
            ShadowTrafficStats.setTotalRxBytes(5000);
            assertTrue(app.runUntil(() -> heard.contains("strong"), 3000));
        } finally {
            // Stops listening in finally, so the manager's periodic checks never outlive the test.
            manager.isStartSignalListion(false);
        }
    }

    @Test
    public void isExternalStorageManagerAnswersTheAllFilesAccess() throws Exception {
        AppHarness app = launch();
        // The app holds no all-files access.
        shadowOf(app.activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        // The answer is a JSON body coded EVENT_GET_EXTERNAL_STATUS whose data is false while the
        // op mode is errored.
        JSONObject answer = reply(app, app.exec("isExternalStorageManager", "[]"), WAIT).json();
        assertEquals("EVENT_GET_EXTERNAL_STATUS", answer.getString("code"));
        assertEquals(Boolean.FALSE, answer.getBoolean("data"));
        shadowOf(app.activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // After the mode is set to allowed the same call answers true, so the status is read on
        // each call.
        assertEquals(Boolean.TRUE, reply(app, app.exec("isExternalStorageManager", "[]"), WAIT).json().getBoolean("data"));
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void theBridgeAnswersBadOrUnknownCalls() throws Exception {
        AppHarness app = launch();
        String channel = openChannel(app);
        // coolMethod refuses an empty message.
        PageReplies empty = reply(app, app.exec("coolMethod", "[\"\"]"), WAIT);
        // Status 9 comes with the error text as the reply's body.
        assertEquals("Expected one non-empty string argument.", empty.text());
        assertEquals(9, empty.status);
        // Without a player, frame moves change nothing; a bad frame number is ignored.
        commonPost(app, "someFrameData", "x");
        commonPost(app, "nextFrameData", "");
        // An unknown type and an unknown action are answered with no result and no error.
        String unknown = commonPost(app, "noSuchType", "");
        // An unknown commonPost type still releases its callback with status 0.
        assertEquals(0, PageReplies.await(app, 0, r -> r.callbackId.equals(unknown), WAIT).status);
        // Nothing is asserted about noSuchAction itself; the later event on the channel shows the
        // bridge still answers.
        app.exec("noSuchAction", "[]");
        commonPost(app, "isSupportedFunctionOrNot", "");
        assertNotNull(event(app, channel, 0, "IS_SUPPORTED_FUNCTION_OR_NOT", WAIT));
        // A zero timeout searches only what has already arrived: the frame moves without a player
        // sent no player state.
        assertNull(event(app, channel, 0, "DATA_STREAM_PLAYER_STATE", 0));
    }

    @Test
    public void privacyRefusedEndsTheApp() throws Exception {
        AppHarness app = launch();
        shadowOf(app.activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With grantPermissions false the harness refuses the request, and the app answers by
        // scheduling FINISH_APP.
        app.grantPermissions = false;
        app.exec("agreesPrivacy", "[]");
        // The app schedules its own end (finishing and leaving the process) half a second later.
        assertTrue(app.runUntil(() -> app.activity.getMainThreadHandler_2().hasMessages(MainThreadHandler.FINISH_APP), WAIT));
    }

    // ------------------------------------------------------------------ helpers

    private static String msg(PageReplies r) {
        try {
            // A body that is not JSON makes json() throw; msg then gives null, so the await filter
            // just skips that reply.
            return r.json().getString("msg");
        } catch (Exception e) {
            return null;
        }
    }

    private static JSONObject frame(AppHarness app, String channel, int from, String opt) {
        // Matches only channel events coded DATA_STREAM_PLAYER_STATE whose optCode is the one
        // asked for, and returns their notification with the frame index, frame data and frame
        // count.
        PageReplies r = PageReplies.await(app, from, m -> m.callbackId.equals(channel) && "DATA_STREAM_PLAYER_STATE".equals(m.code())
                && opt.equals(m.json().getJSONObject("data").getString("optCode")), WAIT);
        assertNotNull("no " + opt + " frame", r);
        return r.json().getJSONObject("data").getJSONObject("notification");
    }

    private static DiagnosisLog record(String guid, boolean deleted) {
        DiagnosisLog log = new DiagnosisLog();
        // Every record uses package DEMO; only the GUID and the deleted flag vary between them.
        log.rep_guid = guid;
        log.packagename = "DEMO";
        log.setDel(deleted);
        return log;
    }

    /** Stores operating records where a diagnosis stores them. */
    private static void saveRecords(AppHarness app, DiagnosisLog... logs) {
        // Writes the records to the operating record path, where getOperatingRecord and
        // delAllOperatingRecord read them.
        OperationRecordUtils.saveRecordTempData(Arrays.asList(logs), DiagnosticPackageFileManager.getOperatingRecordPath(app.activity));
    }
}
