/*
 * Callback interface that hands a WifiMessage to its single method.
 */
package com.draronex.xsettings.common;

import com.draronex.xsettings.model.WifiMessage;

/**
 * 连接Wi-Fi回调
 */
public interface IWifiCallback {
    public void wifiCallback(WifiMessage msg);
}
