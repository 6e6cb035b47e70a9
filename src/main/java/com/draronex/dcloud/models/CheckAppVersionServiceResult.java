/*
 * Update-check response decoded by fastjson: download URL and MD5, the new version number, forced
 * and upgrade flags, description lines, extra key/value pairs and OTA package details.
 */
package com.draronex.dcloud.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.diagnostic.fwcom.KeyValuePair;

import java.io.Serializable;
import java.util.Date;

/**
 * 检查更新返回模型
 */
public class CheckAppVersionServiceResult extends PadCloudWebServiceResult implements Serializable {
    public String URL;
    public String MD5;
    public Boolean Forced;
    public Integer NewVersion;
    public Date PublishDatetime;
    public String Code;
    public Boolean NeedUpgrade;
    public String[] Description;
    public KeyValuePair[] Externals;
    public String OtaPackageUrl;
    public Long OtaPackageSize;
    public String OtaPackageHash;
    /**
     * The JSON key "Folder" fills PackageName.
     */
    @JSONField(name = "Folder")
    public String PackageName;
}
