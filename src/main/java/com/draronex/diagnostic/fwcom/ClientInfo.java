/*
 * ClientInfoBase specialized to hold an IClientInterface client.
 */
package com.draronex.diagnostic.fwcom;

public class ClientInfo extends ClientInfoBase<IClientInterface> {
}
