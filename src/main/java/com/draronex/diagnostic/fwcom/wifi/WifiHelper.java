/*
 * Wraps Android's WifiManager to join Wi-Fi networks and to build WifiConfiguration objects for
 * several cipher types. It also finds a local IPv4 address, looking first at the wired eth0
 * interface and then at Wi-Fi. getVciIp builds on checkIP: it replaces the last octet of the local
 * address with 254 and pings that host. Saved-network lookups share the cached
 * wifiConfigurationList, which the network-id check refreshes every time but the SSID lookup loads
 * only once. Broadcasts reach the scan and connection-state callbacks only between
 * registerReceiver and either unregisterReceiver or finish.
 */
package com.draronex.diagnostic.fwcom.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.MiscUtils;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

/*
* WIFI 连接与 ip 地址获取
* */
public class WifiHelper {

    /**
     * getType returns these values and createWifiConfiguration accepts them; WPAWPA2 has no case
     * there and yields null.
     */
    public enum WifiCipherType {
        NONE, IEEE8021XEAP, WEP, WPA, WPA2, WPAWPA2
    }

    // 定义一个WifiLock
    private WifiManager.WifiLock wifiLock;
    // 保存的WIFI配置列表
    private List<WifiConfiguration> wifiConfigurationList;
    private Context context;
    private WifiManager wifiManager;

    public WifiHelper(Context context) {

        this.context = context;
        // 取得WifiManager对象
        this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        isRegisterReceiver = false;
    }

    /**
     * Each registerReceiver call creates a new receiver, and only the most recent one is kept for
     * unregistering.
     */
    private WifiBroadcastReceiver receiver = null;
    /**
     * The receiver passes scan results here when this field is non-null; unregisterReceiver sets
     * it back to null.
     */
    private WifiScanCallback callback = null;
    /**
     * Set by the four-argument addNetWorkAndConnect; the receiver reports each network state
     * change to it.
     */
    private IWifiConnectState ConnectState = null;
    public boolean isshowError = false;


    /**
     * The filter does not include the scan-results action, so scan results reach the callback only
     * through the receiver's catch-all branch for the other listed actions.
     */
    public void registerReceiver() {
        receiver = new WifiBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("android.net.wifi.supplicant.CONNECTION_CHANGE");
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        isRegisterReceiver = true;
        this.context.registerReceiver(receiver, filter);
    }

    /**
     * Guards unregisterReceiver against removing a receiver that is already unregistered, which
     * Context rejects with an IllegalArgumentException.
     */
    boolean isRegisterReceiver = false;

    public void unregisterReceiver() {
        callback = null;
        if (receiver != null) {
            if (isRegisterReceiver) {
                this.context.unregisterReceiver(receiver);
                isRegisterReceiver = false;
            }
        }
    }

    /*
    * 连接wifi
    * */
    public boolean WifiConnect(String ssid, String pwd) {
        // Saved SSIDs are stored with quotes, so the quotes are stripped before comparing with the
        // raw ssid; a saved "Shop" matches ssid Shop. A network that is not saved is always added
        // as WPA2 with pwd, whatever security it really uses.
        WifiConfiguration wifiConfig = null;
        List<WifiConfiguration> wifiConfigList = this.wifiManager.getConfiguredNetworks();
        if (wifiConfigList != null)
        for (WifiConfiguration wifiConfiguration : wifiConfigList) {
            if (wifiConfiguration.SSID.replace("\"", "").equals(ssid)) {
                wifiConfig = wifiConfiguration;
                break;
            }
        }
        if (wifiConfig != null) {
            // 指定对应的SSID
            return this.wifiManager.enableNetwork(wifiConfig.networkId, true);
        } else {
            WifiConfiguration configuration = createWifiConfiguration(ssid, pwd, WifiCipherType.WPA2);
            int netID = wifiManager.addNetwork(configuration);
            return this.wifiManager.enableNetwork(netID, true);
        }
    }

    /**
     * Capability substrings are checked in order and the first match wins, so
     * "[WPA2-PSK-CCMP][ESS]" gives WPA2 and "[WEP][ESS]" gives WEP. Plain WPA-PSK also maps to
     * WPA2. A null result, null or empty capabilities, or a string with none of these markers maps
     * to NONE.
     */
    public static WifiCipherType getType(ScanResult result) {
        if (result == null)
            return WifiCipherType.NONE;

        String cap = result.capabilities;
        if (cap == null || cap.isEmpty())
            return WifiCipherType.NONE;

        if (cap.contains("WPA-PSK") || cap.contains("WPA2-PSK")) {
            return WifiCipherType.WPA2;
        } else if (cap.contains("WPA2-EAP")) {
            return WifiCipherType.IEEE8021XEAP;
        } else if (cap.contains("WEP")) {
            return WifiCipherType.WEP;
        } else if (cap.contains("ESS")) {
            return WifiCipherType.NONE;
        } else {
            return WifiCipherType.NONE;
        }
    }

