/*
 * Defines the service named "vci". It supplies a VCIEngine and creates one connector for each of
 * the engine's host keys.
 */
package com.draronex.diagnostic.rpc.vci;

import com.draronex.diagnostic.rpc.RPCConnector;
import com.draronex.diagnostic.rpc.RPCEngine;
import com.draronex.diagnostic.rpc.RPCServer;
import com.draronex.diagnostic.rpc.RPCService;

import java.util.HashMap;

public class VCIService extends RPCService {

    public VCIService(RPCServer server) {
        super("vci", server);
    }
    @Override
    protected RPCEngine buildEngine() {
        return new VCIEngine(this);
    }

    @Override
    protected void buildConnectors(HashMap<String, RPCConnector> connectors) {
        // getEngine() is called here, so the engine must already exist when buildConnectors runs.
        connectors.put("tty",
                new RPCConnector("tty", getEngine()));
        connectors.put("bt",
                new RPCConnector("bt", getEngine()));
        connectors.put("http", new RPCConnector("http", getEngine()));
    }
}
