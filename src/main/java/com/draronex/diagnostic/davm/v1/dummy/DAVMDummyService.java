/*
 * Wraps a DAVMDummyServiceImpl built with this service's client container and registers it as the
 * implementation; destroy disposes it, prints any exception it throws, and then drops the
 * reference.
 */
package com.draronex.diagnostic.davm.v1.dummy;

import android.content.Context;

import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyService;

public class DAVMDummyService extends DummyService {
    private DAVMDummyServiceImpl serviceImpl = null;

    public DAVMDummyService(Context context) {
        if (serviceImpl == null){
            serviceImpl = new DAVMDummyServiceImpl(context,getClientContainer());
            setServiceImpl(serviceImpl);
        }
    }

    public void destroy(){
        try {
            serviceImpl.dispose();
        } catch (Exception e) {
            e.printStackTrace();
        }
        serviceImpl = null;
    }
}
