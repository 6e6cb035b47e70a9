/*
 * Pairs a Wi-Fi ScanResult with a password string in public fields.
 */
package com.draronex.xsettings.model;

import android.net.wifi.ScanResult;

public class WifiModel {
    public ScanResult result;
    public String pwd;
}
