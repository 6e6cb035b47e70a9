/*
 * Callback pair for network connectivity becoming available or unavailable.
 */
package com.draronex.diagnostic.fwcom.net;

public interface INetworkStateWatcherCallback {
    void onNetworkAvailable();
    void onNetworkUnavailable();
}
