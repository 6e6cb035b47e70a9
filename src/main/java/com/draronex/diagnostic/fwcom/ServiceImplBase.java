/*
 * Base for a Binder service that lets client apps register by id, call named services with JSON
 * parameters and unregister. Registration stores a ClientInfo in the shared ClientContainer and
 * attaches the per-client notification queue and scheduler fetched from the two managers. It then
 * runs the onRegistered hook and links a death recipient that is handed this object, whose
 * onClientDeath unregisters the client. Unregistration runs onUnregister, stops and clears the
 * client's scheduler and queue, then removes them and the client from the managers and container.
 */
package com.draronex.diagnostic.fwcom;

import android.os.RemoteException;
import android.util.Log;

import java.util.Date;

public abstract class ServiceImplBase extends IServiceInterface.Stub implements IClientDeathNotificationAction {
    private static final String TAG = "ServiceImplBase";

    private ClientContainer clientContainer;

    private ServiceInvokeNotificationQueueManager notificationQueueManager;
    private ServiceInvokeNotificationSchedulerManager notificationSchedulerManager;

    public ClientContainer getClientContainer() {
        return clientContainer;
    }

    public ServiceInvokeNotificationQueueManager getNotificationQueueManager() {
        return notificationQueueManager;
    }

    public ServiceInvokeNotificationSchedulerManager getNotificationSchedulerManager() {
        return notificationSchedulerManager;
    }

    public ServiceImplBase(ClientContainer clientContainer, ServiceInvokeNotificationQueueManager notificationQueueManager, ServiceInvokeNotificationSchedulerManager notificationSchedulerManager) {
        this.clientContainer = clientContainer;
        this.notificationQueueManager = notificationQueueManager;
        this.notificationSchedulerManager = notificationSchedulerManager;
    }

    @Override
    public boolean register(long appId, String notifyAction, IClientInterface clientBinder) throws RemoteException {
        ClientInfo client = new ClientInfo();
        client.setClient(clientBinder);
        client.setId(appId);
        client.setNotifyAction(notifyAction);
        client.setRegisteredTime(new Date());
        clientContainer.register(client);
        // The queue and scheduler are attached before onRegistered runs, so the hook can use them.
        client.setNotificationQueue(notificationQueueManager.fetch(appId));
        client.setNotificationScheduler(notificationSchedulerManager.fetch(appId));
        onRegistered(client);
        // The recipient is given this object, whose onClientDeath unregisters the client, plus the
        // client's user state.
        ClientDeathRecipient recipient = new ClientDeathRecipient(appId,
                clientBinder, this, client.getUserState());
        clientBinder.asBinder().linkToDeath(recipient, 0);
        Log.i(TAG, "client " + appId + " register ok.");
        return true;
    }

    @Override
    public void unregister(long appId) throws RemoteException {
        ClientInfo client = clientContainer.getClient(appId);
        // Unknown ids, including a second unregister for the same client, return without effect.
        if (client == null) {
            return;
        }
        // Hook failures are swallowed so the scheduler, queue and registry entries are still
        // cleaned up.
        try {
            onUnregister(client);
        }
        catch (Exception ignore) {
        }
        if (client.getNotificationScheduler() != null) {
            client.getNotificationScheduler().stop();
        }
        if (client.getNotificationQueue() != null) {
            client.getNotificationQueue().clear();
        }
        // The managers drop their per-id entries only after the scheduler is stopped and the queue
        // cleared.
        notificationSchedulerManager.remove(appId);
        notificationQueueManager.remove(appId);
        clientContainer.unregister(appId);
        Log.i(TAG, "client " + appId + " unregister ok.");
    }

    @Override
    public boolean invoke(long clientId, String serviceName, String paramsJson, String invokeId) throws RemoteException {
        // Returns false when the client is not registered or doInvoke throws; only doInvoke's own
        // result can make it true.
        boolean doInvoke = false;
        try {
            ClientInfo client = clientContainer.getClient(clientId);
            if (client == null) {
                return  doInvoke;
            }
            doInvoke = doInvoke(client, serviceName, paramsJson, invokeId);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "client " + clientId + " invoke " + serviceName + ".");
        }
        return doInvoke;
    }

    protected abstract void onRegistered(ClientInfo client);

    protected abstract void onUnregister(ClientInfo client);

    protected abstract boolean doInvoke(ClientInfo client, String serviceName, String paramsJson, String invokeId);

    @Override
    public void onClientDeath(long clientId) {
        // Reuses unregister so death cleanup follows the same steps; a RemoteException from it is
        // printed, not rethrown.
        try {
            unregister(clientId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "client " + clientId + " death.");
    }
}
