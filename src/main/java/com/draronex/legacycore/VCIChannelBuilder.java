/*
 * Static helpers that open a MyExport channel either over a TTY path or over a Bluetooth address.
 * The type of the last attempt is remembered so that closeChannel closes the same type.
 * buildChannel tries TTY first and falls back to Bluetooth, returning the type that succeeded or
 * NONE.
 */
package com.draronex.legacycore;

import android.text.TextUtils;
import android.util.Log;

import com.ralmezo.platform.MyExport;

/**
 * MyExport通道相关API封装
 * 
 */
@Deprecated
public class VCIChannelBuilder {

    public static final int NONE = -1;
    public static final int BLUETOOTH = 0;
    public static final int TTY = 1;

    /**
     * Defaults to 0, which is BLUETOOTH, so closeChannel before any build closes type 0. It is set
     * before each attempt, even one that fails.
     */
    static int currentChannelType;

    /**
     * 创建TTY通道
     * 
     * @param tty
     *            路径
     * @return 是否成功
     */
    public static boolean buildTTYChannel(String tty) {
        currentChannelType = TTY;
        // Appends "|NONE" to the path, so "/dev/ttyS1" is sent as "/dev/ttyS1|NONE".
        return MyExport.initConnect(TTY, tty + "|NONE");
    }

    /**
     * 创建蓝牙通道
     * 
     * @param mac
     *            地址
     * @return 是否成功
     */
    public static boolean buildBluetoothChannel(String mac) {
        currentChannelType = BLUETOOTH;
        return MyExport.initConnect(BLUETOOTH, mac);
    }

    /**
     * 关闭通道
     */
    public static void closeChannel() {
        Log.d("DRARONEX debug", "closeComm:" + currentChannelType);
        MyExport.closeComm(currentChannelType);
    }

    public static int buildChannel(String tty, String mac) {
        // With both inputs empty, no connection is attempted and currentChannelType is left
        // unchanged.
        if (TextUtils.isEmpty(tty) && TextUtils.isEmpty(mac)) {
            return NONE;
        }

        int type = NONE;
        boolean success = false;

        // 先创建TTY通道
        if (!TextUtils.isEmpty(tty)) {
            type = TTY;
            success = VCIChannelBuilder.buildTTYChannel(tty);
        }

        // TTY通道创建不成功，再根据情况创建蓝牙通道
        if (!success && !TextUtils.isEmpty(mac)) {
            type = BLUETOOTH;
            success = VCIChannelBuilder.buildBluetoothChannel(mac);
        }

        if (success) {
            return type;
        } else {
            return NONE;
        }
    }

}
