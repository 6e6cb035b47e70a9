package com.draronex.diagnostic.fwcom.net;

/**
 * 网络速度监听接口
 *
 */
public interface INetworkSpeedListener {
    /**
     * 开启网络速度的监听
     */
    void onNetSpeedListenerStart();
    /**
     * 关闭网络速度的监听
     */
    void onNetSpeedListenerStop();

    /**
     * 開啟監聽網絡強度
     */
    void onStrengthListenerStart();

    /**
     * 停止監聽網絡強度
     */
    void onStrengthListenerStop();

}
