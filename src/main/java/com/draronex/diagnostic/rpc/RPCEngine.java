/*
 * Routes each request to one of the hosts that a subclass registers at construction, and supplies
 * the pipeline layout that a host rebuilds on each start. The channel segment of the request
 * selects a host by type, or "*" picks any host. The chosen host is started on demand before the
 * request is handed to it.
 */
package com.draronex.diagnostic.rpc;

import java.util.HashMap;

public abstract class RPCEngine {
    private RPCService service;
    private HashMap<String, RPCHost> hosts;
    public RPCService getService() {
        return service;
    }


    protected RPCEngine(RPCService service) {
        this.service = service;
        hosts = new HashMap<>();
        buildHosts(hosts);
    }

    public abstract void buildPipeline(RPCHandlerPipeline pipeline);

    protected abstract void buildHosts(HashMap<String, RPCHost> hosts);

    public boolean processRequest(RPCContext context) {
        RPCHost host = null;
        // The channel is lowercased, so host types match without regard to case.
        String controlName = context.getRequest().getChannel().toLowerCase();
        if (controlName.equals("*")) {
            // HashMap iteration order decides which running host is picked first.
            for (RPCHost h : hosts.values()) {
                if (h.isRunning()) {
                    host = h;
                    break;
                }
            }
            if (host == null) {
                // When no host is running, each host is given the request's parameters and started
                // in turn until one of them starts.
                for (RPCHost h : hosts.values()) {
                    h.setChannelParameter(context);
                    if (h.start()) {
                        host = h;
                        break;
                    }
                }
            }
        } else {
            for (RPCHost h : hosts.values()) {
                if (h.getChannelType().toLowerCase().equals(controlName)) {
                    host = h;
                    break;
                }
            }
        }
        if (host == null) {
            return false;
        }
        // A close control does not start a stopped host; RPCHost lets such a request through even
        // when stopped.
        if (!context.getRequest().getAction().equals("control") || !"close".equals(context.getRequest().getParameter("act"))) {
            if (!host.isRunning()) {
                host.setChannelParameter(context);
                host.start();
            }
        }
        return host.processRequest(context);
    }
}
