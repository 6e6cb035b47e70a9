package com.draronex.diagnostic.fwcom.net;

/**
 * 強信號與弱信號
 *
 */
public interface INetworkStrengthListener {

    /**
     * 网络强信号
     */
    void isStrongSignal();
    /**
     * 网络弱信号
     */
    void isWeakSignal();
}
