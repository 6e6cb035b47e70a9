/*
 * Receives ServiceConnector events: the typed service interface on connect, and the component name
 * on disconnect.
 */
package com.draronex.diagnostic.fwcom.servicedriver;

import android.content.ComponentName;

import com.draronex.diagnostic.fwcom.IServiceInterface;

/**
 * 服务连接器响应通知
 */
public interface IServiceConnectorNotify {
    void onServiceConnected(IServiceInterface binder);
    void onServiceDisconnected(ComponentName name);
}
