/*
 * Android service that builds the RPC stack when it is created. It installs the global RPC
 * environment, creates the RPCServer, and wraps the server in an RPCSystemServiceImpl with culture
 * "en-US" and the client and notification managers from AIDLService. The null checks stop each
 * object from being built twice on the same instance.
 */
package com.draronex.diagnostic.rpc;

import com.draronex.diagnostic.fwcom.AIDLService;

public class RPCSystemService extends AIDLService {
    private RPCSystemServiceImpl serviceImpl;
    private RPCGlobalEnv rpcGlobalEnv;
    private RPCServer rpcServer;

    @Override
    public void onCreate() {
        super.onCreate();

        if(rpcGlobalEnv == null){
            rpcGlobalEnv = new RPCGlobalEnv(this);
            rpcGlobalEnv.install();
        }

        if(rpcServer == null){
            rpcServer = new RPCServer(this);
        }

        if(serviceImpl == null){
            serviceImpl = new RPCSystemServiceImpl(
                    this,
                    "en-US",
                    rpcServer,
                    this.getClientContainer(),
                    this.getNotificationQueueManager(),
                    this.getNotificationSchedulerManager());

            this.setServiceImpl(serviceImpl);
        }
    }

    @Override
    public void onDestroy() {
        // Uninstall errors are only printed, so super.onDestroy still runs.
        try {
            if(rpcGlobalEnv != null){
                rpcGlobalEnv.uninstall();
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

        super.onDestroy();
    }
}
