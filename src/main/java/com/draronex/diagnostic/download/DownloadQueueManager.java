/*
 * Builds each client's DownloadQueue on demand, looking the client up in the container by id.
 */
package com.draronex.diagnostic.download;

import com.draronex.diagnostic.fwcom.ClientContainer;
import com.draronex.diagnostic.fwcom.ClientResourceManager;

public class DownloadQueueManager extends ClientResourceManager<DownloadQueue> {
    private ClientContainer clientContainer;
    public DownloadQueueManager(ClientContainer clientContainer){
        this.clientContainer = clientContainer;
    }
    @Override
    protected DownloadQueue newResource(long clientId) {
        return new DownloadQueue(clientContainer.getClient(clientId));
    }
}
