/*
 * Implements the register, unregister and invoke side of the dummy service interface. Each
 * client's record is kept in a shared DummyClientContainer keyed by app id, and the real work is
 * left to subclasses through three hooks. register builds a DummyClientInfo, stores it and then
 * calls onRegistered. unregister looks the record up, runs onUnregister, stops its scheduler and
 * clears its queue before removing it. invoke looks the record up and hands it to doInvoke.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dummy;

import android.util.Log;

import java.util.Date;

public abstract class DummyServiceImplBase implements IDummyServiceInterface {

    private static final String TAG = "DummyServiceImplBase";
    private DummyClientContainer clientContainer;
    public DummyClientContainer getClientContainer() {
        return clientContainer;
    }

    protected DummyServiceImplBase(DummyClientContainer container) {
        this.clientContainer = container;
    }

    @Override
    public boolean register(long appId, String notifyAction, IDummyClientInterface app) {

        DummyClientInfo clientInfo = new DummyClientInfo();
        clientInfo.setClient(app);
        clientInfo.setId(appId);
        clientInfo.setNotifyAction(notifyAction);
        clientInfo.setRegisteredTime(new Date());

        // The record is stored before onRegistered runs, so the hook can already find it in the
        // container by id; register returns true whenever no exception escapes.
        clientContainer.register(appId, clientInfo);
        onRegistered(clientInfo);

        Log.i(TAG, "dummy service client " + appId + " register ok.");

        return true;
    }

    @Override
    public void unregister(long appId) {

        DummyClientInfo clientInfo = clientContainer.getClient(appId);

        if (clientInfo == null) {
            return;
        }

        // Exceptions from the subclass hook are swallowed so that the scheduler shutdown, queue
        // clearing and removal below still happen.
        try { onUnregister(clientInfo); } catch (Exception e) { }

        if (clientInfo.getNotificationScheduler() != null) {
            clientInfo.getNotificationScheduler().stop();
        }

        if (clientInfo.getNotificationQueue() != null) {
            clientInfo.getNotificationQueue().clear();
        }

        // Removal comes last, after the record's scheduler and queue have been shut down.
        clientContainer.unregister(appId);

        Log.i(TAG, "dummy service client " + appId + " unregister ok.");
    }

    @Override
    public boolean invoke(long appId, String serviceName, Object param, String uniqueId) {

        try {
            DummyClientInfo clientInfo = clientContainer.getClient(appId);

            // An unknown app id yields false rather than an exception; any exception from doInvoke
            // also ends in false.
            if (clientInfo == null) {
                return false;
            }

            return doInvoke(clientInfo, serviceName, param, uniqueId);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "dummy service client " + appId + " invoke " + serviceName + ".");
        }

        return false;
    }

    protected abstract boolean doInvoke(DummyClientInfo client, String serviceName,
                                        Object customParam, String uniqueId);

    protected abstract void onRegistered(DummyClientInfo client);

    protected abstract void onUnregister(DummyClientInfo client);

}
