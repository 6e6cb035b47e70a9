/*
 * Describes one scanned access point for the page. from copies a ScanResult's name, address,
 * signal level, frequency and capability string and adds a cipher class worked out by WifiHelper;
 * fastjson then writes the object through its getters. WifiScanner compares level values to keep
 * the strongest access point per name.
 */
package com.draronex.diagnostic.fwcom.wifi;

import android.net.wifi.ScanResult;

/**
 * One access point of a Wi-Fi scan as the page receives it (fastjson writes the getters).
 */
public class WifiInformation {
    private String ssid;
    private String bssid;
    private int level;
    private int frequency;
    private String capabilities;
    private String cipherType;

    /**
     * The ScanResult must not be null; its fields are copied at this moment, so later scans do not
     * change the object.
     */
    public static WifiInformation from(ScanResult result) {
        WifiInformation info = new WifiInformation();
        info.setSsid(result.SSID);
        info.setBssid(result.BSSID);
        // dBm values are negative, so a higher number such as -50 means a stronger signal than
        // -70.
        info.setLevel(result.level);
        info.setFrequency(result.frequency);
        info.setCapabilities(result.capabilities);
        // The enum constant is stored by name, so the JSON holds a plain string.
        info.setCipherType(WifiHelper.getType(result).name());
        return info;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    /**
     * Signal strength in dBm.
     */
    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Channel frequency in MHz.
     */
    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public String getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(String capabilities) {
        this.capabilities = capabilities;
    }

    /**
     * WifiHelper.WifiCipherType name: NONE, WEP, WPA2 or IEEE8021XEAP.
     */
    public String getCipherType() {
        return cipherType;
    }

    public void setCipherType(String cipherType) {
        this.cipherType = cipherType;
    }
}
