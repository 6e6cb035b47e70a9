/*
 * Implemented by code that fills a DummyMessageHandlerPipeline with its handlers, as DummyVMv1
 * does.
 */
package com.draronex.diagnostic.davm.v1.dummy;

import com.draronex.diagnostic.davm.IMessage;

/**
 * 消息处理流水线构造者抽象
 */
public interface IDummyMessageHandlerPipelineBuilder<MessageType extends IMessage> {
    void buildPipeline(DummyMessageHandlerPipeline<MessageType> pipeline);
}
