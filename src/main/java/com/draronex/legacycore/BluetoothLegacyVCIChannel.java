/*
 * Opens a Bluetooth link to the diagnostic box, reusing the tty channel's logic. Opening calls
 * MyExport.initConnect with comm index 0 and the channel name, then selects that comm.
 * BluetoothComm reports link loss through the listener callback, which marks the channel closed
 * and posts a close event. isAvailable checks that the channel is open, selects the comm, then
 * runs the inherited VCI initialization.
 */
package com.draronex.legacycore;

import android.content.Context;
import android.util.Log;

import com.ralmezo.platform.BluetoothComm;
import com.ralmezo.platform.MyExport;

//vci的蓝牙通道的类
public class BluetoothLegacyVCIChannel extends TtyLegacyVCIChannel implements IBluetoothCommStateListener {
    Context context;
    private final static String TAG = "Bluetooth";

    public BluetoothLegacyVCIChannel(Context context) {
        super(context);
        this.context = context;
        //设置通道类型为蓝牙
        this.setChannelType(CHANNEL_TYPE_BT);
        // Registers this channel so that onBluetoothCommClosed runs when the Bluetooth link drops.
        BluetoothComm.setStateListener(this);
        BluetoothComm.setContext(context);
    }

    //新建蓝牙通道的时候用的是这个
    public BluetoothLegacyVCIChannel(Context context, String channelName) {
        this(context);
        // The name is set after the base setup, and onOpen later passes it to initConnect to pick
        // the box.
        super.setName(channelName);
    }

    public void supportBle(boolean isSupportBle) {
        BluetoothComm.supportBle(isSupportBle);
    }

    @Override
    protected void onOpen() throws Exception {
        //首先调用初始化连接的方法，传的是0和vci的名字
       boolean isSuccess = MyExport.initConnect(0,this.getName());
        // A false result stops the open with an exception, before comm 0 is selected.
        if (!isSuccess) {
            throw new Exception("no vci channel found.");
        }
        MyExport.setComm(0);
    }

    @Override
    protected void onClose() {
        MyExport.closeComm(0);
    }

    @Override
    public void select() {
        MyExport.setComm(0);
    }

    @Override
    public int read(byte[] data) {
        return 0;
    }

    @Override
    public int write(byte[] data, int offset, int size) {
        return 0;
    }

    @Override
    public void onBluetoothCommClosed(Exception e) {
        // The state is cleared before the comm is closed and listeners are told, so anyone who
        // checks the state during the notice sees the channel as closed.
        this.setState(false);
        onClose();
        postChannelClosed(false, e);
    }

    @Override
    public void onBluetoothCommOpened() {
    }

    //判断蓝牙通道是否可用的
    @Override
    public boolean isAvailable(boolean initBoxAndVerify) {
        // An unopened channel returns false at once, without touching the device.
        if (!isOpened()) {
            return false;
        }
        // Comm 0 is selected first so that initializeVCI runs over the Bluetooth link.
        select();
        Log.d(TAG,">>>>>>>>>>>>>The bluetooth initialization starts");
        return initializeVCI();
    }
}
