/*
 * Drives a MyExport communication channel of type 4, using the channel name as the connection
 * target. Opening connects and then selects type 4. Closing marks the state false, closes the
 * channel and switches comm speed to 0. isAvailable selects the channel and initializes the VCI.
 * On failure it clears the firmware-downloaded flag for this device's serial number so the
 * firmware is fetched again; on success it switches comm speed to 1.
 */
package com.draronex.legacycore;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.ralmezo.platform.MyExport;
import com.ralmezo.platform.MyExportEnvironment;

/**
 * SocketLegacyVCIChannel
 */
public class VDISocketLegacyVCIChannel extends TtyLegacyVCIChannel {
    private static final String TAG = "SOCKET";
    /**
     * Kept for the serial-number lookup in isAvailable.
     */
    Context context;
    public VDISocketLegacyVCIChannel(Context context) {
        super(context);
        this.context = context;
    }

    public VDISocketLegacyVCIChannel(Context context, String channelName) {
        this(context);
        setName(channelName);
        // Name and type are set after base construction, so getName returns the channel name by
        // the time onOpen runs.
        setChannelType(CHANNEL_TYPE_VDISOCK);
    }

    @Override
    protected void onOpen() throws Exception {
        // A failed connect throws, so the open does not complete.
        if (!MyExport.initConnect(4, getName())) {
            throw new Exception("no vci channel found.");
        }
        MyExport.setComm(4);
        Log.e("---->", "SocketLegacyVCIChannel.onOpen");
    }

    @Override
    protected void onClose() {
        setState(false);
        MyExport.closeComm(4);
        Log.d(TAG, ">>>>>>>>>>>>>>>>shareSwtichCommSpeed close");
        MyExport.shareSwtichCommSpeed(0);
    }

    @Override
    public void select() {
        MyExport.setComm(4);
    }

    @Override
    public boolean isAvailable(boolean needInitBox) {
        // An unopened channel reports false without touching MyExport.
        if (!isOpened()) {
            return false;
        }
        Log.e("---->", "SocketLegacyVCIChannel.isAvailable.initializeVCI");
        // Selecting first makes initializeVCI run against type 4.
        select();

        MyExportEnvironment myExportEnvironment = MyExport.getEnvironment();
        boolean res = initializeVCI();
        //初始化VCI失败，需要重新下载固件
        if (!res) {
            // The reset is skipped when there is no environment or the serial number is empty.
            if (myExportEnvironment != null) {
                String serialNo = DeviceCompat.getSerialNo(context);
                if (!TextUtils.isEmpty(serialNo)) {
                    Log.e("---->", "初始化socket失败，重置下载固件状态");
                    myExportEnvironment.setVCIFirmwareDownloaded(serialNo, false);
                }
            }
        } else {
            Log.d(TAG, ">>>>>>>>>>>>>>>>shareSwtichCommSpeed");
            MyExport.shareSwtichCommSpeed(1);
        }
        return res;
    }
}
