/*
 * Per-client notification queue: a ClientResourceQueue of ServiceInvokeNotification built with the
 * owning client's app id.
 */
package com.draronex.diagnostic.fwcom;

public class ServiceInvokeNotificationQueue extends ClientResourceQueue<ServiceInvokeNotification> {
    public ServiceInvokeNotificationQueue(long appId) {
        super(appId);
    }

}
