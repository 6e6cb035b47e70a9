/*
 * Holds one activation record (serial numbers, an activation code, a timestamp and an activated
 * flag) that round-trips through JSON via toString and fromJson.
 */
package com.draronex.settings;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

public class AdasProfile implements Serializable {

    private String serialNo;

    private String activateCode;

    private String deviceSerialNo;

    private String datetime;

    /**
     * Starts false, so a record parsed from JSON that lacks this key reads as not activated.
     */
    private boolean activate = false;

    public AdasProfile() {

    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getActivateCode() {
        return activateCode;
    }

    public void setActivateCode(String activateCode) {
        this.activateCode = activateCode;
    }

    public String getDeviceSerialNo() {
        return deviceSerialNo;
    }

    public void setDeviceSerialNo(String deviceSerialNo) {
        this.deviceSerialNo = deviceSerialNo;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public boolean isActivate() {
        return activate;
    }

    public void setActivate(boolean activate) {
        this.activate = activate;
    }

    /**
     * Compares the serial number, activation code, device serial number and flag, but not the
     * datetime, so two records that differ only in time are equal; TextUtils.equals treats two
     * nulls as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (obj instanceof AdasProfile) {
            AdasProfile profile = (AdasProfile) obj;
            return TextUtils.equals(profile.getSerialNo(), getSerialNo())
                    && TextUtils.equals(profile.getActivateCode(), getActivateCode())
                    && TextUtils.equals(profile.getDeviceSerialNo(), getDeviceSerialNo())
                    && profile.isActivate() == isActivate();
        }
        return false;
    }

    /**
     * Produces the JSON form that fromJson parses back, built from the bean's getter and setter
     * pairs.
     */
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }

    /**
     * Returns null for a null or empty string and for any text that fails to parse, so callers
     * check for null rather than catch an exception.
     */
    public static AdasProfile fromJson(String json) {
        try {
            if (TextUtils.isEmpty(json)) {
                return null;
            }
            return JSON.parseObject(json, AdasProfile.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
