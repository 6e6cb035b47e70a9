/*
 * Extends the shared per-client record, typed for IDummyClientInterface, with a notification
 * scheduler that is set and read through the accessor pair.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dummy;

import com.draronex.diagnostic.fwcom.ClientInfoBase;

public class DummyClientInfo extends ClientInfoBase<IDummyClientInterface> {

    /**
     * Null until set.
     */
    private DummyServiceInvokeNotificationScheduler notificationScheduler;

    public DummyServiceInvokeNotificationScheduler getDummyNotificationScheduler() {
        return notificationScheduler;
    }

    public void setDummyNotificationScheduler(DummyServiceInvokeNotificationScheduler notificationScheduler) {
        this.notificationScheduler = notificationScheduler;
    }

}
