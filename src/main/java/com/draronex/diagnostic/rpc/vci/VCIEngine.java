/*
 * Sets up the engine for the "vci" service. It registers three transport hosts, serial port,
 * Bluetooth and HTTP, each sharing Netty's default pooled buffer allocator and this engine. It
 * then builds the message pipeline, adding the pass-through codec before the echo handler, so each
 * message reaches the codec first.
 */
package com.draronex.diagnostic.rpc.vci;

import com.draronex.diagnostic.rpc.RPCEngine;
import com.draronex.diagnostic.rpc.RPCHandlerPipeline;
import com.draronex.diagnostic.rpc.RPCHost;
import com.draronex.diagnostic.rpc.RPCService;
import com.draronex.diagnostic.rpc.hosts.BTHost;
import com.draronex.diagnostic.rpc.hosts.HttpHost;
import com.draronex.diagnostic.rpc.hosts.SerialPortHost;

import io.netty.buffer.PooledByteBufAllocator;

import java.util.HashMap;

public class VCIEngine extends RPCEngine {

    public VCIEngine(RPCService service) {
        super(service);
    }

    @Override
    protected void buildHosts(HashMap<String, RPCHost> hosts) {
        // These keys must match the connector names that VCIService registers.
        hosts.put("tty",
                new SerialPortHost("tty", PooledByteBufAllocator.DEFAULT,this));
        hosts.put("bt", new BTHost("bt", PooledByteBufAllocator.DEFAULT, this));
        hosts.put("http", new HttpHost("http", PooledByteBufAllocator.DEFAULT, this));
    }

    @Override
    public void buildPipeline(RPCHandlerPipeline pipeline) {
        pipeline.addHandler(new VCICodec());
        pipeline.addHandler(new VCIEchoHandler());
    }
}
