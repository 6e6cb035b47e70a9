/*
 * On install, gets the shared Bluetooth manager for the given Android context and calls init and
 * then scratch on it; uninstall calls deinit.
 */
package com.draronex.diagnostic.rpc;

import android.content.Context;

import com.draronex.diagnostic.fwcom.bt.BluetoothManager;

public final class RPCGlobalEnv {
    private Context context;
    public RPCGlobalEnv(Context context) {
        this.context = context;
    }

    public void install() {
        BluetoothManager bm = BluetoothManager.getInstance(context);
        bm.init();
        bm.scratch();
    }

    public void uninstall() {
        BluetoothManager bm = BluetoothManager.getInstance(context);
        bm.deinit();
    }
}
