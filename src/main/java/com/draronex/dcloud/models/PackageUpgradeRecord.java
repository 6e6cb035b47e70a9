/*
 * One package upgrade record, printed as JSON. The constructor fills serial number, device model
 * and app version from the context returned by ContextHolder.getContext(); the remaining fields
 * are set by the caller.
 */
package com.draronex.dcloud.models;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;

import java.io.Serializable;

public class PackageUpgradeRecord implements Serializable {
    public String SerialNo;
    public String DeviceModel;
    public String PackageCode;
    public String OriginVersion;
    public String DestVersion;
    public String LanguageCode;
    /**
     * Starts at 1 unless the caller changes it.
     */
    public int Status = 1;
    public String Remark;
    public String StartTime;
    public String EndTime;
    public int PartialUpgrade;
    public String AppVersion;
    public String UiVersion;

    /**
     * Reads device and app data at construction, so it depends on ContextHolder already holding a
     * context.
     */
    public PackageUpgradeRecord() {
        SerialNo = DeviceCompat.getSerialNo(ContextHolder.getContext());
        DeviceModel = DeviceCompat.getModel(ContextHolder.getContext());
        AppVersion = AppUtils.getVerName(ContextHolder.getContext());
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
