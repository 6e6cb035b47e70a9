/*
 * Forwards service notifications to a wrapped IDummyClient, doing nothing when none is wrapped and
 * printing rather than rethrowing any exception the client throws.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dummy;

public class DummyClientProxy implements IDummyClientInterface {

    private IDummyClient instance;

    public DummyClientProxy(IDummyClient instance) {
        this.instance = instance;
    }

    @Override
    public void serviceNotify(Object notify, String notificationName) {
        if (instance == null) {
            return;
        }
        try {
            instance.serviceNotify(notify, notificationName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
