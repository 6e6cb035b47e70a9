/*
 * One pipeline stage; it may pass the message on through ctx.
 */
package com.draronex.diagnostic.davm;

public interface IMessageHandler<MessageType extends IMessage> {

    void handleMessage(MessageHandleContext<MessageType> ctx,MessageType message);

}
