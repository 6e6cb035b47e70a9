/*
 * Creates the notification scheduler for a client id on behalf of ClientResourceManager, looking
 * the client record up in the container it was given.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dummy;

import com.draronex.diagnostic.fwcom.ClientResourceManager;

public class DummyServiceInvokeNotificationSchedulerManager
        extends ClientResourceManager<DummyServiceInvokeNotificationScheduler> {

    private DummyClientContainer container;

    public DummyServiceInvokeNotificationSchedulerManager(DummyClientContainer container) {
        this.container = container;
    }

    @Override
    protected DummyServiceInvokeNotificationScheduler newResource(long clientId) {

        // The client should already be registered here, because the new scheduler starts polling
        // that record's queue at once.
        DummyClientInfo client = container.getClient(clientId);

        return new DummyServiceInvokeNotificationScheduler(client);
    }
}
