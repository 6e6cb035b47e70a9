/*
 * Contract for one handler stage, which receives each message together with its
 * DummyMessageHandleContext.
 */
package com.draronex.diagnostic.davm.v1.dummy;

import com.draronex.diagnostic.davm.IMessage;

/**
 * {@link IMessage}消息处理抽象
 * <br/>
 * 负责处理不同类别的消息。
 */
public interface IDummyMessageHandler<MessageType extends IMessage> {
    void handleMessage(DummyMessageHandleContext<MessageType> context, MessageType message);
}
