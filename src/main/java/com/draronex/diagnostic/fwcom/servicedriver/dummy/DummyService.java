/*
 * Holds a service implementation and the container of connected dummy clients. Each instance
 * creates its own container, and the constructors are protected, so instances come only from
 * subclasses or this package.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dummy;

public class DummyService {

    private static final String TAG = "DummyService";

    private DummyServiceImplBase serviceImpl;

    public DummyServiceImplBase getServiceImpl() {
        return serviceImpl;
    }

    protected void setServiceImpl(DummyServiceImplBase serviceImpl) {
        this.serviceImpl = serviceImpl;
    }

    private DummyClientContainer clientContainer = new DummyClientContainer();

    protected DummyClientContainer getClientContainer() {
        return clientContainer;
    }

    protected DummyService() {

    }

    protected DummyService(DummyServiceImplBase serviceImpl) {
        this();
        this.serviceImpl = serviceImpl;
    }

}
