/*
 * Wraps the system WifiManager. The constructor registers an inner receiver for Wi-Fi state,
 * network state and scan-result broadcasts, and finish() unregisters it. startScan stores a
 * callback, and when results arrive the receiver caches them in scanResultList and passes them on.
 * Connecting builds a WifiConfiguration from SSID, password and cipher type, removes any saved
 * network with the same quoted SSID, then adds and enables the new one; network state changes go
 * to the IWifiConnectState last supplied. The cached scanResultList and wifiConfigurationList are
 * shared by several methods and are refreshed only by particular calls.
 */
package com.draronex.xsettings.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WifiHelper {

	private Context context;
	private WifiManager wifiManager;
	private WifiManager.WifiLock wifiLock;
	/**
	 * Last scan results delivered by the receiver; null until the first
	 * SCAN_RESULTS_AVAILABLE_ACTION arrives, and read by getWifiScanResult and
	 * getConnectedWifiLevel.
	 */
	private List<ScanResult> scanResultList;
	/**
	 * Saved networks, re-read by startScan, getWifiScanResult and configurationNetWorkIdCheck;
	 * isWifiConfigurationSaved fetches it only while it is still null.
	 */
	private List<WifiConfiguration> wifiConfigurationList;
	
	private WifiBroadcastReceiver receiver = null;
	private WifiScanCallback callback = null;
	
	/**
	 * Set only by the overloads that take an IWifiConnectState and kept until replaced, so later
	 * connections made without one still report to it.
	 */
	private IWifiConnectState ConnectState = null;

	/**
	 * The two action checks are independent; WIFI_STATE_CHANGED_ACTION is registered but matches
	 * neither branch.
	 */
	class WifiBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				scanResultList = WifiHelper.this.wifiManager.getScanResults();
				if (WifiHelper.this.callback != null)
					WifiHelper.this.callback.Callback(scanResultList);
			}

			// Every NetworkInfo state is passed to the listener, not only CONNECTED; isConnected
			// is only logged.
			if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
				Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if (null != parcelableExtra) {
					NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
					NetworkInfo.State state = networkInfo.getState();
					boolean isConnected = state == NetworkInfo.State.CONNECTED;
					Log.e("TAG","isConnected:" + isConnected);
					if (ConnectState != null){
						ConnectState.Callback(state);
					}
				}
			}

		}

	}

	/**
	 * The receiver is registered at once, so each instance listens for broadcasts until finish()
	 * is called.
	 */
	public WifiHelper(Context context) {
		this.context = context;
		handler = new Handler();
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		receiver = new WifiBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		context.registerReceiver(receiver, filter);
	}

	/**
	 * Call once per instance: a second call would unregister a receiver that is already removed,
	 * which Context rejects with IllegalArgumentException.
	 */
	public void finish() {
		this.context.unregisterReceiver(receiver);
	}

	/**
	 * Substrings are tested in a fixed order and the first match wins, so
	 * "[WPA-PSK-CCMP][WPA2-EAP-CCMP][ESS]" gives WPA2. A null result, empty capabilities, ESS-only
	 * or unrecognised strings give NONE. WPA is never returned.
	 */
	public static WifiCipherType getType(ScanResult scanResult) {
		if (scanResult == null) {
			return WifiCipherType.NONE;
		}
		String capabilities = scanResult.capabilities;
		if (capabilities == null || capabilities.isEmpty()) {
			return WifiCipherType.NONE;
		}
		if (capabilities.contains("WPA-PSK") || capabilities.contains("WPA2-PSK")) {
			return WifiCipherType.WPA2;
		}
		if (capabilities.contains("WPA2-EAP")) {
			return WifiCipherType.IEEE8021XEAP;
		}
		if (capabilities.contains("WEP")) {
			return WifiCipherType.WEP;
		}
		if (capabilities.contains("ESS")) {
			return WifiCipherType.NONE;
		}
		return WifiCipherType.NONE;
	}

	/**
	 * Returns the ID reported by WifiInfo, which is -1 when there is no current network, or -1
	 * when no WifiManager was obtained.
	 */
	public int getNetworkId() {
		if (wifiManager != null) {
			wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			return wifiManager.getConnectionInfo().getNetworkId();
		}
		return -1;
	}

	/**
	 * Returns a WifiManager.WIFI_STATE_* constant; the fallback 0 equals WIFI_STATE_DISABLING, so
	 * isWifiClosed reports true in that case.
	 */
	public int getWifiState() {
		if (wifiManager != null) {
			return wifiManager.getWifiState();
		}
		return 0;
	}

	public boolean isWifiOpened() {
		int wifiState = getWifiState();
		return wifiState == WifiManager.WIFI_STATE_ENABLED || wifiState == WifiManager.WIFI_STATE_ENABLING;
	}

	public boolean isWifiClosed() {
		int wifiState = getWifiState();
		return wifiState == WifiManager.WIFI_STATE_DISABLED || wifiState == WifiManager.WIFI_STATE_DISABLING;
	}

	/**
	 * Asks to enable Wi-Fi only while it is disabled or disabling; the result arrives later as
	 * WIFI_STATE_CHANGED_ACTION.
	 */
	public void openWifi() {
		if (wifiManager != null && isWifiClosed()) {
			wifiManager.setWifiEnabled(true);
		}
	}

	public void closeWifi() {
		if (wifiManager != null && isWifiOpened()) {
			wifiManager.setWifiEnabled(false);
		}
	}

	/**
	 * Returns the cached list as last refreshed elsewhere, or null if nothing has filled it yet.
	 */
	public List<WifiConfiguration> getSavedWifiConfiguration() {
		return wifiConfigurationList;
	}

	/**
	 * Refreshes the saved-network cache, but returns the scan results cached by the receiver
	 * rather than querying again.
	 */
	public List<ScanResult> getWifiScanResult() {
		wifiConfigurationList = wifiManager.getConfiguredNetworks();
		return scanResultList;
	}

	Handler handler = null;

	/**
	 * The callback is stored before scanning, because results arrive later through the receiver.
	 * Each call replaces the previous callback.
	 */
	public synchronized void startScan(WifiScanCallback _Callback) {

		callback = _Callback;

		if (wifiManager != null) {

			wifiManager.startScan();
			wifiConfigurationList = wifiManager.getConfiguredNetworks();

		}
	}

	/**
	 * 连接到已配置的网络
	 * 
	 * @param _wifiConfigurationNetWorkID
	 * @return
	 */
	public boolean connetionConfiguration(int _wifiConfigurationNetWorkID) {
		// enableNetwork with true asks the system to disable the other networks so that this one
		// is tried.
		if (configurationNetWorkIdCheck(_wifiConfigurationNetWorkID)) {

			if (wifiManager != null) {
				return wifiManager.enableNetwork(_wifiConfigurationNetWorkID, true);
			}

		}
		return false;
	}

	/**
	 * 网络ID检查
	 * 
	 * @param _wifiConfigurationNetWorkID
	 * @return
	 */
	private boolean configurationNetWorkIdCheck(int _wifiConfigurationNetWorkID) {
		// Reads the list again on each call, which also refreshes the shared cache.
		wifiConfigurationList = wifiManager.getConfiguredNetworks();
		if (wifiConfigurationList == null)
			return false;
		for (WifiConfiguration wifiConfiguration : wifiConfigurationList) {
			if (wifiConfiguration.networkId == _wifiConfigurationNetWorkID)
				return true;
		}
		return false;
	}

	/**
	 * 断开已经配置的wifi
	 * 
	 * @param _wifiConfigurationNetWorkID
	 */
	public void disconnectionConfiguration(int _wifiConfigurationNetWorkID) {
		// The network is disabled first so the system does not rejoin it automatically, then the
		// current connection is dropped.
		if (wifiManager != null) {
			wifiManager.disableNetwork(_wifiConfigurationNetWorkID);
			wifiManager.disconnect();
		}
	}

	/**
	 * Keeps one result per SSID, the one with the highest level (dBm, so closer to zero is
	 * stronger). LinkedHashMap keeps the order of first appearance: A at -70, B at -50, A at -40
	 * gives [A at -40, B at -50]. Results with an empty SSID collapse into one entry.
	 */
	public List<ScanResult> getWifiList() {
		List<ScanResult> scanList = wifiManager.getScanResults();
		Map<String, ScanResult> map = new LinkedHashMap<String, ScanResult>(scanList.size());
		for (ScanResult scanResult : scanList) {
			if(map.containsKey(scanResult.SSID)) {
				if(scanResult.level > map.get(scanResult.SSID).level) {
					map.put(scanResult.SSID, scanResult);
				}
			} else {
				map.put(scanResult.SSID, scanResult);
			}
		}
		// The list returned by getScanResults is refilled and returned; scanResultList is left
		// unchanged.
		scanList.clear();
		scanList.addAll(map.values());
		return scanList;
	}

	
	public WifiInfo getWifiConnectionInfo(){
		return wifiManager.getConnectionInfo();
	}

	/**
	 * Has no effect until createWifiLock has run; the lock is reference-counted by default, so
	 * each acquire needs a matching release.
	 */
	public void acquireWifiLock() {
		if(wifiLock != null)
			wifiLock.acquire();
	}

	public void releaseWifiLock() {
		if (wifiLock != null && wifiLock.isHeld())
			wifiLock.release();
	}

	/**
	 * Must run before acquireWifiLock; each call replaces the stored lock.
	 */
	public void createWifiLock() {
		if (wifiManager != null)
			wifiLock = wifiManager.createWifiLock("wifiLock");
	}

	/**
	 * The saved entry with the same quoted SSID is removed so the new password and security
	 * settings take effect. The stored IWifiConnectState listener is left as it is.
	 */
	public boolean addNetWorkAndConnect(String _SSID, String _Password, WifiCipherType _WifiCipherType) {
		if (wifiManager != null && _WifiCipherType != null) {
			WifiConfiguration wifiCfg = createWifiConfiguration(_SSID, _Password, _WifiCipherType);
			WifiConfiguration wifiConfiguration = isWifiConfigurationSaved(wifiCfg);
			if (wifiConfiguration != null) {
				wifiManager.removeNetwork(wifiConfiguration.networkId);
			}
			return addNetWorkAndConnect(wifiCfg);
		}
		return false;
	}
	
	
	/**
	 * Returns the new ID from addNetwork, or -255 when either input is missing; addNetwork itself
	 * reports failure as -1.
	 */
	public int addNetWork(WifiConfiguration _wifiConfiguration) {
		if (_wifiConfiguration != null && wifiManager != null) {
			return wifiManager.addNetwork(_wifiConfiguration);
		}
		return -255;
	}
	
	
	/**
	 * A -1 from a failed addNetwork passes the -255 test, but connetionConfiguration then finds no
	 * saved network with ID -1 and returns false.
	 */
	public boolean addNetWorkAndConnect(WifiConfiguration _wifiConfiguration){
		int addNetWork = addNetWork(_wifiConfiguration);
		if( addNetWork != -255) {
			return connetionConfiguration(addNetWork);
		}
		return false;
	}

	/**
	 * Quotes are stripped from both SSIDs because WifiInfo may return the SSID quoted. Returns the
	 * level of the first match in the cached scan results, or 1 when there is no connection info,
	 * no cached scan or no match.
	 */
	public int getConnectedWifiLevel() {
		WifiInfo info =  getWifiConnectionInfo();
		if(info != null) {
			String scanResultSSID = info.getSSID();
			if (scanResultList != null && !scanResultList.isEmpty()) {
				for (ScanResult scanResult : scanResultList) {
					if (scanResult.SSID.replace("\"", "").equals(scanResultSSID.replace("\"", ""))) {
						return scanResult.level;
					}
				}
			}
		}
		return 1;
	}

	public void remoteNetWork(int netId) {
		if(wifiManager != null)
			wifiManager.removeNetwork(netId);
	}

	public void disconnect() {
		if(wifiManager != null)
			wifiManager.disconnect();
	}


	/**
	 * Same flow as the three-argument overload, but the listener is stored first so state
	 * broadcasts during this connection reach it.
	 */
	public boolean addNetWorkAndConnect(String _SSID, String _Password, WifiCipherType _WifiCipherType, IWifiConnectState  ConnectState ) {
		if (wifiManager != null && _WifiCipherType != null) {

			this.ConnectState = ConnectState;

			WifiConfiguration wifiCfg = createWifiConfiguration(_SSID, _Password, _WifiCipherType);
			WifiConfiguration wifiConfiguration = isWifiConfigurationSaved(wifiCfg);
			if (wifiConfiguration != null) {
				wifiManager.removeNetwork(wifiConfiguration.networkId);
			}
			return addNetWorkAndConnect(wifiCfg);
		}
		return false;
	}



	public WifiCipherType getCipherType(ScanResult scanResult){

		// NONE is also the result when capabilities is null or empty.
		WifiCipherType type = WifiCipherType.NONE;

			// A "WPA2" substring is checked first, so WPA2 networks map to WPA2 and other WPA
			// family networks map to WPA. scanResult must not be null.
			if(!TextUtils.isEmpty(scanResult.capabilities)){

				// contains is case-sensitive, hence the upper- and lower-case pair in each test.
				if(scanResult.capabilities.contains("WPA2") || scanResult.capabilities.contains("wpa2")){
					type = WifiCipherType.WPA2;
					Log.i("river","wpa2");
				}else if(scanResult.capabilities.contains("WPA") || scanResult.capabilities.contains("wpa")){
					type = WifiCipherType.WPA;
					Log.i("river","wpa");
				}else if(scanResult.capabilities.contains("WEP") || scanResult.capabilities.contains("wep")){
					type = WifiCipherType.WEP;
					Log.i("river","wep");
				}else{
					type = WifiCipherType.NONE;
					Log.i("river","no");
				}

			}

		return type;


	}



	/**
	 * The type comes from getCipherType, which never returns null. WPA networks therefore get the
	 * WPA configuration, whereas getType maps WPA-PSK to WPA2.
	 */
	public boolean ConnectWifi(ScanResult scanResult, String pwd, IWifiConnectState ConnectState ){
		WifiCipherType _WifiCipherType = getCipherType(scanResult);
		if (wifiManager != null && _WifiCipherType != null) {

			this.ConnectState = ConnectState;

			WifiConfiguration wifiCfg = createWifiConfiguration(scanResult.SSID, pwd, _WifiCipherType);
			WifiConfiguration wifiConfiguration = isWifiConfigurationSaved(wifiCfg);
			if (wifiConfiguration != null) {
				wifiManager.removeNetwork(wifiConfiguration.networkId);
			}
			return addNetWorkAndConnect(wifiCfg);
		}
		return false;

	}
	
 	/**
 	 * getType and getCipherType each return only some of these values, and neither returns
 	 * WPAWPA2.
 	 */
 	public enum WifiCipherType {
		NONE, IEEE8021XEAP, WEP, WPA, WPA2, WPAWPA2;
	}

	/**
	 * Matches the exact SSID string, and both sides carry quotes. A cache that is already set is
	 * not re-read, so a network saved since the last refresh is not found.
	 */
	private WifiConfiguration isWifiConfigurationSaved(WifiConfiguration _WifiConfiguration) {

		if(wifiConfigurationList == null){
			wifiConfigurationList = wifiManager.getConfiguredNetworks();
			
		}
		if (wifiConfigurationList == null)
			return null;
		
		for (WifiConfiguration wifiConfiguration : wifiConfigurationList) {
			if (wifiConfiguration.SSID.equals(_WifiConfiguration.SSID)) {
				return wifiConfiguration;
			}
		}
		return null;
	}

	/**
	 * Receives the raw scan results on the receiver's thread, before any per-SSID de-duplication.
	 */
	public interface WifiScanCallback {
		public void Callback(List<ScanResult> _ScanResultList);
	}

	/**
	 * Receives every state from NETWORK_STATE_CHANGED_ACTION, including CONNECTING and
	 * DISCONNECTED.
	 */
	public interface IWifiConnectState {
		public void Callback(NetworkInfo.State  ConnectState);
	}

	/**
	 * SSID and pre-shared key are wrapped in double quotes as WifiConfiguration expects for plain
	 * text, as is the WEP key. IEEE8021XEAP gets only the SSID, with no key management set;
	 * WPAWPA2 reaches the default and yields null.
	 */
	public WifiConfiguration createWifiConfiguration(String _SSID, String _Password, WifiCipherType _WifiCipherType) {
		WifiConfiguration wifiConfig = new WifiConfiguration();
		// The bit sets are cleared so that only the flags set in the chosen case apply.
		wifiConfig.allowedAuthAlgorithms.clear();
		wifiConfig.allowedGroupCiphers.clear();
		wifiConfig.allowedKeyManagement.clear();
		wifiConfig.allowedPairwiseCiphers.clear();
		wifiConfig.allowedProtocols.clear();
		wifiConfig.SSID = '\"' + _SSID + '\"';
		switch (_WifiCipherType) {
		case NONE:
			wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			break;
		case IEEE8021XEAP:
			break;
		case WEP:
			wifiConfig.wepKeys[0] = '\"' + _Password + '\"';
			wifiConfig.wepTxKeyIndex = 0;
			// Both OPEN and SHARED are allowed so that either WEP authentication mode can be used.
			wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			break;
		case WPA:
			wifiConfig.preSharedKey = '\"' + _Password + '\"';
			// hiddenSSID makes the system probe for this SSID directly, so a network that does not
			// broadcast its name can still be found.
			wifiConfig.hiddenSSID = true;
			wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
			wifiConfig.status = WifiConfiguration.Status.ENABLED;
			break;
		case WPA2:
			wifiConfig.preSharedKey = '\"' + _Password + '\"';
			wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			// RSN is the WPA2 protocol; allowing both TKIP and CCMP accepts access points that use
			// either cipher.
			wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			wifiConfig.status = WifiConfiguration.Status.ENABLED;
			break;
		default:
			return null;
		}

		return wifiConfig;
	}
	
	
}