    /*
    * 获取WIFI状态
    * int WIFI_STATE_DISABLING = 0;# Wi-Fi 正在关闭
    *   int WIFI_STATE_DISABLED = 1;# Wi-Fi 已关闭
    *   int WIFI_STATE_ENABLING = 2;# Wi-Fi 正在启用
    *   int WIFI_STATE_ENABLED = 3 ;# Wi-Fi 已启用
    *   int WIFI_STATE_UNKNOWN = 4 ;# Wi-Fi 处于某种无效状态
    * WifiManager为空时返回0
    * */
    public int getWifiState() {
        if (this.wifiManager != null) {
            return this.wifiManager.getWifiState();
        }

        return 0;
    }

    /*
    * 获取保存的WIFI列表
    * */
    public List<WifiConfiguration> getSavedWifiConfiguration() {
        // Returns whatever the last lookup cached, which is null until connetionConfiguration or
        // the four-argument addNetWorkAndConnect has loaded it.
        return this.wifiConfigurationList;
    }

    /*
    * 连接指定WIFI
    * @param netWorkId 合法的Wificonfiguration netWorkId
    * @return true | false
    * */
    public boolean connetionConfiguration(int netWorkId) {
        // The id must belong to a currently saved network, and this check also refreshes the
        // shared cache.
        if (configurationNetWorkIdCheck(netWorkId)) {

            if (this.wifiManager != null) {
                return this.wifiManager.enableNetwork(netWorkId, true);
            }
        }

        return false;
    }

    /*
    * 检查WIFI配置网络ID是否合法
    * @param netWorkId
    * @return true | false
    * */
    private boolean configurationNetWorkIdCheck(int netWorkId) {
        // Reloads the shared cache on every call, so getSavedWifiConfiguration returns the list
        // from the latest check.
        this.wifiConfigurationList = this.wifiManager.getConfiguredNetworks();
        for (WifiConfiguration wifiConfiguration : this.wifiConfigurationList) {
            if (wifiConfiguration.networkId == netWorkId) {
                return true;
            }
        }
        return false;
    }

    /*
    * 断开指定Configuration
    * @param netWorkId 合法的Wificonfiguration netWorkId
    * */
    public void disconnectionConfiguration(int netWorkId) {
        // Disables the given network, then drops the current connection, whichever network that is
        // on.
        this.wifiManager.disableNetwork(netWorkId);
        this.wifiManager.disconnect();
    }

    /*
    * 获取当前连接的wifi信息
    * */
    public WifiInfo getWifiConnectionInfo() {

        return this.wifiManager.getConnectionInfo();
    }

    /**
     * Only the interface named eth0 is examined, and its first IPv4 address that is not loopback
     * is returned. A null result means there is no such address, or listing the interfaces threw a
     * SocketException.
     */
    public String getLineIP() {

        try {
            // The null check matters because getNetworkInterfaces can return null when no
            // interfaces are found.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en != null
                    && en.hasMoreElements(); ) {
                NetworkInterface nif = en.nextElement();//得到每一个网络接口绑定的所有ip
                String name = nif.getDisplayName();
                Log.i("tag", "网络名字" + name);
                if (name.equals("eth0")) {
                    for (Enumeration<InetAddress> enumIpAddr = nif
                            .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress mInetAddress = enumIpAddr.nextElement();
                        //遍历所有ip并查找ipv4 非回路地址
                        if (!mInetAddress.isLoopbackAddress()
                                && mInetAddress instanceof Inet4Address) {
                            Log.i("tag", mInetAddress.getHostAddress() + "   ");
                            return mInetAddress.getHostAddress();
                        }
                    }
                }

            }
        } catch (SocketException ex) {
            ex.printStackTrace();

        }

