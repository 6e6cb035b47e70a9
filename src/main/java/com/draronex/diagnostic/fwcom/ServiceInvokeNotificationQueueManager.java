/*
 * Creates a new notification queue for a client id whenever the base resource manager asks for
 * one.
 */
package com.draronex.diagnostic.fwcom;

public class ServiceInvokeNotificationQueueManager extends ClientResourceManager<ServiceInvokeNotificationQueue> {

    @Override
    protected ServiceInvokeNotificationQueue newResource(long clientId) {
        return new ServiceInvokeNotificationQueue(clientId);
    }

}
