/*
 * Turns each received Wi-Fi broadcast into a WifiMessage and hands it to the IWifiCallback given
 * at construction. The action sets the WifiState: signal change, connect or disconnect, or Wi-Fi
 * switched on or off. wifiInfo is filled only for a CONNECTED network-state change.
 */
package com.draronex.xsettings.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.draronex.xsettings.model.WifiMessage;
import com.draronex.xsettings.model.WifiState;

public class WifiReceiver extends BroadcastReceiver {
	private static final String TAG = "wifiReceiver";

	IWifiCallback callback = null;

	/**
	 * callback must not be null, because onReceive calls it for every intent.
	 */
	public WifiReceiver(IWifiCallback callback){
		this.callback = callback;
	}


	@Override
	public void onReceive(Context context, Intent intent) {

		WifiMessage message = new WifiMessage();
		// This default stays for RSSI changes, for intermediate network states such as CONNECTING,
		// and for the ENABLING and DISABLING transitions.
		WifiState wifiState = WifiState.WIFI_RSSI;



		if (intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION)) {
			Log.i(TAG, "wifi信号强度变化");
			wifiState = WifiState.WIFI_RSSI;
		}

		WifiInfo wifiInfo = null;

		//网络NetworkInfo状态变化的intent
		if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
			NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			if (info.getState().equals(NetworkInfo.State.DISCONNECTED)) {
				Log.i(TAG, "wifi断开");
				wifiState = WifiState.DISCONNECTED;

			} else if (info.getState().equals(NetworkInfo.State.CONNECTED)) {
				wifiState = WifiState.CONNECTED;
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				wifiInfo = wifiManager.getConnectionInfo();
				Log.i(TAG, "连接到网络 " + "" + wifiInfo.getSSID());

			}
		}


		//监听wifi的打开与关闭，与wifi的连接无关
		if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
			// The fallback 1 equals WIFI_STATE_DISABLED, so an intent without the extra is
			// reported as Wi-Fi switched off.
			int wifiSwitchState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 1);
			switch (wifiSwitchState) {
				case WifiManager.WIFI_STATE_DISABLING: {
					break;
				}
				case WifiManager.WIFI_STATE_DISABLED: {
					Log.i(TAG, "系统关闭wifi");
					wifiState = WifiState.WIFI_STATE_DISABLED;
					break;
				}
				case WifiManager.WIFI_STATE_ENABLING: {
					break;
				}
				case WifiManager.WIFI_STATE_ENABLED: {
					Log.i(TAG, "系统开启wifi");
					wifiState = WifiState.WIFI_STATE_ENABLED;
					break;
				}
			}


		}


		message.wifiState = wifiState;
		message.wifiInfo = wifiInfo;
		callback.wifiCallback(message);

	}



}
