/*
 * Update-list request that, besides the fields it sends, keeps a private map from package code to
 * version so that two requests can be compared. Callers fill the map with setVersion. compare
 * checks the scalar fields of both requests, then checks the first request's PackVersions array
 * against the second request's map. The second argument's map must therefore already be populated.
 */
package com.draronex.dcloud.models;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Version update detection
 */
public class GetUpdateListParameter extends PadCloudUpgradeWebServiceParameter implements Serializable {

    public String ProductSN;

    public String LanguageCode;

    /**
     * <Param name="NumPerCode" Desc="In the request equipment, the quantity per encoding type"></Param>
     */
    public Integer NumPerCode;
    /**
     * <Param name="AppPartialFlag" Desc="Moudels' partial update tag"></Param>
     */
    public int AppPartialFlag;

    /**
     * <Param name="AppPartialCode" Desc="Partial update function code"></Param>
     */
    public Integer AppPartialCode;

    /**
     * <Param name="AllowPreOutOfDate" Desc="Whether to allow the acquisition of outdated packets"></Param>
     */
    public boolean AllowPreOutOfDate;

    /**
     * <Param name="PackVersions" Desc="Package version information"></Param>
     */
    public PackVersion[] PackVersions;

    /**
     * Filled only through setVersion; a repeated PackageCode overwrites the earlier version, so
     * getPackSize counts distinct codes.
     */
    private HashMap<String, String> hashMap = new HashMap<>();

    public void setVersion(String PackageCode, String Version) {
        hashMap.put(PackageCode, Version);
    }

    /**
     * A stored null version counts as absent. After setVersion("A","2.1"), isContain("A","2.1") is
     * true, while ("A","2.0") and ("B","2.1") are false.
     */
    public boolean isContain(String PackageCode, String Version) {
        if (hashMap.get(PackageCode) == null) {
            return false;
        } else {
            return TextUtils.equals(hashMap.get(PackageCode), Version);
        }
    }

    public int getPackSize() {
        return hashMap.size();
    }

    // 对象比较
    public static boolean compare(GetUpdateListParameter srcParameter, GetUpdateListParameter descParameter)
    {
        if (srcParameter == null || descParameter == null)
        {
            return false;
        }

        // NumPerCode, AppPartialCode and PackVersions must be non-null on both sides, or the
        // result is false even when both sides are null. AllowPreOutOfDate is not compared.
        if (!TextUtils.equals(srcParameter.ProductSN, descParameter.ProductSN)
                || !TextUtils.equals(srcParameter.LanguageCode, descParameter.LanguageCode)
                || !TextUtils.equals(srcParameter.Ticket, descParameter.Ticket)
                || !TextUtils.equals(srcParameter.CultureInfo, descParameter.CultureInfo)
                || !TextUtils.equals(srcParameter.Server, descParameter.Server)
                || srcParameter.NumPerCode == null
                || descParameter.NumPerCode == null
                || srcParameter.AppPartialCode == null
                || descParameter.AppPartialCode == null
                || !srcParameter.NumPerCode.equals(descParameter.NumPerCode)
                || !srcParameter.AppPartialCode.equals(descParameter.AppPartialCode)
                || srcParameter.AppPartialFlag != descParameter.AppPartialFlag
                || srcParameter.PackVersions == null
                || descParameter.PackVersions == null
                || srcParameter.PackVersions.length != descParameter.PackVersions.length)
        {
            return false;
        }

        // Each src pack is matched against desc's map, not desc's array. With equal lengths of 2,
        // src [A 1, B 2] matches only if desc had setVersion called for A 1 and for B 2.
        for (int i = 0; i < srcParameter.PackVersions.length; i++)
        {
            if (!descParameter.isContain(srcParameter.PackVersions[i].PackageCode, srcParameter.PackVersions[i].Version))
            {
                return false;
            }
        }
        return true;
    }
}
