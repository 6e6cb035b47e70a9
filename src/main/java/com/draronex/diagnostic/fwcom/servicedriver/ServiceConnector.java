/*
 * Adapts Android's ServiceConnection to IServiceConnectorNotify by turning the binder into
 * IServiceInterface and linking a death recipient to it. A disconnect can arrive through
 * onServiceDisconnected, onBindingDied or binder death. The disconnectCalled flag lets only the
 * first of these after each connect reach the notify target.
 */
package com.draronex.diagnostic.fwcom.servicedriver;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.draronex.diagnostic.fwcom.IServiceInterface;

/**
 * 服务连接器：用于处理服务的连接和断开
 *
 */
public class ServiceConnector implements ServiceConnection {

    private static final String TAG = "ServiceConnector";
    private IServiceConnectorNotify connectorNotify;
    /**
     * Starts true, so a disconnect reported before any connection is ignored; onServiceConnected
     * resets it.
     */
    private volatile boolean disconnectCalled;

    public ServiceConnector(IServiceConnectorNotify notify) {
        connectorNotify = notify;
        disconnectCalled = true;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        IServiceInterface msgInterface = IServiceInterface.Stub.asInterface(iBinder);

        try {
            // Reset before linking to death, so a death reported right after linking is not
            // swallowed by the guard.
            disconnectCalled = false;
            ServiceDeathRecipient recipient = new ServiceDeathRecipient(msgInterface, componentName, this);
            // If the binder is already dead, linkToDeath throws; the exception is printed and the
            // notify target never hears of this connection.
            msgInterface.asBinder().linkToDeath(recipient, 0);
            if (connectorNotify != null) {
                connectorNotify.onServiceConnected(msgInterface);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        try {
            // The check and the set run under one lock, so two disconnect paths racing on
            // different threads notify only once.
            synchronized (this) {
                if(disconnectCalled) {
                    return;
                }
                disconnectCalled = true;
            }
            if (connectorNotify != null) {
                connectorNotify.onServiceDisconnected(componentName);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onBindingDied(ComponentName name) {
        onServiceDisconnected(name);
    }

    @Override
    public void onNullBinding(ComponentName name) {
        // Only logged; the notify target is not told.
        Log.i(TAG, "onNullBinding:" + name.getClassName());
    }

    static class ServiceDeathRecipient implements IBinder.DeathRecipient {
        private IServiceInterface svc;
        private ComponentName serviceComponentName;
        private ServiceConnector connector;
        public ServiceDeathRecipient(IServiceInterface serviceInterface, ComponentName componentName, ServiceConnector serviceConnector) {
            svc = serviceInterface;
            serviceComponentName = componentName;
            connector = serviceConnector;
        }

        @Override
        public void binderDied() {
            Log.i(TAG, "a service is death.");
            // Unlinks itself, then takes the same guarded disconnect path as a normal disconnect.
            svc.asBinder().unlinkToDeath(this, 0);
            connector.onServiceDisconnected(serviceComponentName);
        }
    };
}
