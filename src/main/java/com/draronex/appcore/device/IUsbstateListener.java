/*
 * Callback that receives a UsbDevice together with a boolean connection flag.
 */
package com.draronex.appcore.device;

import android.hardware.usb.UsbDevice;

public interface IUsbstateListener {

    void onUsbDevice(UsbDevice device, boolean vciConnected);
}
