/*
 * Callback through which download and install progress states are delivered.
 */
package com.draronex.appcore.app;

public interface IAppDownloadAndInstallListener {

    void onDownloadAndInstallAppStateChanged(AppDownloadAndInstallState appState);
}
