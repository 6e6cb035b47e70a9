/*
 * Listener that DummyServiceWrapper calls after it binds to or unbinds from its service.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dummy;

public interface IDummyServiceWrapperNotify {

    public void onDummyServiceBound(DummyServiceWrapper serviceWrapper);
    public void onDummyServiceUnbound(DummyServiceWrapper serviceWrapper);
}
