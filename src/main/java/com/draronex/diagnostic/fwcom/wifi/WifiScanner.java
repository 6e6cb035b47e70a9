/*
 * Listens for Wi-Fi broadcasts between startScan and stopScan and passes them to the notification.
 * startScan registers one receiver and asks for a scan. A state broadcast asks for a new scan when
 * Wi-Fi is enabled and then reports the state. A scan broadcast reports the results reduced to one
 * entry per network name. The receiver field is the only shared state; it is non-null exactly
 * while registered.
 */
package com.draronex.diagnostic.fwcom.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * While started, reports Wi-Fi on/off changes and every scan result list to its notification. A
 * new scan is requested at start and whenever Wi-Fi comes on.
 */
public class WifiScanner {

    public interface IWifiScannerNotification {
        /**
         * @param newState android.net.wifi.WifiManager.WIFI_STATE_* value
         */
        void onWifiStateChanged(int newState);

        void onWifiScanResult(List<WifiInformation> scanResults);
    }

    private final Context context;
    private final android.net.wifi.WifiManager systemWifiManager;
    /**
     * May be replaced at any time; each broadcast reads it once, and a null notification just
     * drops the report.
     */
    private IWifiScannerNotification notification;
    private BroadcastReceiver receiver;

    WifiScanner(Context context, android.net.wifi.WifiManager systemWifiManager) {
        this.context = context;
        this.systemWifiManager = systemWifiManager;
    }

    public void setNotification(IWifiScannerNotification notification) {
        this.notification = notification;
    }

    public synchronized void startScan() {
        // A repeated startScan registers nothing new but still asks for a fresh scan.
        if (this.receiver == null) {
            this.receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onBroadcast(intent);
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            // Registered without a handler, the receiver runs on the main thread.
            this.context.registerReceiver(this.receiver, filter);
        }
        requestScan();
    }

    public synchronized void stopScan() {
        // stopScan does nothing when the scanner was not started.
        if (this.receiver != null) {
            this.context.unregisterReceiver(this.receiver);
            this.receiver = null;
        }
    }

    private void requestScan() {
        // With Wi-Fi off no scan is asked for; the later enabled broadcast triggers one instead.
        if (this.systemWifiManager != null && this.systemWifiManager.isWifiEnabled()) {
            this.systemWifiManager.startScan();
        }
    }

    private void onBroadcast(Intent intent) {
        IWifiScannerNotification n = this.notification;
        String action = intent.getAction();
        if (android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            // A broadcast without the state extra is reported as WIFI_STATE_UNKNOWN.
            int state = intent.getIntExtra(android.net.wifi.WifiManager.EXTRA_WIFI_STATE,
                    android.net.wifi.WifiManager.WIFI_STATE_UNKNOWN);
            if (state == android.net.wifi.WifiManager.WIFI_STATE_ENABLED) {
                requestScan();
            }
            if (n != null) {
                n.onWifiStateChanged(state);
            }
        } else if (android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
            if (n != null) {
                n.onWifiScanResult(collectResults());
            }
        }
    }

    /**
     * One entry per network name, the strongest access point of it; hidden networks (no name)
     * are left out.
     */
    private List<WifiInformation> collectResults() {
        // A LinkedHashMap keeps names in the order they first appear, and replacing a value does
        // not move its key; A(-70), B(-50), A(-60) gives [A(-60), B(-50)].
        Map<String, WifiInformation> byName = new LinkedHashMap<>();
        List<ScanResult> results = this.systemWifiManager != null ? this.systemWifiManager.getScanResults() : null;
        if (results != null) {
            for (ScanResult result : results) {
                // Null results and results with an empty name are skipped.
                if (result == null || TextUtils.isEmpty(result.SSID)) {
                    continue;
                }
                WifiInformation known = byName.get(result.SSID);
                // On equal levels the first access point seen is kept.
                if (known == null || known.getLevel() < result.level) {
                    byName.put(result.SSID, WifiInformation.from(result));
                }
            }
        }
        // Returns a new list, empty when there is no system manager or no results.
        return new ArrayList<>(byName.values());
    }
}
