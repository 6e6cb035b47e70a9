/*
 * Concurrent map from a long id to a client object. Registering an existing id replaces the
 * previous entry, and a lookup of an unknown id returns null.
 */
package com.draronex.diagnostic.fwcom;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ClientContainerBase<TClient> {
    private Map<Long, TClient> clients = new ConcurrentHashMap<Long, TClient>();

    protected ClientContainerBase() {
    }

    /**
     * A null client makes ConcurrentHashMap.put throw NullPointerException.
     */
    public void register(long id, TClient client) {
        if (this.clients.containsKey(id)) {
            this.clients.remove(id);
        }
        this.clients.put(id, client);
    }

    public void unregister(long id) {
        this.clients.remove(id);
    }

    public int size() {
        return this.clients.size();
    }

    public TClient getClient(long id) {
        if (this.clients.containsKey(id)) {
            return this.clients.get(id);
        }
        return null;
    }
}
