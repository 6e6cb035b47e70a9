/*
 * Covers the profile calls and the settings screens through an app harness. The profile get and
 * set calls are answered as text on the call's reply. startXSettings is caught as the activity it
 * starts for a result. Each settings screen is then built with Robolectric from the intent the
 * previous screen started, and its list is read by asking the adapter for each row. A result
 * reaches MainActivity only through finishBack, which hands the finished screen's result back, and
 * the page hears it as events on a channel opened before the screens.
 */
package com.peldatix.jobs;

import static com.peldatix.jobs.PageReplies.event;
import static com.peldatix.jobs.PageReplies.openChannel;
import static com.peldatix.jobs.PageReplies.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.CalendarView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.settings.ApplicationProfileStorage;
import com.draronex.xsettings.R;
import com.draronex.xsettings.model.LanguageModel;
import com.draronex.xsettings.ui.AboutActivity;
import com.draronex.xsettings.ui.BluetoothActivity;
import com.draronex.xsettings.ui.LanguageActivity;
import com.draronex.xsettings.ui.MainSettingActivity;
import com.draronex.xsettings.ui.OtherActivity;
import com.draronex.xsettings.ui.ShowTimeActivity;
import com.draronex.xsettings.ui.StandbyShowActivity;
import com.draronex.xsettings.ui.SystemTimeActivity;
import com.draronex.xsettings.ui.UnitActivity;
import com.draronex.xsettings.ui.WifiActivity;
import com.peldatix.AppHarness;
import com.peldatix.DiagnosticApplication;
import com.peldatix.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Collections;

