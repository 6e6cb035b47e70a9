/*
 * Service-side contract: register a client by id and notify action, unregister it, and invoke a
 * named call on its behalf.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dummy;

public interface IDummyServiceInterface {

    public boolean register(long appId, String action, IDummyClientInterface app);
    public void unregister(long appId);
    public boolean invoke(long appId, String name, Object param, String uniqueId);
}
