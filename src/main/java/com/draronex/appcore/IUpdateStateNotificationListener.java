/*
 * Listener for remote diagnostic package update states, delivered either singly or as a list.
 */
package com.draronex.appcore;

import java.util.List;

/**
 * 更新通知监听器
 */

public interface IUpdateStateNotificationListener {
    void onUpdateStateNotification(DiagnosticPackageUpdaterManager.RemotePackageState state);
    void onUpdateStatesNotification(List<DiagnosticPackageUpdaterManager.RemotePackageState> packageStates);
}
