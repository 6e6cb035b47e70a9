package com.draronex.diagnostic.fwcom.bt;

import android.bluetooth.BluetoothDevice;

/**
 * <h1 align=center>《蓝牙设备筛选器》</h1>
 */
public interface IBluetoothDeviceFilter {

    /**
     * 蓝牙设备是否匹配成功
     * @param btDevice 蓝牙扫描到的设备
     * @return true - 匹配成功, false - 匹配失败
     */
    boolean isMatch(BluetoothDevice btDevice);
}
