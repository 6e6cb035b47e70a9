package com.draronex.diagnostic.fwcom.socket;

/**
 * socket 连接状态接口
 */
public interface ISocketConnectState
{
    /**
     *
     * @param state true - 打开一条连接
     *              false - 关闭一条连接
     */
    void onConnectState(boolean state);
}
