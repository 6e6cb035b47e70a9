/*
 * Describes one application package to fetch and install: its download URL, package name, local
 * file, MD5, whether the update is forced or installs automatically, and its description lines,
 * publish date and version. It is a plain serializable bean with no logic.
 */
package com.draronex.appcore.app;

import java.io.Serializable;
import java.util.Date;

/**
 * An application package to download and install, as the app update check describes it.
 */
public class DownloadAndInstallParameter implements Serializable {
    private String url;
    private String packageName;
    private String localFile;
    private String md5;
    private boolean forced;
    /**
     * AppDownloadAndInstallState has no field for this flag, so a state report cannot carry it.
     */
    private boolean installAutomatically;
    /**
     * The getter and setter pass the array itself, not a copy, so later changes by the caller show
     * here.
     */
    private String[] description;
    private Date publishedTime;
    private int version;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getLocalFile() {
        return localFile;
    }

    public void setLocalFile(String localFile) {
        this.localFile = localFile;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public boolean isForced() {
        return forced;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    public boolean isInstallAutomatically() {
        return installAutomatically;
    }

    public void setInstallAutomatically(boolean installAutomatically) {
        this.installAutomatically = installAutomatically;
    }

    public String[] getDescription() {
        return description;
    }

    public void setDescription(String[] description) {
        this.description = description;
    }

    public Date getPublishedTime() {
        return publishedTime;
    }

    public void setPublishedTime(Date publishedTime) {
        this.publishedTime = publishedTime;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
