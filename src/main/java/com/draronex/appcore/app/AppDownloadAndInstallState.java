/*
 * Carries one progress or result report of an application download or install, taken from a Netty
 * Recycler pool so that repeated reports reuse objects. newInstance hands out an instance, the
 * caller fills it through the setters and passes it on, and recycle, called once it is no longer
 * read, resets every field to its default and gives the instance back through the handle the pool
 * attached to it. The handle is excluded from fastjson serialization and deserialization.
 */
package com.draronex.appcore.app;

import com.alibaba.fastjson.annotation.JSONField;

import io.netty.util.Recycler;

import java.io.Serializable;
import java.util.Date;

/**
 * State of an application download or install, sent to the listeners. Instances come from a pool
 * through newInstance; recycle clears every field and returns the instance, so it must not be read
 * afterwards.
 */
public class AppDownloadAndInstallState implements Serializable {
    /**
     * The pool calls newObject only when it has no free instance to hand out, and ties each new
     * instance to its own handle.
     */
    private static final Recycler<AppDownloadAndInstallState> RECYCLER = new Recycler<AppDownloadAndInstallState>() {
        @Override
        protected AppDownloadAndInstallState newObject(Handle<AppDownloadAndInstallState> handle) {
            AppDownloadAndInstallState state = new AppDownloadAndInstallState();
            // Without the stored handle, recycle would clear the fields but never return the
            // instance to the pool.
            state.recyclerHandle = handle;
            return state;
        }
    };

    /**
     * Keeps the pool handle out of the JSON sent to listeners, and ignores any handle in incoming
     * JSON.
     */
    @JSONField(serialize = false, deserialize = false)
    private Recycler.Handle<AppDownloadAndInstallState> recyclerHandle;

    /** DOWNLOADING, DOWNLOADED or INSTALLED. */
    private String state;
    private boolean success;
    private int errorCode;
    private String errorText;
    private String packageName;
    private String url;
    /**
     * Progress is currentSize out of totalSize, e.g. 512 of 2048 is 25 percent; both are 0 on a
     * fresh or recycled instance.
     */
    private long currentSize;
    private long totalSize;
    private boolean forced;
    private String localFile;
    private String md5;
    private String[] description;
    private Date publishedTime;
    private int version;

    /**
     * May return a recycled instance; its fields are at their defaults because recycle clears them
     * before handing it back.
     */
    public static AppDownloadAndInstallState newInstance() {
        return RECYCLER.get();
    }

    /**
     * Fields are cleared before the handle recycles the instance, since after that newInstance may
     * give it to another caller.
     */
    public void recycle() {
        state = null;
        success = false;
        errorCode = 0;
        errorText = null;
        packageName = null;
        url = null;
        currentSize = 0;
        totalSize = 0;
        forced = false;
        localFile = null;
        md5 = null;
        description = null;
        publishedTime = null;
        version = 0;
        // An instance made with new has no handle, so recycle only clears it.
        if (recyclerHandle != null) {
            recyclerHandle.recycle(this);
        }
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorText() {
        return errorText;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getCurrentSize() {
        return currentSize;
    }

    public void setCurrentSize(long currentSize) {
        this.currentSize = currentSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public boolean isForced() {
        return forced;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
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
