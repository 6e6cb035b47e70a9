/*
 * Enum of shared keys; its single constant marks a detected PX30 device.
 */
package com.draronex.settings;

public enum SharedKeys {
    //pad设备类型
    KEY_DEVICE_TYPE_PX30  //探测到的PX30设备
}
