package com.draronex.diagnostic.fwcom;

/**
 * Getter and setter for a long client ID; the setter's parameter is named appId.
 */
public interface IClientResource {
    public long getClientId();

    public void setClientId(long appId);
}
