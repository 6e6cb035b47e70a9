package com.draronex.diagnostic.fwcom.app;

/**
 * One package broadcast as AppManager reports it: the bare package name and the action without its
 * "android.intent.action." prefix (PACKAGE_ADDED, PACKAGE_REMOVED, PACKAGE_REPLACED,
 * PACKAGE_CHANGED or PACKAGE_RESTARTED).
 */
public class AppState {
    private String packageName;
    private String state;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
