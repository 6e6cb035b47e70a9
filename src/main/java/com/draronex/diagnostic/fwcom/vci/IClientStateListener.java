package com.draronex.diagnostic.fwcom.vci;

/**
 * <pre>
 * desc   : 客户端状态监听接口
 * </pre>
 */
public interface IClientStateListener {
    /**
     * 客户端状态改变回调
     *
     * @param newState
     * @param e
     */
    void onDeviceState(int newState, Exception e);
}
