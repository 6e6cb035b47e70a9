/*
 * Binder death callback that remembers which client it watches. When that client's binder dies, it
 * detaches itself from the binder and passes the client id to the supplied action.
 */
package com.draronex.diagnostic.fwcom;

import android.os.IBinder;
import android.util.Log;

public class ClientDeathRecipient implements IBinder.DeathRecipient{
    private static final String TAG = "ClientDeathRecipient";
    private IClientInterface client;
    private long clientId;
    private IClientDeathNotificationAction deathAction;
    private Object userState;

    public IClientInterface getClient() {
        return client;
    }

    public long getClientId() {
        return clientId;
    }

    public IClientDeathNotificationAction getDeathAction() {
        return deathAction;
    }

    public Object getUserState() {
        return userState;
    }

    public ClientDeathRecipient(long clientId,IClientInterface client,  IClientDeathNotificationAction action, Object userState){
        this.client=client;
        this.clientId=clientId;
        this.deathAction=action;
        this.userState= userState;
    }
    @Override
    public void binderDied() {

        try {
            Log.i(TAG, "a client is death,will be unregistered");
            // Unlinking first stops further death notices reaching this recipient. An exception
            // here or in the action is logged, not rethrown, so binderDied does not throw.
            client.asBinder().unlinkToDeath(this,0);
            if(this.deathAction!=null){
                this.deathAction.onClientDeath(this.clientId);
            }
        }catch (Exception e){
            e.printStackTrace();
            Log.i(TAG, "a client is death,but unregister it failed,"+e.getMessage());
        }
    }
}