/**
 * Settings and profile: the profile the page reads and writes, and the settings screens that
 * startXSettings opens, driven as the user drives them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends LaunchedApp {

    /**
     * The profile of the model under test: model H6, version 4.40.12, 3 trials, 12 cultures, and
     * en with Metric as the user's choices.
     */
    @Test
    public void getApplicationProfileAnswersTheProfile() throws Exception {
        AppHarness app = launch();
        JSONObject profile = JSON.parseObject(reply(app, app.exec("getApplicationProfile", "[]"), WAIT).text());
        assertEquals("H6", profile.getString("appModel"));
        assertEquals("4.40.12", profile.getString("appVersionName"));
        assertEquals(3, profile.getJSONObject("modelProfile").getIntValue("tryoutTimes"));
        assertEquals(12, profile.getJSONObject("modelProfile").getJSONObject("cultures").size());
        assertEquals("en", profile.getJSONObject("userProfile").getString("culture"));
        assertEquals("Metric", profile.getJSONObject("userProfile").getString("unit"));
        // Null fields are sent too, so the page sees every field.
        assertTrue(profile.containsKey("lastSyncTime"));
    }

    /**
     * "1" means the profile was taken. The new culture and unit must then be served by
     * getApplicationProfile and written to the profile file, which is read here straight from
     * disk.
     */
    @Test
    public void setApplicationProfileChangesCultureAndUnitAndKeepsThem() throws Exception {
        AppHarness app = launch();
        JSONObject profile = JSON.parseObject(reply(app, app.exec("getApplicationProfile", "[]"), WAIT).text());
        profile.getJSONObject("userProfile").put("culture", "de");
        profile.getJSONObject("userProfile").put("unit", "British");
        assertEquals("1", reply(app, app.exec("setApplicationProfile", args(profile.toJSONString())), WAIT).text());

        JSONObject read = JSON.parseObject(reply(app, app.exec("getApplicationProfile", "[]"), WAIT).text());
        assertEquals("de", read.getJSONObject("userProfile").getString("culture"));
        assertEquals("British", read.getJSONObject("userProfile").getString("unit"));
        JSONObject stored = JSON.parseObject(new String(Files.readAllBytes(
                new File(ApplicationProfileStorage.getProfileFile(app.activity)).toPath()), StandardCharsets.UTF_8));
        assertEquals("de", stored.getJSONObject("userProfile").getString("culture"));
        assertEquals("British", stored.getJSONObject("userProfile").getString("unit"));
    }

    /**
     * The network card count starts at 1 and is set to 3. A second launch must serve 3, so the
     * value went to the file and did not stay only in memory.
     */
    @Test
    public void setApplicationProfileKeepsTheNetworkCardCountForTheNextStart() throws Exception {
        AppHarness app = launch();
        JSONObject profile = JSON.parseObject(reply(app, app.exec("getApplicationProfile", "[]"), WAIT).text());
        assertEquals(1, profile.getJSONObject("userProfile").getIntValue("networkCardNumbers"));
        profile.getJSONObject("userProfile").put("networkCardNumbers", 3);
        assertEquals("1", reply(app, app.exec("setApplicationProfile", args(profile.toJSONString())), WAIT).text());

        // The next start loads the profile from its file.
        app = launch();
        JSONObject read = JSON.parseObject(reply(app, app.exec("getApplicationProfile", "[]"), WAIT).text());
        assertEquals(3, read.getJSONObject("userProfile").getIntValue("networkCardNumbers"));
    }

    /**
     * The settings are started for a result with request code 9568, which MainActivity later gets
     * back. They receive the culture, the unit, the UI version and a list of 3 units as extras.
     * Their main list has 8 rows, the language row first and the about row at position 7.
     */
    @Test
    public void startXSettingsOpensTheSettingsForAResult() throws Exception {
        AppHarness app = launch();
        String channel = openChannel(app);
        // A channel is opened before the settings start so that the finish event has somewhere to
        // go.
        ShadowActivity.IntentForResult started = startXSettings(app);
        assertEquals(9568, started.requestCode);
        assertEquals("en", started.intent.getStringExtra("Culture"));
        assertEquals("Metric", started.intent.getStringExtra("Unit"));
        assertEquals("1.0", started.intent.getStringExtra("UiVerName"));
        assertEquals(3, JSON.parseArray(started.intent.getStringExtra("UnitList")).size());
        Activity main = Robolectric.buildActivity(MainSettingActivity.class, started.intent).setup().get();
        ListView items = main.findViewById(R.id.lv_list_main);
        assertEquals(8, items.getAdapter().getCount());
        assertEquals(main.getString(R.string.lab_text_language), text(items, 0, R.id.lab_text_item_title));
        assertEquals(main.getString(R.string.lab_text_about), text(items, 7, R.id.lab_text_item_title));

        // Back: the settings hand back 9568 and the page hears that they are closed.
        main.onBackPressed();
        finishBack(app, started, main);
        assertNotNull(event(app, channel, 0, "EVENT_X_SETTINGS_FINISH", WAIT));
    }

    /**
     * Language row 0 of the main list opens 12 cultures, starting with zh-CN and zh-TW. The check
     * mark is VISIBLE only on the current culture, en, and INVISIBLE on every other row.
     */
    @Test
    public void languageScreenListsTheCulturesAndMarksTheCurrentOne() throws Exception {
        AppHarness app = launch();
        Activity language = open(app, 0, LanguageActivity.class);
        ListView list = language.findViewById(R.id.lv_list_lg);
        assertEquals(12, list.getAdapter().getCount());
        assertEquals("zh-CN", ((LanguageModel) list.getAdapter().getItem(0)).key);
        assertEquals("zh-TW", ((LanguageModel) list.getAdapter().getItem(1)).key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            boolean current = "en".equals(((LanguageModel) list.getAdapter().getItem(i)).key);
            assertEquals(current ? View.VISIBLE : View.INVISIBLE, row(list, i).findViewById(R.id.img_lang_is_check).getVisibility());
        }
    }

    /**
     * Unit row 1 opens 3 units. Metric, the current unit, is at row 0 with its mark shown, and row
     * 2 is unmarked.
     */
    @Test
    public void unitScreenListsTheUnitsAndMarksTheCurrentOne() throws Exception {
        AppHarness app = launch();
        Activity unit = open(app, 1, UnitActivity.class);
        ListView list = unit.findViewById(R.id.lv_listUnit);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(unit.getString(R.string.lab_unit_metric), text(list, 0, R.id.lab_unit));
        assertEquals(unit.getString(R.string.lab_unit_british), text(list, 1, R.id.lab_unit));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.img_check).getVisibility());
        assertEquals(View.INVISIBLE, row(list, 2).findViewById(R.id.img_check).getVisibility());
    }

    /**
     * With Bluetooth on and one bonded device, group 0 of the expandable list holds exactly that
     * device.
     */
    @Test
    public void bluetoothScreenListsThePairedDevices() throws Exception {
        AppHarness app = launch();
        BluetoothAdapter adapter = ((BluetoothManager) app.activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice("00:11:22:33:44:55")));
        Activity bluetooth = open(app, 2, BluetoothActivity.class);
        ExpandableListView list = bluetooth.findViewById(R.id.lv_blulist);
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
        assertEquals("00:11:22:33:44:55", ((android.bluetooth.BluetoothDevice) list.getExpandableListAdapter().getChild(0, 0)).getAddress());
    }

    /**
     * Row 3 opens the Wi-Fi screen. Two networks in reach give 3 adapter rows, in the order the
     * scan returned them.
     */
    @Test
    public void wifiScreenListsTheNetworksInReach() throws Exception {
        AppHarness app = launch();
        ScanResult workshop = ShadowScanResult.newInstance("Workshop", "02:00:00:00:00:01", "[WPA2-PSK]", -50, 2412);
        ScanResult office = ShadowScanResult.newInstance("Office", "02:00:00:00:00:02", "[WPA2-PSK]", -70, 2437);
        Activity screen = openWifiScreen(app, workshop, office);
        // Lets the screen read the scan results before the list is counted.
        app.idle(200);
        ListView list = screen.findViewById(R.id.bt_list);
        // The networks, then the footer that adds one by hand.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Workshop", ((ScanResult) list.getAdapter().getItem(0)).SSID);
        assertEquals("Office", ((ScanResult) list.getAdapter().getItem(1)).SSID);
    }

    /**
     * A connected state whose NetworkInfo has null extra info must still give the success toast.
     * The rows must still draw afterwards, the MAC label GONE.
     */
    @Test
    public void wifiScreenDrawsItsRowsAfterANetworkStateWithoutExtraInfo() throws Exception {
        AppHarness app = launch();
        Activity screen = openWifiScreen(app,
                ShadowScanResult.newInstance("Workshop", "02:00:00:00:00:01", "[WPA2-PSK]", -50, 2412));
        ListView list = screen.findViewById(R.id.bt_list);
        // Polls because the rows arrive after the screen has read the scan; 2 is the one network
        // plus the footer.
        assertTrue(app.runUntil(() -> list.getAdapter().getCount() == 2, WAIT));

        // The plain case: the connected network's info carries no extra info.
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        assertNull(connected.getExtraInfo());
        screen.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        String succeed = screen.getString(R.string.wifi_pss_succeed);
        assertTrue(app.runUntil(() -> ShadowToast.showedToast(succeed), WAIT));

        assertEquals("Workshop", text(list, 0, R.id.lab_wifi_name));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.lab_wifi_mac).getVisibility());
    }

    /**
     * A network whose capabilities include [WEP] is joined with the typed password. The password
     * becomes WEP key 0 and the SSID is stored, each wrapped in quotes. Key management is NONE.
     */
    @Test
    public void wifiScreenJoinsAWepNetworkWithItsPassword() throws Exception {
        AppHarness app = launch();
        Activity screen = openWifiScreen(app,
                ShadowScanResult.newInstance("Garage", "02:00:00:00:00:03", "[WEP][ESS]", -50, 2412));
        ListView list = screen.findViewById(R.id.bt_list);
        assertTrue(app.runUntil(() -> list.getAdapter().getCount() == 2, WAIT));
        list.performItemClick(row(list, 0), 0, list.getAdapter().getItemId(0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.et_pwd)).setText("abcde");
        dialog.findViewById(R.id.btn_ok).performClick();

        WifiManager wifi = (WifiManager) screen.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration garage = wifi.getConfiguredNetworks().get(0);
        assertEquals("\"Garage\"", garage.SSID);
        assertEquals("\"abcde\"", garage.wepKeys[0]);
        assertTrue(garage.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
    }

    /**
     * Row 4 opens the standby screen. A 60000 ms screen-off timeout is shown as "1" plus the
     * minutes label, and brightness 128 sets the seek bar to 128. Its time row opens a list whose
     * first entry is "10" plus the seconds label; for this timeout, row 2 must be the one marked.
     */
    @Test
    public void standbyScreenShowsTheSleepTimeAndOpensTheShowTimeList() throws Exception {
        AppHarness app = launch();
        Settings.System.putInt(app.activity.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        Settings.System.putInt(app.activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        Activity standby = open(app, 4, StandbyShowActivity.class);
        assertEquals("1" + standby.getString(R.string.lab_min_text), ((TextView) standby.findViewById(R.id.lab_standy_time)).getText().toString());
        assertEquals(128, ((android.widget.SeekBar) standby.findViewById(R.id.seekBar)).getProgress());

        standby.findViewById(R.id.layout_time).performClick();
        Intent next = shadowOf(standby).getNextStartedActivity();
        assertEquals(ShowTimeActivity.class.getName(), next.getComponent().getClassName());
        Activity showTime = Robolectric.buildActivity(ShowTimeActivity.class, next).setup().get();
        ListView times = showTime.findViewById(R.id.lv_time);
        assertTrue(times.getAdapter().getCount() >= 5);
        assertEquals("10" + showTime.getString(R.string.lab_second_text), text(times, 0, R.id.lab_lang));
        assertEquals(View.VISIBLE, row(times, 2).findViewById(R.id.img_lang_is_check).getVisibility());
    }

    /**
     * Row 6 opens a list of exactly two actions, clear first and reset second.
     */
    @Test
    public void otherScreenOffersClearCacheAndReset() throws Exception {
        AppHarness app = launch();
        Activity other = open(app, 6, OtherActivity.class);
        ListView list = other.findViewById(R.id.lv_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(other.getString(R.string.text_clear), text(list, 0, R.id.lab_text));
        assertEquals(other.getString(R.string.text_reset), text(list, 1, R.id.lab_text));
    }

    /**
     * The app version row is found by its label, not its position, and holds the version name and
     * the UI version joined by "_": "4.40.12" and "1.0" give "4.40.12_1.0". Row 0 is the device
     * name.
     */
    @Test
    public void aboutScreenShowsTheAppAndUiVersions() throws Exception {
        AppHarness app = launch();
        Activity about = open(app, 7, AboutActivity.class);
        ListView list = about.findViewById(R.id.lv_list);
        String appVersion = null;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (about.getString(R.string.app_version).equals(text(list, i, R.id.lab_name))) {
                appVersion = text(list, i, R.id.lab_att);
            }
        }
        assertEquals("4.40.12_1.0", appVersion);
        assertEquals(about.getString(R.string.devicename), text(list, 0, R.id.lab_name));
    }

    /**
     * On an A30 model, picking de sends EVENT_X_SETTINGS_CHANGE with the whole profile at once.
     * Closing the settings then sends the finish event, and the profile both served and stored
     * holds de.
     */
    @Test
    public void choosingALanguageComesBackToThePage() throws Exception {
        AppHarness app = launchA30();
        String channel = openChannel(app);
        ShadowActivity.IntentForResult started = startXSettings(app);
        Activity main = Robolectric.buildActivity(MainSettingActivity.class, started.intent).setup().get();
        Activity language = openFrom(main, 0, LanguageActivity.class);
        ListView list = language.findViewById(R.id.lv_list_lg);
        // position looks the row up by its key, so the test does not depend on where de falls in
        // the list.
        list.performItemClick(null, position(list, "de"), 0);

        JSONObject change = event(app, channel, 0, "EVENT_X_SETTINGS_CHANGE", WAIT);
        assertEquals("de", JSON.parseObject(change.getString("data")).getJSONObject("userProfile").getString("culture"));
        main.onBackPressed();
        finishBack(app, started, main);
        assertNotNull(event(app, channel, 0, "EVENT_X_SETTINGS_FINISH", WAIT));
        JSONObject read = JSON.parseObject(reply(app, app.exec("getApplicationProfile", "[]"), WAIT).text());
        assertEquals("de", read.getJSONObject("userProfile").getString("culture"));
        // Polled rather than read once, so the check holds even if the file is written after the
        // reply.
        assertTrue(app.runUntil(() -> storedUserProfile(app).contains("\"culture\":\"de\""), WAIT));
    }

    /**
     * Picking row 2 of the unit list on an A30 model sends a change with the unit American. It
     * moves the check mark to row 2 on a freshly built row and is served by getApplicationProfile
     * before the settings close.
     */
    @Test
    public void choosingAUnitComesBackToThePage() throws Exception {
        AppHarness app = launchA30();
        String channel = openChannel(app);
        ShadowActivity.IntentForResult started = startXSettings(app);
        Activity main = Robolectric.buildActivity(MainSettingActivity.class, started.intent).setup().get();
        ListView list = openFrom(main, 1, UnitActivity.class).findViewById(R.id.lv_listUnit);
        list.performItemClick(null, 2, 0);

        JSONObject change = event(app, channel, 0, "EVENT_X_SETTINGS_CHANGE", WAIT);
        assertEquals("American", JSON.parseObject(change.getString("data")).getJSONObject("userProfile").getString("unit"));
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.img_check).getVisibility());
        JSONObject read = JSON.parseObject(reply(app, app.exec("getApplicationProfile", "[]"), WAIT).text());
        assertEquals("American", read.getJSONObject("userProfile").getString("unit"));
    }

    /**
     * Tapping the date row asks for SET_TIME with request code 100. The picker opens even when the
     * answer is a refusal, and the day chosen on its calendar is shown in row 0 as year-month-day.
     */
    @Test
    public void dateScreenAppliesTheDayPickedAfterThePermissionRequest() throws Exception {
        launch();
        Activity screen = Robolectric.buildActivity(SystemTimeActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.lv_list);
        // The app may not set the clock, so tapping the date asks first; the picker opens on the answer.
        list.performItemClick(null, 0, 0);
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        screen.onRequestPermissionsResult(100, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Manifest.permission.SET_TIME, asked[0]);

        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        Calendar day = Calendar.getInstance();
        day.set(2024, Calendar.MARCH, 15);
        ((CalendarView) picker.findViewById(R.id.calendarview)).setDate(day.getTimeInMillis());
        picker.findViewById(R.id.btn_ok).performClick();
        assertEquals("2024-03-15", text(list, 0, R.id.lab_time));
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void setApplicationProfileRefusesEmptyOrUnchangedProfiles() throws Exception {
        AppHarness app = launch();
        assertEquals("0", reply(app, app.exec("setApplicationProfile", "[\"\"]"), WAIT).text());
        assertEquals("0", reply(app, app.exec("setApplicationProfile", args("{\"appModel\":\"H6\"}")), WAIT).text());
        // The stored profile, as the app writes it, is no change.
        String same = JSON.toJSONString(ApplicationProfileStorage.load(app.activity, false));
        assertEquals("0", reply(app, app.exec("setApplicationProfile", args(same)), WAIT).text());
    }

    /**
     * Without launchA30 there is no receiver for the settings' changes. Picking de only closes the
     * settings: the finish event comes, no change event arrives (checked with no wait), and the
     * culture served stays en.
     */
    @Test
    public void onAModelWithoutTheSettingsReceiverAChoiceOnlyClosesTheSettings() throws Exception {
        AppHarness app = launch();
        String channel = openChannel(app);
        ShadowActivity.IntentForResult started = startXSettings(app);
        Activity main = Robolectric.buildActivity(MainSettingActivity.class, started.intent).setup().get();
        ListView list = openFrom(main, 0, LanguageActivity.class).findViewById(R.id.lv_list_lg);
        list.performItemClick(null, position(list, "de"), 0);
        main.onBackPressed();
        finishBack(app, started, main);
        assertNotNull(event(app, channel, 0, "EVENT_X_SETTINGS_FINISH", WAIT));
        assertNull(event(app, channel, 0, "EVENT_X_SETTINGS_CHANGE", 0));
        JSONObject read = JSON.parseObject(reply(app, app.exec("getApplicationProfile", "[]"), WAIT).text());
        assertEquals("en", read.getJSONObject("userProfile").getString("culture"));
    }

    // ------------------------------------------------------------------ helpers

    /** The A30 models listen for the settings' changes (MainActivity registers as on create). */
    private AppHarness launchA30() throws Exception {
        // launch has already created MainActivity, so after the A30 flag is set its private
        // registration method is called again by reflection.
        AppHarness app = launch();
        ((DiagnosticApplication) app.activity.getApplication()).getEnvironment().getSettings().getModelProfile().setA30SeriesApp(true);
        ReflectionHelpers.callInstanceMethod(MainActivity.class, app.activity, "registerXSettingsBroadcastReceiver");
        return app;
    }

    private static String args(String text) {
        // Wraps one string as a one-element JSON array, escaping its quotes, as the calls expect.
        return JSON.toJSONString(new String[]{text});
    }

    private static ShadowActivity.IntentForResult startXSettings(AppHarness app) {
        // startXSettings is answered on a later turn, so the started activity is looked for in a
        // loop.
        app.exec("startXSettings", "[]");
        ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        // Each poll takes the next started-for-result activity and keeps only one aimed at
        // MainSettingActivity; the first such match ends the wait.
        assertTrue(app.runUntil(() -> {
            ShadowActivity.IntentForResult r = shadowOf(app.activity).getNextStartedActivityForResult();
            if (r != null && r.intent.getComponent() != null
                    && r.intent.getComponent().getClassName().equals(MainSettingActivity.class.getName())) {
                found[0] = r;
            }
            return found[0] != null;
        }, WAIT));
        return found[0];
    }

    /** Hands the settings' result back to MainActivity as Android does when they finish. */
    private static void finishBack(AppHarness app, ShadowActivity.IntentForResult started, Activity main) {
        // Only a finished settings screen has a result to hand back, so this checks that back did
        // finish it.
        assertTrue(main.isFinishing());
        shadowOf(app.activity).receiveResult(started.intent, shadowOf(main).getResultCode(), shadowOf(main).getResultIntent());
    }

    private static Activity open(AppHarness app, int item, Class<? extends Activity> screen) {
        // Each call starts the settings afresh through startXSettings and builds a new main list,
        // so no state carries over from an earlier open.
        Activity main = Robolectric.buildActivity(MainSettingActivity.class, startXSettings(app).intent).setup().get();
        return openFrom(main, item, screen);
    }

    /** Wi-Fi on with these networks in reach, then the Wi-Fi screen opened from the settings list. */
    private static Activity openWifiScreen(AppHarness app, ScanResult... inReach) {
        WifiManager wifi = (WifiManager) app.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi must be on and the scan results set before the screen is built, so that it lists
        // these networks.
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setScanResults(new java.util.ArrayList<>(java.util.Arrays.asList(inReach)));
        return open(app, 3, WifiActivity.class);
    }

    private static Activity openFrom(Activity main, int item, Class<? extends Activity> screen) {
        ((ListView) main.findViewById(R.id.lv_list_main)).performItemClick(null, item, item);
        Intent next = shadowOf(main).getNextStartedActivity();
        // Fails at once if the row opened a screen other than the one the test meant.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private static View row(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        // With no view to reuse, each call inflates a fresh row, so a row read after a click shows
        // the adapter's current state.
        return adapter.getView(position, null, list);
    }

    private static String text(ListView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    /**
     * Index of the language row with this key; throws AssertionError if no row has it, so a
     * missing culture fails the test plainly.
     */
    private static int position(ListView list, String key) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((LanguageModel) list.getAdapter().getItem(i)).key)) {
                return i;
            }
        }
        throw new AssertionError("no language " + key);
    }

    private static String storedUserProfile(AppHarness app) {
        // A missing or unreadable file gives "" instead of throwing, so the runUntil poll keeps
        // waiting for the write.
        try {
            return new String(Files.readAllBytes(new File(ApplicationProfileStorage.getProfileFile(app.activity)).toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