        return null;
    }

    public String getVciIp() {

        // Despite its name, this variable holds the local IP address returned by checkIP.
        String serialNo = checkIP();
        if (TextUtils.isEmpty(serialNo)) {
            return null;
        }
        String ip = serialNo.substring(0, serialNo.lastIndexOf(".")) + ".254";
        // Up to five tries are made. Each is a ping with a 2000 ms timeout followed by an 80 ms
        // sleep, so a complete miss blocks the caller for about 5 × 2080 = 10400 ms.
        for (int i = 0; i < 5; i++) {
            if (WifiHelper.ping(ip)) {
                return ip;
            }
            MiscUtils.sleep(80);
        }
        return null;
    }

    /**
     * InetAddress.isReachable tries ICMP or a TCP connection, depending on privileges; an
     * IOException is printed and the method returns false.
     */
    public static boolean ping(String ipAddress) {
        boolean status = false;
        try {
            status = InetAddress.getByName(ipAddress).isReachable(2000);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return status;
    }

    public String checkIP() {
        // The wired address is used whenever it exists. Wi-Fi is consulted only when eth0 has
        // none, and if the manager or the connection info is missing, the null or empty value is
        // returned unchanged.
        String ip = getLineIP();
        if (TextUtils.isEmpty(ip)) {
            if (wifiManager == null)
                return ip;

            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo == null)
                return ip;

            String ssid = wifiInfo.getSSID();

            // 仅当连接的WIFI名称包含设备序列号时使用WIFI地址
            String serialNo = DeviceCompat.getSerialNo(context);
            // When the SSID does not contain the serial number, ip stays as getLineIP returned it,
            // null or empty.
            if (!TextUtils.isEmpty(ssid) && ssid.contains(serialNo))
                ip = intIP2StringIP(wifiInfo.getIpAddress());

            return ip;
        }

        return ip;
    }

    /**
     * The lowest byte becomes the first octet. Each shift followed by & 0xFF extracts one octet,
     * and the mask also removes the sign bits that the arithmetic shift carries in. For example,
     * 0x0104A8C0 gives 192.168.4.1.
     */
    public static String intIP2StringIP(int ip) {
        return (ip & 0xFF) + "." +
                ((ip >> 8) & 0xFF) + "." +
                ((ip >> 16) & 0xFF) + "." +
                (ip >> 24 & 0xFF);
    }

    /*
    * 添加到WIFI网络
    * @param _wifiConfiguration WIFI网络配置
    * @return int 网络ID；配置或WifiManager为空时返回-255
    * */
    public int addNetWork(WifiConfiguration _wifiConfiguration) {
        if (_wifiConfiguration != null) {

            if (this.wifiManager != null) {

                return this.wifiManager.addNetwork(_wifiConfiguration);
            }
        }

        return -255;
    }

    /*
    * 添加到WIFI网络并连接
    * */
    public boolean addNetWorkAndConnect(WifiConfiguration _wifiConfiguration) {
        int netWorkId = addNetWork(_wifiConfiguration);
        if (netWorkId != -255) {

            // connetionConfiguration reloads the saved networks, so a newly added id is found. An
            // addNetwork failure returns -1, which fails that check and gives false.
            return connetionConfiguration(netWorkId);
        }

        return false;
    }

    /*
    * 删除指定ID WIFI网络
    * */
    public void remoteNetWork(int netWorkId) {
        if (this.wifiManager != null) {

            this.wifiManager.removeNetwork(netWorkId);
        }
    }

    /**
     * Unregisters the receiver directly, without the isRegisterReceiver check or the callback
     * reset that unregisterReceiver performs.
     */
    public void finish() {
    /*关闭Receiver*/
        this.context.unregisterReceiver(receiver);
    }

    /*
    * 创建配置，移除同名已保存配置后添加并连接
    * */
    public boolean addNetWorkAndConnect(String ssid, String pwd, WifiCipherType cipherType, IWifiConnectState ConnectState) {
        if (this.wifiManager == null || cipherType == null)
            return false;

        // Stored in a field so the receiver can report network state changes during this
        // connection attempt.
        this.ConnectState = ConnectState;
        WifiConfiguration webConfiguration = createWifiConfiguration(ssid, pwd, cipherType);
        // Removing the saved entry with the same SSID first means the new credentials replace it
        // instead of sitting beside it.
        WifiConfiguration tempConfig = isWifiConfigurationSaved(webConfiguration);
        if (tempConfig != null) {
            this.wifiManager.removeNetwork(tempConfig.networkId);
        }
        isshowError = true;
        return addNetWorkAndConnect(webConfiguration);
    }

    // 查找与该配置SSID相同的已保存配置
    private WifiConfiguration isWifiConfigurationSaved(WifiConfiguration webConfiguration) {
        // The list is loaded only when the cache is empty, so this lookup may compare against an
        // older list filled by an earlier call.
        if (this.wifiConfigurationList == null) {
            this.wifiConfigurationList = this.wifiManager.getConfiguredNetworks();
        }
        for (WifiConfiguration savedConfiguration : this.wifiConfigurationList) {
            // Both SSIDs are in quoted form here, because createWifiConfiguration adds quotes and
            // saved networks are stored quoted.
            if (savedConfiguration.SSID.equals(webConfiguration.SSID)) {
                return savedConfiguration;
            }
        }
        return null;
    }

    public WifiConfiguration createWifiConfiguration(String ssid, String password, WifiCipherType type) {
        WifiConfiguration webConfiguration = new WifiConfiguration();
        webConfiguration.allowedAuthAlgorithms.clear();// 认证算法
        webConfiguration.allowedGroupCiphers.clear();// 组密码
        webConfiguration.allowedKeyManagement.clear();// 密钥管理
        webConfiguration.allowedPairwiseCiphers.clear();// 配对密码
        webConfiguration.allowedProtocols.clear();// 协议
        // WifiConfiguration expects a plain-text SSID wrapped in double quotes; the WEP key and
        // the pre-shared key below are wrapped the same way as passphrases.
        webConfiguration.SSID = "\"" + ssid + "\"";
        switch (type) {
            case NONE:// no security
                webConfiguration.allowedKeyManagement
                        .set(WifiConfiguration.KeyMgmt.NONE);// 无密码
                break;
            case IEEE8021XEAP:
            // For 802.1X EAP the configuration has only the SSID set, with no key and no key
            // management.
                break;
            case WEP:// WEP security
                webConfiguration.wepKeys[0] = "\"" + password + "\"";
                webConfiguration.wepTxKeyIndex = 0;
                webConfiguration.allowedAuthAlgorithms
                        .set(WifiConfiguration.AuthAlgorithm.OPEN);
                webConfiguration.allowedAuthAlgorithms
                        .set(WifiConfiguration.AuthAlgorithm.SHARED);
                webConfiguration.allowedKeyManagement
                        .set(WifiConfiguration.KeyMgmt.NONE);
                break;
            case WPA:
                webConfiguration.preSharedKey = "\"" + password + "\"";
                // The WPA case is the only one that marks the network as hidden, so the system
                // probes for it by name.
                webConfiguration.hiddenSSID = true;
                webConfiguration.allowedAuthAlgorithms
                        .set(WifiConfiguration.AuthAlgorithm.OPEN);
                webConfiguration.allowedGroupCiphers
                        .set(WifiConfiguration.GroupCipher.TKIP);
                webConfiguration.allowedKeyManagement
                        .set(WifiConfiguration.KeyMgmt.WPA_PSK);
                webConfiguration.allowedPairwiseCiphers
                        .set(WifiConfiguration.PairwiseCipher.TKIP);
                webConfiguration.allowedProtocols
                        .set(WifiConfiguration.Protocol.WPA);
                webConfiguration.status = WifiConfiguration.Status.ENABLED;
                break;
            case WPA2:
                webConfiguration.preSharedKey = "\"" + password + "\"";
                webConfiguration.allowedAuthAlgorithms
                        .set(WifiConfiguration.AuthAlgorithm.OPEN);
                webConfiguration.allowedGroupCiphers
                        .set(WifiConfiguration.GroupCipher.TKIP);
                webConfiguration.allowedGroupCiphers
                        .set(WifiConfiguration.GroupCipher.CCMP);
                webConfiguration.allowedKeyManagement
                        .set(WifiConfiguration.KeyMgmt.WPA_PSK);
                webConfiguration.allowedPairwiseCiphers
                        .set(WifiConfiguration.PairwiseCipher.TKIP);
                webConfiguration.allowedPairwiseCiphers
                        .set(WifiConfiguration.PairwiseCipher.CCMP);
                webConfiguration.allowedProtocols
                        .set(WifiConfiguration.Protocol.RSN);

                webConfiguration.status = WifiConfiguration.Status.ENABLED;
                break;
            // Reached by WPAWPA2, the only enum value without a case; callers then receive null.
            default:
                return null;
        }

        return webConfiguration;
    }

    /*
    *  Broadcast WIFI信息
    * */
    class WifiBroadcastReceiver extends BroadcastReceiver {
        /**
         * Runs on the thread that delivers broadcasts and dispatches on the action name. The
         * scan-results branch runs only if such a broadcast actually arrives.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("--log--", "接收到wifi广播:" + intent.getAction());
            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                List<ScanResult> scanResults = WifiHelper.this.wifiManager.getScanResults();
                if (callback != null) callback.Callback(scanResults);
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                // Every NETWORK_STATE_CHANGED broadcast forwards its NetworkInfo state, connected
                // or not, to ConnectState.
                Parcelable parcel = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (parcel != null) {
                    NetworkInfo.State state = ((NetworkInfo) parcel).getState();
                    Log.e("TAG", "isConnected:" + (state == NetworkInfo.State.CONNECTED));
                    if (ConnectState != null) ConnectState.Callback(state);
                }
            } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 123);
            } else {
                // Catch-all for the other registered actions (Wi-Fi state, connectivity and
                // supplicant connection changes). Each one fetches the current scan list and
                // passes it to the scan callback.
                List<ScanResult> scanResults = WifiHelper.this.wifiManager.getScanResults();
                if (callback != null) callback.Callback(scanResults);
            }
        }
    }

    public interface WifiScanCallback {
        void Callback(List<ScanResult> scanResults);
    }

    public interface IWifiConnectState {
        void Callback(NetworkInfo.State state);
    }
}
