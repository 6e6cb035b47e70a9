/*
 * Drives the app's Bluetooth and Wi-Fi calls the way the page does, through AppHarness.exec, after
 * arranging Robolectric's shadow adapters, and checks both the events the page receives and the
 * system state the app leaves behind. Each test sets up the adapters first, then launches the app
 * and initialises the JavaScript context before any other call. eventData, shared with
 * VciJobsTest, waits for an event by its code and returns its data.
 */
package com.peldatix.jobs;

import static com.peldatix.jobs.VciJobsTest.eventData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.draronex.settings.UserProfile;
import com.peldatix.AppHarness;
import com.peldatix.DiagnosticApplicationPlugin;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Bluetooth and Wi-Fi from the page, over Robolectric's adapters set up as the user's
 * surroundings: bonded and advertising Bluetooth devices, Wi-Fi networks in range.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothWifiJobsTest {

    @After
    public void tearDown() {
        // Stops the app the harness launched, so one test's app does not carry into the next.
        AppHarness.stopApp();
    }

    /**
     * Gets the adapter's device for this MAC and sets the name and bond state on its shadow:
     * BOND_BONDED when bonded, otherwise BOND_NONE.
     */
    private static BluetoothDevice device(String mac, String name, boolean bonded) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        return device;
    }

    /**
     * Builds one access point's scan result. Every result is WPA2-PSK, which the app reports as
     * cipher type WPA2, and results with the same SSID are merged by the app into one network.
     */
    private static android.net.wifi.ScanResult network(String ssid, int level) {
        android.net.wifi.ScanResult result = new android.net.wifi.ScanResult();
        result.SSID = ssid;
        result.BSSID = "02:00:00:00:00:0" + level % 10;
        result.level = level;
        result.capabilities = "[WPA2-PSK-CCMP][ESS]";
        return result;
    }

    /**
     * The Wi-Fi service of the Robolectric application, whose shadow the tests arrange and
     * inspect.
     */
    private static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    @Test
    public void getBoundBluetoothFindsTheNamedDeviceAndSavesIt() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        AppHarness app = AppHarness.launch();
        app.exec("initJavascriptContext", "[]");
        // The name in the argument is what the app must pick out of the scan results delivered
        // below.
        app.exec("getBoundBluetooth", "[{\"name\":\"H6-VCI\"}]");
        // Two devices nearby advertise while the app scans (Robolectric's scanner hands stored
        // results only to scans with a matching filter; the app scans without one).
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // Waits up to 10 s for the app to register a scan callback. Without one, no results can be
        // handed over and the test fails here.
        assertTrue(app.runUntil(() -> !scanner.getScanCallbacks().isEmpty(), 10000));
        // Iterates over a copy, so a change to the scanner's callback list during delivery does
        // not upset the loop.
        for (android.bluetooth.le.ScanCallback callback : new java.util.ArrayList<>(scanner.getScanCallbacks())) {
            // The Headset arrives first and weaker (-60 against -50). Only H6-VCI may end up in
            // the list, so a result that does not match the requested name is dropped.
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                    new ScanResult(device("66:55:44:33:22:11", "Headset", false), null, -60, 0));
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                    new ScanResult(device("00:11:22:33:44:55", "H6-VCI", false), null, -50, 0));
        }
        JSONArray list = (JSONArray) eventData(app, "BLUETOOTH_LIST", 10000);
        assertNotNull(list);
        assertEquals(1, list.size());
        assertEquals("00:11:22:33:44:55", list.getJSONObject(0).getString("mac"));
        // The found device is also stored as the user profile's last Bluetooth device.
        UserProfile.FavouriteBluetoothDevice last = DiagnosticApplicationPlugin.applicationContext
                .getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getLastBluetoothDevice();
        assertEquals("00:11:22:33:44:55", last.getMac());
        // Kept for the next start: the page reads it back.
        String id = app.exec("getApplicationProfile", "[]");
        assertTrue(app.awaitContaining("'" + id + "'", 10000).contains("00:11:22:33:44:55"));
    }

    @Test
    public void getBoundBluetoothAsynListsBondedDevices() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Both devices are bonded and neither advertises, so the list can only come from the
        // adapter's bonded set.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(
                device("00:11:22:33:44:55", "H6-VCI", true), device("66:55:44:33:22:11", "Headset", true))));
        AppHarness app = AppHarness.launch();
        app.exec("initJavascriptContext", "[]");
        app.exec("getBoundBluetoothAsyn", "[]");
        // Both devices are listed, not only H6-VCI, because this call takes no name.
        JSONArray list = (JSONArray) eventData(app, "BLUETOOTH_LIST", 10000);
        assertEquals(2, list.size());
        String text = list.toJSONString();
        // Checks one device by name and the other by MAC, with the list's JSON as the failure
        // message.
        assertTrue(text, text.contains("\"name\":\"H6-VCI\"") && text.contains("\"mac\":\"66:55:44:33:22:11\""));
    }

    @Test
    public void openWifiSystemReportsStateAndNetworksInRange() throws Exception {
        wifi().setWifiEnabled(true);
        // Three access points for two networks: Garage at -70 and -40, Office at -55.
        shadowOf(wifi()).setScanResults(Arrays.asList(network("Garage", -70), network("Garage", -40), network("Office", -55)));
        AppHarness app = AppHarness.launch();
        app.exec("initJavascriptContext", "[]");
        app.exec("openWifiSystem", "[]");
        // 3 is WifiManager.WIFI_STATE_ENABLED, matching the adapter switched on above.
        assertEquals(3, eventData(app, "WIFI_STATE", 10000));
        JSONArray networks = (JSONArray) eventData(app, "WIFI_SCAN_RESULT", 10000);
        // Garage's two access points merge into one entry, so three results give two networks.
        assertEquals(2, networks.size());
        // One entry a network, its strongest access point.
        JSONObject garage = networks.getJSONObject(0);
        assertEquals("Garage", garage.getString("ssid"));
        // The entry keeps -40, not -70: the stronger signal wins.
        assertEquals(-40, garage.getIntValue("level"));
        assertEquals("WPA2", garage.getString("cipherType"));
        assertEquals("Office", networks.getJSONObject(1).getString("ssid"));
    }

    @Test
    public void connectWifiReportsConnected() throws Exception {
        wifi().setWifiEnabled(true);
        AppHarness app = AppHarness.launch();
        app.exec("initJavascriptContext", "[]");
        // The arguments are the SSID, then the password.
        app.exec("connectWifi", "[\"Garage\",\"secret12\"]");
        // The system joins the network the app configured.
        assertTrue(app.runUntil(() -> shadowOf(wifi()).getLastEnabledNetwork() != null, 10000));
        WifiConfiguration config = shadowOf(wifi()).getWifiConfiguration(shadowOf(wifi()).getLastEnabledNetwork().first);
        // The SSID and key are stored inside double quotes, the form WifiConfiguration uses for
        // text values.
        assertEquals("\"Garage\"", config.SSID);
        assertEquals("\"secret12\"", config.preSharedKey);
        // Connection info naming Garage is in place before the state broadcasts arrive.
        shadowOf(wifi()).setConnectionInfo(ShadowWifiInfo.newInstance());
        shadowOf(wifi().getConnectionInfo()).setSSID("Garage");
        // CONNECTING and then CONNECTED, in the order the system sends them. The page gets 0 after
        // the connected state.
        sendNetworkState(NetworkInfo.State.CONNECTING);
        sendNetworkState(NetworkInfo.State.CONNECTED);
        assertEquals(0, eventData(app, "WIFI_CONNECT_STATE", 10000));
    }

    /**
     * Broadcasts a network-state change whose NetworkInfo has type 1
     * (ConnectivityManager.TYPE_WIFI), subtype 0 and available set. The detailed state is looked
     * up by the same name, so valueOf throws IllegalArgumentException for any State name that
     * DetailedState lacks.
     */
    private static void sendNetworkState(NetworkInfo.State state) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
                1, 0, true, state);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
    }

    @Test
    public void connectWifiReportsWrongPasswordAndRefusal() throws Exception {
        wifi().setWifiEnabled(true);
        AppHarness app = AppHarness.launch();
        app.exec("initJavascriptContext", "[]");
        app.exec("connectWifi", "[\"Garage\",\"wrong\"]");
        assertTrue(app.runUntil(() -> shadowOf(wifi()).getLastEnabledNetwork() != null, 10000));
        // A supplicant authentication error after the app joined is reported to the page as 2.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
        assertEquals(2, eventData(app, "WIFI_CONNECT_STATE", 10000));
        // Clears the recorded messages so the next wait cannot return the earlier 2.
        app.messages().clear();
        // No network name: the system is not asked, the page is told at once.
        app.exec("connectWifi", "[\"\",\"\"]");
        assertEquals(1, eventData(app, "WIFI_CONNECT_STATE", 10000));
    }

    @Test
    public void setWifiStateAndCloseWifiSystem() throws Exception {
        wifi().setWifiEnabled(true);
        shadowOf(wifi()).setScanResults(Arrays.asList(network("Garage", -40)));
        AppHarness app = AppHarness.launch();
        app.exec("initJavascriptContext", "[]");
        app.exec("openWifiSystem", "[]");
        // Waiting for a scan result ensures the Wi-Fi system is open before it is switched off and
        // closed.
        assertNotNull(eventData(app, "WIFI_SCAN_RESULT", 10000));
        // "0" switches Wi-Fi off, which the test watches through the shadow's enabled flag.
        app.exec("setWifiState", "[\"0\"]");
        assertTrue(app.runUntil(() -> !wifi().isWifiEnabled(), 10000));
        app.exec("closeWifiSystem", "[]");
        // Half a second of idling lets the close take effect before the messages are cleared.
        app.idle(500);
        app.messages().clear();
        // Closed: later scan results no longer reach the page.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        app.idle(500);
        assertFalse(app.messages().stream().anyMatch(m -> m.contains("WIFI_SCAN_RESULT")));
        // Opened again, the page reads the state it set.
        app.exec("openWifiSystem", "[]");
        // 1 is WifiManager.WIFI_STATE_DISABLED, the state that setWifiState "0" left behind.
        assertEquals(1, eventData(app, "WIFI_STATE", 10000));
        // "1" switches Wi-Fi back on.
        app.exec("setWifiState", "[\"1\"]");
        assertTrue(app.runUntil(() -> wifi().isWifiEnabled(), 10000));
    }
}
