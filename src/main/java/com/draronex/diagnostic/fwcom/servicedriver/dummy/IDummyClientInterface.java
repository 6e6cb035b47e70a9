/*
 * Callback through which the service hands a client a notification object and its name.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dummy;

public interface IDummyClientInterface {

    public void serviceNotify(Object notification, String notificationName);
}
