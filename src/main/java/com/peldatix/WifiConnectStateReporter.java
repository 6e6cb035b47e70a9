/*
 * Turns a WiFi connect result into a WIFI_CONNECT_STATE event for the JavaScript side. It then
 * clears the connect-state listener on the plugin's WiFi manager, so it reports a single result.
 */
package com.peldatix;

import com.draronex.diagnostic.fwcom.wifi.WifiManager;

class WifiConnectStateReporter implements WifiManager.IWifiConnectState {
    WifiConnectStateReporter(final DiagnosticApplicationPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void Callback(WifiManager.WifiConnectState connectState) {

        JavascriptEvent event = new JavascriptEvent();
        event.setCode("WIFI_CONNECT_STATE");
        // CONNECTED maps to 0, CONNECTFAIL to 1 and PASSERROR to 2. Any other state leaves the
        // data null.
        if (connectState == WifiManager.WifiConnectState.CONNECTED) {
            event.setData(0);
        } else if (connectState == WifiManager.WifiConnectState.CONNECTFAIL) {
            event.setData(1);
        } else if (connectState == WifiManager.WifiConnectState.PASSERROR) {
            event.setData(2);
        }
        event.setFrom("WifiManager");
        this.plugin.retResult(event.toString(), true);
        // The listener is cleared only after the event has been sent.
        this.plugin.wifiManager.setOnConnectState(null);
    }

    final DiagnosticApplicationPlugin plugin;
}
