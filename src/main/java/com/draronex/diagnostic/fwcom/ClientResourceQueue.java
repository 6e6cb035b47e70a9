/*
 * Gives an AdvanceQueue a client id so it can act as an IClientResource. The constructor sets the
 * id and setClientId can replace it at any time.
 */
package com.draronex.diagnostic.fwcom;

public class ClientResourceQueue<TQueueItem> extends AdvanceQueue<TQueueItem> implements IClientResource {
    private long clientId;

    public ClientResourceQueue(long clientId) {
        this.clientId = clientId;
    }

    @Override
    public long getClientId() {
        return this.clientId;
    }

    @Override
    public void setClientId(long clientId) {
        this.clientId = clientId;
    }
}
