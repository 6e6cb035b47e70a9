/*
 * Runs the legacy VCI over USB on comm 3 and reuses the tty channel's initializeVCI for the box
 * query. The channel type is USB, so the speed switch there is skipped, and the name is always
 * "USB". Open and detection failures are reported through UsbDeviceManager and channel events.
 * Unlike the tty channel, closing does not power the VCI off.
 */
package com.draronex.legacycore;

import android.content.Context;
import android.util.Log;

import com.ralmezo.platform.MyExport;

public class USBLegacyVCIChannel extends TtyLegacyVCIChannel {
    public final static String channelName = "USB";
    Context context;

    protected USBLegacyVCIChannel(Context context) {
        super(context);
        this.context = context;
        setChannelType(CHANNEL_TYPE_USB);
    }

    /**
     * The name argument is ignored, so the channel is always named "USB".
     */
    public USBLegacyVCIChannel(Context context, String name) {
        this(context);
        this.setName(channelName);
    }

    public int read(byte[] buffer) {
        return 0;
    }

    public int write(byte[] buffer, int offset, int length) {
        return 0;
    }

    protected void onOpen() throws Exception {
        boolean result = false;

        Log.d("USB", ">>>>>>>>开始连接usb");
        result = MyExport.initConnect(3, this.getName());
        // Unlike the tty channel, no onClose runs before this throw.
        if (!result) {
            Log.d("USB", ">>>>>>>>usb 无法连接");
            throw new Exception("no vci channel found.");
        } else {
            MyExport.setComm(3);

            Log.d("USB", " >>>>>>>>>>>>USB initializeVCI");

            if (!initializeVCI()) {
                Log.d("USB", ">>>>>>>>usb初始化失败");
                // Marks the USB device disconnected before reporting failure, so
                // initializeVCIForDetectingAvailable will reopen comm 3 next time.
                UsbDeviceManager.getInstance().setDisConnected();
                throw new Exception("can not initialize vci device.");
            }

            this.postChannelOpened();
        }
    }

    /**
     * Only closes comm 3. The VCI stays powered.
     */
    protected void onClose() {
        this.setState(false);
        MyExport.closeComm(3);
    }

    public void select() {
        MyExport.setComm(3);
    }

    @Override
    public boolean initializeVCIForDetectingAvailable() {
        // When the manager already reports a connection, comm 3 is not reopened before
        // initialization.
        if (UsbDeviceManager.getInstance().isConnected()) {
            return init();
        }

        if (MyExport.initConnect(3, this.getName())) {
            MyExport.setComm(3);
            return init();
        }

        return false;
    }

    @Override
    public boolean isAvailable(boolean requiredInitBox) {
        if (!isOpened()) {
            return false;
        }

        Log.e("---->", "USBLegacyVCIChannel.isAvailable.initializeVCI " + requiredInitBox);
        if (requiredInitBox) {
            select();
            return this.initializeVCI();
        } else {
            boolean result = MyExport.initConnect(3, this.getName());
            if (result) {
                MyExport.setComm(3);
            }
            return true;
        }
    }

    /**
     * Unlike the tty version, a failure here posts the close event without calling onClose, so
     * comm 3 is not closed.
     */
    private boolean init() {
        Log.d("USB", " >>>>>>>>>>>>USB initializeVCI");
        if (!this.initializeVCI()) {
            this.setState(false);
            this.postChannelClosed(false, new Exception("init vci failed when detection."));
            return false;
        }

        return true;
    }
}
