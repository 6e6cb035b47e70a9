/*
 * Carries one serial-number bind outcome from BoschVdiManager to its listeners.
 */
package com.draronex.appcore.vdi;

import com.draronex.diagnostic.fwcom.socket.BroadcastResponse;

public class BindResult
{
	public BroadcastResponse newResponse;
	public boolean           result = false;
	public boolean           isBin  = false;
}
