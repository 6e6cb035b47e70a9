package com.draronex.settings;

import java.io.Serializable;

/**
 * An installed UI package, as read from the manifest.json at the root of its directory. path is
 * not part of the manifest: the installer sets it to the package directory.
 */
public class UIPackage implements Serializable {
    private String versionName;
    private int versionCode;
    private String path;

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
