/*
 * Describes a client by id, name and notify action, on top of receiving notifications.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dummy;

public interface IDummyClient extends IDummyClientInterface {

    public long getId();

    public String getName();

    public String getNotifyAction();
}
