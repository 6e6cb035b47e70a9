/*
 * Deprecated writer contract; writeBatch returns how many were written.
 */
package com.draronex.diagnostic.davm;

@Deprecated
public interface IMessageWriter<MessageType> {
    boolean write(MessageType message);
    int writeBatch(MessageType [] messages);
}
