/*
 * Lazily creates and caches one resource per app id, leaving construction to the subclass's
 * newResource.
 */
package com.draronex.diagnostic.fwcom;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ClientResourceManager<T extends IClientResource> {
    private Map<Long, T> resources = new ConcurrentHashMap<Long, T>();

    protected ClientResourceManager() {
    }

    /**
     * synchronized so that concurrent fetch calls for the same new appId create only one resource.
     * remove is not synchronized and may run alongside a fetch.
     */
    public synchronized T fetch(long appId) {
        IClientResource temp;
        if (!resources.containsKey(appId)) {
            temp = newResource(appId);
            resources.put(appId, (T) temp);
        } else {
            temp = resources.get(appId);
        }
        return (T) temp;
    }

    public void remove(long appId) {
        if (resources.containsKey(appId)) {
            resources.remove(appId);
        }

    }

    protected abstract T newResource(long appId);
}
