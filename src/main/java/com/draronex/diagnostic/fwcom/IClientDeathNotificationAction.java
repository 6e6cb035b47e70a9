/*
 * Single-method callback that receives a long client ID through onClientDeath.
 */
package com.draronex.diagnostic.fwcom;

public interface IClientDeathNotificationAction {
    void onClientDeath(long clientId);
}
