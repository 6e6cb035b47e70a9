package com.draronex.diagnostic.fwcom.communicate;

/**
 * Connection state report of an IClient: true once connected, false with the cause when the
 * connection failed or broke.
 */
public interface ConnectionStatus {
    void onState(boolean state, Exception error);
}
