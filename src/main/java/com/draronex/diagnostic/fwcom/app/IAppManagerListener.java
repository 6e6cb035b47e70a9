/*
 * Callback through which AppManager delivers each package state change as an AppState.
 */
package com.draronex.diagnostic.fwcom.app;

public interface IAppManagerListener {
    void onAppStateChanged(AppState appState);
}
