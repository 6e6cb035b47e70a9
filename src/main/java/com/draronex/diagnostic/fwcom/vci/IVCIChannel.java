package com.draronex.diagnostic.fwcom.vci;

import java.util.Date;

/**
 * 通道接口
 */
public interface IVCIChannel {

    /** 未知通道类型 --- 0x00 */
    int CHANNEL_TYPE_NONE = 0x00;

    /** 串口 --- 0x01 */
    int CHANNEL_TYPE_TTY = 0x01;

    /**蓝牙*/
    public static final int CHANNEL_TYPE_BT = 0x00000002;

    /**USB*/
    public static final int CHANNEL_TYPE_USB = 0x00000008;

    /**VDI SOCK*/
    public static final int CHANNEL_TYPE_VDISOCK = 0x00000010;

    /**SOCK*/
    public static final int CHANNEL_TYPE_SOCKET = 0x00000020;

    /**BLE*/
    public static final int CHANNEL_TYPE_BLE = 0x00000004;

    /**未知类型*/
    public static final int CHANNEL_TYPE_UNKNOWN = 0x00000040;

    /**
     * 打开通道
     *
     * @return 通道是否打开成功
     */
    boolean open();

    /**
     * 关闭通道
     */
    void close();

    /**
     * 通道是否是打开状态
     *
     * @return 返回通道当前是否是打开状态
     */
    boolean isOpened();

    /**
     * 获取通道名称
     *
     * @return 返回通道的名称
     */
    String getName();

    /**
     * 获取通道类型
     *
     * @return 返回通道类型，0x00 表示未知通道类型；类型与通道保持一致，例如串口为 0x01，蓝牙为 0x02
     */
    int getChannelType();

    /**
     * 获取通道建立时间
     * @return 返回通道建立时间
     */
    Date getEstablishTime();

    /**
     * 添加通道状态监听器
     *
     * @param listener
     */
    void addStateListener(IVCIChannelStateListener listener);

    /**
     * 移除通道状态监听器
     *
     * @param listener
     */
    void removeStateListener(IVCIChannelStateListener listener);

    /**
     * 初始化VCI设备盒子
     */
    boolean initializeVCI();

    /**
     * 返回当前通道设备是否可用
     *
     * @param sendInitBoxCommand 是否发送设备检测命令
     * @return 返回当前通道设备是否可用
     */
    boolean isAvailable(boolean sendInitBoxCommand);

    /**
     * 写入设备通道输出管道
     *
     * @param buf    字节流
     * @param offset 起始偏移位置
     * @param length 写入长度
     * @return 返回实际写入的数据总长度
     */
    int write(byte[] buf, int offset, int length);

    /**
     * 从设备通道读取的数据
     *
     * @param buf 数据缓冲区
     * @return 返回实际读取到的数据
     */
    int read(byte[] buf);

    /**
     * 将此通道设置为当前选中的通道
     */
    void select();

}
