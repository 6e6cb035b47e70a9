/*
 * Serializable description of one partial package, holding its name, URL, MD5 text and the source
 * and target versions as plain strings; nothing here parses, joins or validates them.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * 局部升级结果: one partial package taking a diagnostic package from originVersion to
 * destVersion, downloaded from url + name.
 */
public class PartialUpdateResult implements Serializable {
    private String name;
    private String url;
    /**
     * Accessors for this field are getmD5 and setmD5, spelled after the field name as it stands;
     * rename them together.
     */
    private String mD5;
    /**
     * Kept as text; no ordering between originVersion and destVersion is checked.
     */
    private String originVersion;
    private String destVersion;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getmD5() {
        return mD5;
    }

    public void setmD5(String mD5) {
        this.mD5 = mD5;
    }

    public String getOriginVersion() {
        return originVersion;
    }

    public void setOriginVersion(String originVersion) {
        this.originVersion = originVersion;
    }

    public String getDestVersion() {
        return destVersion;
    }

    public void setDestVersion(String destVersion) {
        this.destVersion = destVersion;
    }
}
