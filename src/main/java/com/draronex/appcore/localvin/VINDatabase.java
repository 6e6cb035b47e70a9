package com.draronex.appcore.localvin;

/**
 * An installed VIN database: its folder and the version read from the folder's version file.
 */
public class VINDatabase {
    private String path;
    private String version;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * @return a searcher over this database
     */
    public VINSeacher getSeacher() {
        return new VINSeacher(this);
    }
}
