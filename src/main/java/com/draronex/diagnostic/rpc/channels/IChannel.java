/*
 * Lifecycle contract for a channel: open, close, and report whether it is open.
 */
package com.draronex.diagnostic.rpc.channels;

public interface IChannel {

    /// 打开通道
    boolean open();

    /// 关闭通道
    void close();

    /// 通道是否已打开
    boolean isOpened();

}
