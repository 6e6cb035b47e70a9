/*
 * Deprecated reader that takes NativeMessages from a NativeMessageQueue.
 */
package com.draronex.diagnostic.davm;

import com.draronex.diagnostic.fwcom.AdvanceQueueReader;

@Deprecated
public class NativeMessageQueueReader extends AdvanceQueueReader<NativeMessage> {
    public NativeMessageQueueReader(NativeMessageQueue fromQueue) {
        super(fromQueue);
    }
}
