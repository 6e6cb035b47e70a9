/*
 * Bundles a WifiState value with a WifiInfo object in public fields.
 */
package com.draronex.xsettings.model;

import android.net.wifi.WifiInfo;

public class WifiMessage {
    public WifiState wifiState;
    public WifiInfo wifiInfo;
}
