/*
 * Hands out a ServiceImplBase as this Service's binder and can end its own process once a client
 * unbinds. A subclass supplies the implementation through the constructor or setServiceImpl before
 * any bind; onBind returns it as is. The client container is shared with the scheduler manager,
 * and both managers are exposed to subclasses through protected getters. Ending the process is off
 * unless a subclass turns it on with setKillServiceProcessAfterUnbind.
 */
package com.draronex.diagnostic.fwcom;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class AIDLService extends Service {
    private static final String TAG = "AIDLService";
    private ServiceImplBase serviceImpl;
    protected ServiceImplBase getServiceImpl() {
        return serviceImpl;
    }
    protected void setServiceImpl(ServiceImplBase value) {
        serviceImpl = value;
    }

    // 客户端服务容器
    private ClientContainer clientContainer = new ClientContainer();
    protected ClientContainer getClientContainer() {
        return clientContainer;
    }
    // 服务队列通知管理器
    private ServiceInvokeNotificationQueueManager notificationQueueManager = new ServiceInvokeNotificationQueueManager();
    protected ServiceInvokeNotificationQueueManager getNotificationQueueManager() {
        return notificationQueueManager;
    }
    // 服务调度通知管理器
    private ServiceInvokeNotificationSchedulerManager notificationSchedulerManager = new ServiceInvokeNotificationSchedulerManager(clientContainer);
    protected ServiceInvokeNotificationSchedulerManager getNotificationSchedulerManager() {
        return notificationSchedulerManager;
    }

    // 是否在AIDL接口调用unbind后，销毁当前服务宿主进程（默认否）
    private boolean killServiceProcessAfterUnbind = false;
    protected boolean isKillServiceProcessAfterUnbind() {
        return killServiceProcessAfterUnbind;
    }
    protected void setKillServiceProcessAfterUnbind(boolean value) {
        killServiceProcessAfterUnbind = value;
    }

    protected AIDLService() { ; }

    protected AIDLService(ServiceImplBase serviceImpl) {
        this();
        this.serviceImpl = serviceImpl;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "a client bind aidl service,act " + intent.getAction());
        // Whatever serviceImpl holds is returned, so a service whose implementation was never set
        // gives the client a null binder.
        return serviceImpl;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public boolean onUnbind(Intent intent){
        boolean resultUnbind = super.onUnbind(intent);
        // stopSelf runs first, and the process is killed one second later on a separate thread, so
        // onUnbind still returns its result without blocking. If the sleep is interrupted, the
        // trace is printed and the process is killed anyway.
        if (killServiceProcessAfterUnbind) {
            //本进程发起的自杀
            this.stopSelf();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    android.os.Process.killProcess(android.os.Process.myPid());//关闭当前应用所在的进程
                }
            }).start();
        }
        return resultUnbind;
    }
}
