/*
 * Base for a service addressed by URI scheme: a request matches when it starts with the service
 * type followed by "://", and the service then passes it to the first of its connectors that
 * accepts it. Subclasses supply the engine and the connectors through buildEngine and
 * buildConnectors. This constructor calls both before serviceType is assigned.
 */
package com.draronex.diagnostic.rpc;

import android.text.TextUtils;

import java.util.HashMap;

/// 远程执行服务
public abstract class RPCService {

    private RPCServer server;
    private RPCEngine engine;
    private HashMap<String, RPCConnector> connectors;
    private String serviceType;

    protected RPCService(String serviceType, RPCServer server){
        this.server = server;
        this.engine = buildEngine();
        this.connectors = new HashMap<>();

        buildConnectors(this.connectors);
        this.serviceType = serviceType;
    }

    /// 是否匹配
    public boolean isMatch(String requestUri){
        boolean isMatch = false;

        if(!TextUtils.isEmpty(requestUri)){
            isMatch = requestUri.startsWith(this.serviceType + "://");
        }

        return  isMatch;
    }

    /// 获取底层执行引擎
    public RPCEngine getEngine(){
        return this.engine;
    }

    /// 获取所属的服务管理器
    public RPCServer getServer(){
        return this.server;
    }

    public RPCConnector getConnector(String requestUri){
        RPCConnector connector = null;

        for (RPCConnector item: connectors.values()) {
            if(item.isMatch(requestUri)){
                connector = item;
                break;
            }
        }

        return connector;
    }

    protected abstract RPCEngine buildEngine();
    protected abstract void buildConnectors(HashMap<String, RPCConnector> container);
}
