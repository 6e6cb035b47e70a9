package com.draronex.diagnostic.fwcom.vci;

/**
 * <pre>
 * desc   : 通道状态监听接口
 * </pre>
 */
public interface IVCIChannelStateListener {

    /**
     * 设备通道打开回调
     *
     * @param channel
     */
    void onVCIChannelOpened(VCIChannelImpl channel);

    /**
     * 设备通道关闭回调
     *
     * @param channel 当前关闭的通道
     * @param reason  通道关闭原因
     */
    void onVCIChannelClosed(VCIChannelImpl channel, VCIDevice.ChannelCloseReason reason);

}
