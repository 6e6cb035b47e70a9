/*
 * Android service that hosts the diagnostic VM backend. onCreate builds one DAVMServiceImpl from
 * the base class's client container and notification managers and registers it. onDestroy disposes
 * it before the base teardown.
 */
package com.draronex.diagnostic.davm;

import com.draronex.diagnostic.fwcom.AIDLService;

public class DAVMService extends AIDLService {

    private DAVMServiceImpl serviceImpl;

    @Override
    public void onDestroy() {
        if (serviceImpl != null) {
            serviceImpl.dispose();
        }
        serviceImpl = null;
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (serviceImpl == null){
            serviceImpl = new DAVMServiceImpl(this,this.getClientContainer(),this.getNotificationQueueManager(),this.getNotificationSchedulerManager());
            this.setServiceImpl(serviceImpl);
        }
    }
}
