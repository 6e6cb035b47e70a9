/*
 * Holds one client's pending download requests, keyed by the client's id, and can drop a queued
 * request by any of its URLs.
 */
package com.draronex.diagnostic.download;

import com.draronex.diagnostic.fwcom.ClientInfo;
import com.draronex.diagnostic.fwcom.ClientResourceQueue;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;

public class DownloadQueue extends ClientResourceQueue<DownloadParameter> {

    private ClientInfo client;

    public ClientInfo getClient() {
        return client;
    }

    public void setClient(ClientInfo client) {
        this.client = client;
    }

    /**
     * The client must be non-null, since its id is read before anything else.
     */
    public DownloadQueue(ClientInfo client) {
        super(client.getId());
        this.client = client;
    }

    /**
     * Removes only the first queued request that lists the URL, even if several do; a null URL
     * removes nothing.
     */
    public void remove(String url) {
        DownloadParameter paramToRemove = null;
        for (DownloadParameter param : getQueue()) {
            String[] files = param.getUrls();
            if (url != null) {
                for (String f : files) {
                    if (f.equals(url)) {
                        paramToRemove = param;
                        break;
                    }
                }
            }

            if (paramToRemove != null)
                break;
        }

        if (paramToRemove != null)
            getQueue().remove(paramToRemove);
    }
}
