package com.draronex.appcore.ecudata;

import java.io.Serializable;

/**
 * A file to fetch from the cloud object storage: bucket, region and key of the object, the folder
 * it goes to (empty for the default ECU data folder) and whether the download shows its progress.
 */
public class DownloadOSSFileParameter implements Serializable {
    private String bucket;
    private String region;
    private String key;
    private String storageDir;
    private boolean showProgress;

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getStorageDir() {
        return storageDir;
    }

    public void setStorageDir(String storageDir) {
        this.storageDir = storageDir;
    }

    public boolean isShowProgress() {
        return showProgress;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }
}
