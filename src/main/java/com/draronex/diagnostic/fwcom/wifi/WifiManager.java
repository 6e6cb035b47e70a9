package com.draronex.diagnostic.fwcom.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Wi-Fi control for the page: on/off, a scanner, and joining a network with one outcome report
 * (connected, failed or wrong password). The system calls go through WifiHelper.
 */
public class WifiManager {

    public enum WifiConnectState {
        CONNECTED, CONNECTFAIL, PASSERROR
    }

    public interface IWifiConnectState {
        void Callback(WifiConnectState state);
    }

    /**
     * A join that has neither succeeded nor failed after this long is reported as failed.
     */
    private static final long CONNECT_TIMEOUT_MS = 30000;

    private final Context context;
    private final WifiHelper wifiHelper;
    private final android.net.wifi.WifiManager systemWifiManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable connectTimeout = () -> finishConnect(WifiConnectState.CONNECTFAIL);

    private WifiScanner scanner;
    private IWifiConnectState onConnectState;
    private BroadcastReceiver connectReceiver;
    private String connectingSsid;
    // Set once the system starts joining; a later disconnect then means the attempt failed.
    private boolean joining;

    public WifiManager(Context context) {
        this.context = context;
        this.wifiHelper = new WifiHelper(context);
        this.systemWifiManager = (android.net.wifi.WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public synchronized WifiScanner getScanner() {
        if (this.scanner == null) {
            this.scanner = new WifiScanner(this.context, this.systemWifiManager);
        }
        return this.scanner;
    }

    public boolean isWifiEnabled() {
        return this.wifiHelper.getWifiState() == android.net.wifi.WifiManager.WIFI_STATE_ENABLED;
    }

    public boolean enableWifi(boolean enable) {
        return this.systemWifiManager != null && this.systemWifiManager.setWifiEnabled(enable);
    }

    /**
     * The listener gets one report per WifiConnect; null stops the reports.
     */
    public void setOnConnectState(IWifiConnectState onConnectState) {
        this.onConnectState = onConnectState;
    }

    /**
     * Starts joining the network (a saved configuration of that name is reused). Returns false
     * and reports CONNECTFAIL when the system refuses at once; otherwise the outcome is reported
     * when the system's network and supplicant broadcasts tell it.
     */
    public boolean WifiConnect(String ssid, String pwd) {
        synchronized (this) {
            stopWatching();
            // Non-null while an outcome is still due.
            this.connectingSsid = ssid != null ? ssid : "";
            this.joining = false;
            if (!TextUtils.isEmpty(ssid)) {
                this.connectReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        onConnectBroadcast(intent);
                    }
                };
                IntentFilter filter = new IntentFilter();
                filter.addAction(android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION);
                filter.addAction(android.net.wifi.WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
                this.context.registerReceiver(this.connectReceiver, filter);
                this.handler.postDelayed(this.connectTimeout, CONNECT_TIMEOUT_MS);
            }
        }
        boolean started = false;
        try {
            started = !TextUtils.isEmpty(ssid) && this.wifiHelper.WifiConnect(ssid, pwd);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (!started) {
            finishConnect(WifiConnectState.CONNECTFAIL);
        }
        return started;
    }

    private void onConnectBroadcast(Intent intent) {
        String action = intent.getAction();
        if (android.net.wifi.WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
            int error = intent.getIntExtra(android.net.wifi.WifiManager.EXTRA_SUPPLICANT_ERROR, 0);
            if (error == android.net.wifi.WifiManager.ERROR_AUTHENTICATING) {
                finishConnect(WifiConnectState.PASSERROR);
            }
            return;
        }
        NetworkInfo info = intent.getParcelableExtra(android.net.wifi.WifiManager.EXTRA_NETWORK_INFO);
        if (info == null) {
            return;
        }
        switch (info.getState()) {
            case CONNECTING:
                this.joining = true;
                break;
            case CONNECTED:
                if (isConnectedTo(this.connectingSsid)) {
                    finishConnect(WifiConnectState.CONNECTED);
                } else if (this.joining) {
                    // The system went back to another network.
                    finishConnect(WifiConnectState.CONNECTFAIL);
                }
                break;
            case DISCONNECTED:
                if (this.joining) {
                    finishConnect(WifiConnectState.CONNECTFAIL);
                }
                break;
            default:
                break;
        }
    }

    private boolean isConnectedTo(String ssid) {
        WifiInfo wifiInfo = this.wifiHelper.getWifiConnectionInfo();
        if (wifiInfo == null || ssid == null) {
            return false;
        }
        String current = wifiInfo.getSSID();
        return current != null && ssid.equals(current.replace("\"", ""));
    }

    private synchronized void stopWatching() {
        this.handler.removeCallbacks(this.connectTimeout);
        if (this.connectReceiver != null) {
            this.context.unregisterReceiver(this.connectReceiver);
            this.connectReceiver = null;
        }
    }

    private void finishConnect(WifiConnectState state) {
        synchronized (this) {
            if (this.connectingSsid == null) {
                return; // already reported
            }
            this.connectingSsid = null;
            stopWatching();
        }
        IWifiConnectState listener = this.onConnectState;
        if (listener != null) {
            listener.Callback(state);
        }
    }
}
