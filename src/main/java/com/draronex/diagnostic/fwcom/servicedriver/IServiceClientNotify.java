/*
 * Callbacks a ClientBaseImpl raises when a service result arrives and when its connection is
 * established or lost.
 */
package com.draronex.diagnostic.fwcom.servicedriver;

import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;

/**
 * 客户端服务通知回调
 *
 */
public interface IServiceClientNotify {
    void onServiceResult(ClientBaseImpl<?, ?> client, ServiceInvokeNotification notification);
    void onServiceConnected(ClientBaseImpl<?, ?> client);
    void onServiceDisconnected(ClientBaseImpl<?, ?> client);
}
