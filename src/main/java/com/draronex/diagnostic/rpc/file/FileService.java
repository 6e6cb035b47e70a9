/*
 * Service named "fs" that builds a FileEngine and exposes one connector, "file", bound to that
 * engine.
 */
package com.draronex.diagnostic.rpc.file;

import com.draronex.diagnostic.rpc.RPCConnector;
import com.draronex.diagnostic.rpc.RPCEngine;
import com.draronex.diagnostic.rpc.RPCServer;
import com.draronex.diagnostic.rpc.RPCService;

import java.util.HashMap;

public class FileService extends RPCService {
    public FileService(RPCServer server) {
        super("fs", server);
    }

    @Override
    protected RPCEngine buildEngine() {
        return new FileEngine(this);
    }

    @Override
    protected void buildConnectors(HashMap<String, RPCConnector> connectors) {
        // getEngine() must already return the engine from buildEngine here, because the connector
        // is bound to it.
        connectors.put("file", new RPCConnector("file", getEngine()));
    }
}
