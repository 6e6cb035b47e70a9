/*
 * Listener for a dummy service client. It receives each result notification and is told when the
 * client connects to or disconnects from the service.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dummy;

import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;

public interface IDummyServiceClientNotify {

    public void onDummyServiceResult(DummyClientBaseImpl dummyServiceClient, ServiceInvokeNotification notification);
    public void onDummyServiceConnected(DummyClientBaseImpl dummyServiceClient);
    public void onDummyServiceDisconnected(DummyClientBaseImpl dummyServiceClient);
}
