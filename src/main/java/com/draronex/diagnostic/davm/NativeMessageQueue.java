/*
 * Deprecated queue of NativeMessages bound to one client id.
 */
package com.draronex.diagnostic.davm;

import com.draronex.diagnostic.fwcom.ClientResourceQueue;

@Deprecated
public class NativeMessageQueue extends ClientResourceQueue<NativeMessage> {
    public NativeMessageQueue(long clientId) {
        super(clientId);
    }
}
