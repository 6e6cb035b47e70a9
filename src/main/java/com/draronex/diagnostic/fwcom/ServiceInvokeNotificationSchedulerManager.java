/*
 * Creates, for each client id the base manager asks for, a notification scheduler bound to the
 * client that the container returns for that id, always with JSON serialization. Because the
 * scheduler's constructor starts it, each new resource begins polling at once.
 */
package com.draronex.diagnostic.fwcom;

public class ServiceInvokeNotificationSchedulerManager
        extends ClientResourceManager<ServiceInvokeNotificationScheduler> {

    private ClientContainer container;

    public ServiceInvokeNotificationSchedulerManager(ClientContainer container) {
        this.container = container;
    }

    @Override
    protected ServiceInvokeNotificationScheduler newResource(long clientId) {
        return new ServiceInvokeNotificationScheduler(
                this.container.getClient(clientId),
                ServiceInvokeNotificationScheduler.SerializeType.JSON);
    }

}
