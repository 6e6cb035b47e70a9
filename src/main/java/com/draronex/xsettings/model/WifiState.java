package com.draronex.xsettings.model;

/**
 * Mixes connection states, radio on/off states and a signal-strength event, so one value does not
 * describe the whole Wi-Fi status.
 */
public enum WifiState {
    //WIFI断开
    DISCONNECTED,
    //WIFI连接成功
    CONNECTED,
    //WIFI关闭
    WIFI_STATE_DISABLED,
     //wifi打开
    WIFI_STATE_ENABLED,
    //信号强度
    WIFI_RSSI;
}
