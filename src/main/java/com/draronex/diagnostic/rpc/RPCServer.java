/*
 * Holds the RPC services for one context and routes a request URI to a service by asking each
 * service's isMatch. The registry is filled once, in the constructor, by the overridable
 * buildServices.
 */
package com.draronex.diagnostic.rpc;

import android.content.Context;

import com.draronex.diagnostic.rpc.file.FileService;
import com.draronex.diagnostic.rpc.vci.VCIService;

import java.util.HashMap;

/// RPC服务管理器
public class RPCServer {

    private Context context;
    private HashMap<String, RPCService> services;

    public RPCServer(Context context){
        this.context = context;

        this.services = new HashMap<>();
        buildServices(this.services);
    }

    public Context getContext(){
        return  this.context;
    }

    /**
     * Returns the first match in HashMap iteration order, or null; the map keys take no part in
     * matching.
     */
    public RPCService getService(String serviceUri){
        RPCService service = null;

        for (RPCService item: this.services.values()) {
            if(item.isMatch(serviceUri)){
                service = item;
                break;
            }
        }

        return service;
    }

    protected void buildServices(HashMap<String, RPCService> container){
        container.put("vci", new VCIService(this));
        container.put("fs", new FileService(this));
    }
}
