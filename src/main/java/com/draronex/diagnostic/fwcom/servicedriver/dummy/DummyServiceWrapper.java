/*
 * Wraps one client's connection to an IDummyServiceInterface behind a connected flag. bind
 * registers the client's id and notify action with the service through a DummyClientProxy, marks
 * the wrapper connected and tells the listener. unbind reverses these steps. invoke forwards named
 * calls under the client's id only while connected, so calls made before bind or after unbind
 * return false without reaching the service.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dummy;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

public class DummyServiceWrapper {


    private IDummyClient client;
    public IDummyClient getClient() {
        return client;
    }

    private Context context;
    /**
     * Guards bind and unbind so the service call and the listener callback run only on a change of
     * state.
     */
    private AtomicBoolean isConnected;
    private IDummyServiceWrapperNotify serviceWrapperNotify;
    private DummyClientProxy proxy;
    private IDummyServiceInterface service;

    public DummyServiceWrapper(IDummyClient client, Context cxt, IDummyServiceWrapperNotify notify, IDummyServiceInterface service)
    {
        this.client = client;
        this.context = cxt;
        this.serviceWrapperNotify = notify;

        this.isConnected = new AtomicBoolean(false);
        // The service holds and calls back this proxy, not the client itself.
        this.proxy = new DummyClientProxy(client);
        this.service = service;
    }

    public boolean bind() {

        // Binding twice returns true without registering again or notifying the listener a second
        // time.
        if (isConnected.get() == true) {
            return true;
        }

        boolean bindOK = doBind();

        if (!bindOK) {
            return false;
        }

        isConnected.set(true);

        if (serviceWrapperNotify != null) {
            serviceWrapperNotify.onDummyServiceBound(this);
        }

        return true;
    }

    public void unbind() {

        if (isConnected.get()) {

            doUnbind();

            // The flag is cleared even when doUnbind swallowed a failure from the service.
            isConnected.set(false);

            if (serviceWrapperNotify != null) {
                serviceWrapperNotify.onDummyServiceUnbound(this);
            }
        }
    }

    public boolean invoke(String name, Object param, String uniqueId) {
        return invokeOrig(name, param, uniqueId);
    }

    public boolean invokeOrig(String name, Object param, String uniqueId) {

        if (!isConnected.get()) {
            return false;
        }

        try {

            if (this.service == null) {
                return false;
            }

            // The client's own id selects the record on the service side, matching the id used in
            // doBind.
            return this.service.invoke(this.getClient().getId(), name, param, uniqueId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    private boolean doBind() {

        boolean bindRet = false;

        try {

            // Any exception counts as a failed bind, so bind returns false and stays disconnected.
            bindRet = service.register(client.getId(), client.getNotifyAction(), proxy);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return bindRet;
    }

    private void doUnbind() {

        if (this.service == null) {
            return;
        }

        try {
            service.unregister(this.client.getId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
