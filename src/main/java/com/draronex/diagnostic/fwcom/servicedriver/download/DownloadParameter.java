/*
 * Holds the request for one download job: source URLs with optional matching MD5 strings, a target
 * directory, version and credential fields, and flags. It travels to the service as JSON through
 * toJson, and toString gives the same JSON. isValid gates both client-side submission and MD5
 * lookup, since a request needs at least one URL. MD5 entries line up with URLs by position, and
 * lookups give up when the two arrays differ in length.
 */
package com.draronex.diagnostic.fwcom.servicedriver.download;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

public class DownloadParameter implements Serializable {
    private String originVersion;
    private String destVersion;
    private boolean partialUpdate;
    private boolean showProgress;
    private String username;
    private String password;
    /**
     * Parallel to md5s: md5s[i] is the checksum for urls[i].
     */
    private String[] urls;
    private String targetDir;
    private String serviceName;
    private String[] md5s;
    private String userState;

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

    public boolean isPartialUpdate() {
        return partialUpdate;
    }

    public void setPartialUpdate(boolean partialUpdate) {
        this.partialUpdate = partialUpdate;
    }

    public boolean isShowProgress() {
        return showProgress;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String[] getUrls() {
        return urls;
    }

    public void setUrls(String[] urls) {
        this.urls = urls;
    }

    public String getTargetDir() {
        return targetDir;
    }

    /**
     * Strips at most one trailing slash, so "/data/dl/" becomes "/data/dl" while "/data/dl//"
     * becomes "/data/dl/"; a null argument throws NullPointerException.
     */
    public void setTargetDir(String targetDir) {
        this.targetDir = targetDir.endsWith("/") ? targetDir.substring(0, targetDir.length() - 1) : targetDir;
    }

    public String getServiceName() {
        return this.serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String toJson() {
        return JSON.toJSONString(this);
    }

    public static DownloadParameter parseFromJson(String json) {
        return JSON.parseObject(json, DownloadParameter.class);
    }

    public boolean isValid() {
        return this.urls != null && this.urls.length > 0;
    }

    public String[] getMd5s() {
        return md5s;
    }

    public void setMd5s(String[] md5s) {
        this.md5s = md5s;
    }

    /**
     * Returns null unless there is at least one URL and md5s is non-empty with exactly as many
     * entries as urls; for example, 3 URLs with 2 MD5s give null for every index. The index itself
     * is not range-checked, so it must lie in 0..urls.length-1.
     */
    public String fetchMD5(int index) {
        if (!isValid()) {
            return null;
        }
        if (md5s == null || md5s.length == 0) {
            return null;
        }
        if (md5s.length != urls.length) {
            return null;
        }
        return md5s[index];
    }

    /**
     * Runs the same length checks as fetchMD5(int), then scans linearly for the first URL equal to
     * the argument; its position picks the MD5, so with duplicate URLs the first one wins, and an
     * unknown URL gives null.
     */
    public String fetchMD5(String url) {
        if (!isValid()) {
            return null;
        }
        if (md5s == null || md5s.length == 0) {
            return null;
        }
        if (md5s.length != urls.length) {
            return null;
        }
        int i, index = -1;
        for (i = 0; i < urls.length; i++) {
            if (urls[i].equals(url)) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            return null;
        }
        return md5s[index];
    }

    public String getUserState() {
        return userState;
    }

    public void setUserState(String userState) {
        this.userState = userState;
    }

    @Override
    public String toString() {
        return toJson();
    }
}
