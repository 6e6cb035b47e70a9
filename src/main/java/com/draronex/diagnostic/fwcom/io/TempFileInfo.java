/*
 * Keeps the state of one download as a plain bean that fastjson turns into JSON and back through
 * toJson and parseFromJson. The getter and setter pairs are what the library reads and writes, and
 * isValid is annotated so it is never written as a property.
 */
package com.draronex.diagnostic.fwcom.io;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * State of a resumable download, saved as JSON in the "~" sidecar file beside its target (see
 * TempFile).
 */
public class TempFileInfo implements Serializable {
    private String url;
    private String targetPath;
    private String hash;
    private String username;
    private String password;
    private long totalSize;
    /**
     * Both sizes are long, so counts beyond the int range fit.
     */
    private long currentSize;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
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

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getCurrentSize() {
        return currentSize;
    }

    public void setCurrentSize(long currentSize) {
        this.currentSize = currentSize;
    }

    /**
     * A download needs both its url and its target path.
     */
    @JSONField(serialize = false)
    public boolean isValid() {
        return !TextUtils.isEmpty(url) && !TextUtils.isEmpty(targetPath);
    }

    /**
     * fastjson serializes through the public getters, so every field, password included, ends up
     * in the text, while isValid is left out by its annotation.
     */
    public String toJson() {
        return JSON.toJSONString(this);
    }

    /**
     * No validity check is made here; check isValid on the result before using it.
     */
    public static TempFileInfo parseFromJson(String json) {
        return JSON.parseObject(json, TempFileInfo.class);
    }
}
