/*
 * Deprecated pull-style reader, with and without a timeout.
 */
package com.draronex.diagnostic.davm;

@Deprecated
public interface IMessageReader<MessageType> {
    MessageType read();
    MessageType read(int timeout);
}
