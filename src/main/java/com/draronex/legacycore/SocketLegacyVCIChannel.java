/*
 * Runs a legacy VCI channel over a network socket through native comm type 6. Opening connects to
 * the host held in the channel name and selects type 6; closing marks the channel closed and
 * closes that comm. The constructor registers the channel as the SocketComm state listener. A
 * disconnect report (state 1) closes the channel and notifies channel listeners.
 */
package com.draronex.legacycore;

import android.content.Context;
import android.util.Log;

import com.draronex.diagnostic.fwcom.vci.IClientStateListener;
import com.ralmezo.platform.MyExport;
import com.ralmezo.platform.SocketComm;

public class SocketLegacyVCIChannel extends TtyLegacyVCIChannel implements IClientStateListener {
    private final static String TAG = "SOCKET";
    Context context;

    public SocketLegacyVCIChannel(Context context) {
        super(context);
        this.context = context;
        SocketComm.setStateListener(this);
    }

    /**
     * The host becomes the channel name, and onOpen passes that name to initConnect.
     */
    public SocketLegacyVCIChannel(Context context, String host) {
        this(context);
        setName(host);
        setChannelType(CHANNEL_TYPE_SOCKET);
    }

    /**
     * If the native connect fails, this throws, so the open fails and the comm is not selected.
     */
    @Override
    protected void onOpen() throws Exception {
        if (!MyExport.initConnect(6, getName())) {
            throw new Exception("no vci channel found.");
        }
        MyExport.setComm(6);
        Log.e("---->", "SocketLegacyVCIChannel.onOpen");
    }

    @Override
    protected void onClose() {
        setState(false);
        MyExport.closeComm(6);
    }

    @Override
    public void select() {
        MyExport.setComm(6);
    }

    /**
     * initBox is ignored. The channel is selected first so that initializeVCI talks over the
     * socket comm.
     */
    @Override
    public boolean isAvailable(boolean initBox) {
        if (!isOpened()) {
            return false;
        }
        Log.e("---->", "SocketLegacyVCIChannel.isAvailable.initializeVCI");
        select();
        return initializeVCI();
    }

    @Override
    public void onDeviceState(int state, Exception exception) {
        // state 1: the socket was disconnected
        if (state == 1) {
            // Any other state value is ignored. The channel is marked closed before the native
            // comm is closed and listeners get the closed event along with the exception.
            setState(false);
            onClose();
            postChannelClosed(false, exception);
        }
    }
}
