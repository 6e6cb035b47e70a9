/*
 * Registry of ClientInfo records, each keyed by its own id.
 */
package com.draronex.diagnostic.fwcom;

public class ClientContainer extends ClientContainerBase<ClientInfo> {
    public void register(ClientInfo client){
        this.register(client.getId(), client);
    }
}
