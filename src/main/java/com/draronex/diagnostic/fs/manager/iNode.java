package com.draronex.diagnostic.fs.manager;

import java.io.Serializable;

/**
 * One entry of a directory listing as it is sent to the page: whether it is a file, its last
 * modification time (milliseconds since the epoch), name, absolute path and size in bytes (0 for
 * directories).
 */
public class iNode implements Serializable {
    private boolean file;
    private long modifiedData;
    private String name;
    private String path;
    private long size;

    public boolean isFile() {
        return file;
    }

    public void setFile(boolean file) {
        this.file = file;
    }

    public long getModifiedData() {
        return modifiedData;
    }

    public void setModifiedData(long modifiedData) {
        this.modifiedData = modifiedData;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
