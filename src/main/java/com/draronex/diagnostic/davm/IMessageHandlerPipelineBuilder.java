/*
 * Callback that fills a fresh pipeline with handlers before use.
 */
package com.draronex.diagnostic.davm;

public interface IMessageHandlerPipelineBuilder<MessageType extends IMessage>{
    void buildPipeline(MessageHandlerPipeline<MessageType> pipeline);
}
