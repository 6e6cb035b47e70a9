/*
 * Engine for the file service. It registers one host under the key "file", a FileHost backed by
 * Netty's shared pooled allocator, and builds a pipeline whose only handler is FileEchoHander.
 */
package com.draronex.diagnostic.rpc.file;

import com.draronex.diagnostic.rpc.RPCEngine;
import com.draronex.diagnostic.rpc.RPCHandlerPipeline;
import com.draronex.diagnostic.rpc.RPCHost;
import com.draronex.diagnostic.rpc.RPCService;
import com.draronex.diagnostic.rpc.hosts.FileHost;

import io.netty.buffer.PooledByteBufAllocator;

import java.util.HashMap;

public class FileEngine extends RPCEngine {
    public FileEngine(RPCService service) {
        super(service);
    }

    @Override
    protected void buildHosts(HashMap<String, RPCHost> rpcHosts) {
        // This key matches the connector name that FileService registers.
        rpcHosts.put("file", new FileHost("file", PooledByteBufAllocator.DEFAULT,this));
    }

    @Override
    public void buildPipeline(RPCHandlerPipeline rpcPipeline) {
        rpcPipeline.addHandler(new FileEchoHander());
    }
}
