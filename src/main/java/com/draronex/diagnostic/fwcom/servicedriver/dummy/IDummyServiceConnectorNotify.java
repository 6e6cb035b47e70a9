/*
 * Listener told when a service becomes available as an IDummyServiceInterface or when its
 * component disconnects.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dummy;

import android.content.ComponentName;

public interface IDummyServiceConnectorNotify {

    public void onServiceConnected(IDummyServiceInterface service);
    public void onServiceDisconnected(ComponentName componentName);
}
