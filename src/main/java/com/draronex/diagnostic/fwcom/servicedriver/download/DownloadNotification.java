/*
 * Carries one download progress event from the download service as a notification object that can
 * be pooled. Instances come either from newInstance, which draws from a Netty Recycler pool, or
 * from parseFromJson through fastjson, which builds plain instances with no pool handle. The state
 * string is meant to hold one of the DOWNLOAD_STATE_ constants, next to byte counts, a progress
 * value, version strings and flags. recycle forwards to the base class only for pooled instances,
 * and the onRecycle override clears some fields and hands the object back through its handle.
 */
package com.draronex.diagnostic.fwcom.servicedriver.download;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;

import io.netty.util.Recycler;

import java.io.Serializable;

public class DownloadNotification extends ServiceInvokeNotification implements Serializable {
    /**
     * Values for the state field; nothing in this class checks that state actually holds one of
     * them.
     */
    public static final String DOWNLOAD_STATE_END = "END";
    public static final String DOWNLOAD_STATE_PROGRESS = "PROGRESS";
    public static final String DOWNLOAD_STATE_START = "START";
    public static final String DOWNLOAD_STATE_FINISH = "FINISH";
    private int progress;
    private long totalSize;
    private String destVersion;
    private long currentSize;
    private String state;
    private String targetPath;
    private String originVersion;
    private String url;
    private boolean isfinish;
    private boolean install;
    private boolean partialUpdate;
    private String userState;

    /**
     * Returns a free pooled instance if the Recycler has one, otherwise one built by newObject
     * below; a reused instance may still hold field values from its previous use that onRecycle
     * does not clear.
     */
    public static DownloadNotification newInstance() {
        return RECYCLER.get();
    }

    /**
     * Pool behind newInstance; each object it creates keeps its own handle so it can later be
     * handed back to this same pool.
     */
    private static final Recycler<DownloadNotification> RECYCLER = new Recycler<DownloadNotification>() {
        @Override
        protected DownloadNotification newObject(Handle<DownloadNotification> handle) {
            DownloadNotification result = new DownloadNotification();
            result.recyclerHandle = handle;
            return result;
        }
    };
    /**
     * Excluded from fastjson output and input, so the pool handle never appears in JSON and parsed
     * instances always keep a null handle.
     */
    @JSONField(serialize = false, deserialize = false)
    private Recycler.Handle<DownloadNotification> recyclerHandle;

    public boolean isPartialUpdate() {
        return partialUpdate;
    }

    public void setPartialUpdate(boolean partialUpdate) {
        this.partialUpdate = partialUpdate;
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

    public boolean isIsfinish() {
        return isfinish;
    }

    public void setIsfinish(boolean isfinish) {
        this.isfinish = isfinish;
    }

    public boolean isInstall() {
        return install;
    }

    public void setInstall(boolean install) {
        this.install = install;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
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

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getUserState() {
        return userState;
    }

    public void setUserState(String userState) {
        this.userState = userState;
    }

    /**
     * Builds a fresh, unpooled instance through fastjson; its recyclerHandle stays null, so
     * calling recycle on it does nothing.
     */
    public static DownloadNotification parseFromJson(String json) {
        return JSON.parseObject(json, DownloadNotification.class);
    }

    /**
     * Only pooled instances reach the base class recycle; for a parsed or directly constructed
     * object this call is a no-op.
     */
    @Override
    public void recycle() {
        if (recyclerHandle != null) {
            super.recycle();
        }
    }

    /**
     * Clears only totalSize, currentSize and url; progress, state, versions, flags and the other
     * fields keep their old values, so the next user of a pooled instance must set them.
     * Exceptions from the handle's recycle are printed and swallowed, not rethrown.
     */
    @Override
    protected void onRecycle() {
        this.totalSize = 0;
        this.currentSize = 0;
        this.url = null;
        if (recyclerHandle != null) {
            try {
                recyclerHandle.recycle(this);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
