/*
 * Delivers queued notifications to one client as a self-rescheduling message loop. The constructor
 * starts the ScheduleMachine and posts the first message. Each handled message takes an item from
 * the client's notification queue, passes it to the client and posts the next message.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dummy;

import android.os.Message;

import com.draronex.diagnostic.fwcom.IClientResource;
import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;

public class DummyServiceInvokeNotificationScheduler  extends ScheduleMachine implements IClientResource {

    private DummyClientInfo client;

    public DummyServiceInvokeNotificationScheduler(DummyClientInfo client) {

        this.client = client;

        // The machine is started before scheduleNotify posts to its handler.
        start();

        scheduleNotify();
    }

    private void scheduleNotify() {

        try {
            getScheduleHandler().sendEmptyMessage(1987);
        } catch (Exception e) {
        }
    }


    /**
     * The id always comes from the client record, so setting it has no effect.
     */
    @Override
    public void setClientId(long id) {

    }

    @Override
    public long getClientId() {
        return client.getId();
    }

    @Override
    protected void handleMessage(Message msg) {

        // A null result means nothing was taken; the message is reposted either way, so the loop
        // keeps polling until the scheduler is stopped.
        ServiceInvokeNotification nt = client.getNotificationQueue().dequeue(2);

        if (nt != null) {
            try {
                client.getClient().serviceNotify(nt, nt.getClass().getSimpleName());
                // recycle is reached only when serviceNotify does not throw.
                nt.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        scheduleNotify();
    }
}
