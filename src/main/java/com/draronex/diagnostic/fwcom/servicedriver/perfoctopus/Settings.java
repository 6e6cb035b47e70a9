/*
 * Serialisable settings holding a cache base directory, a send interval and a batch size, with
 * plain getters and setters. Nothing here checks or defaults the values, so the ints start at 0
 * and the directory at null.
 */
package com.draronex.diagnostic.fwcom.servicedriver.perfoctopus;

import java.io.Serializable;

public class Settings implements Serializable {

    private String cacheBaseDir;

    public String getCacheBaseDir() {
        return cacheBaseDir;
    }

    public void setCacheBaseDir(String cacheBaseDir) {
        this.cacheBaseDir = cacheBaseDir;
    }

    public int getSendInterval() {
        return sendInterval;
    }

    public void setSendInterval(int sendInterval) {
        this.sendInterval = sendInterval;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    private int sendInterval;

    private int batchSize;

}
