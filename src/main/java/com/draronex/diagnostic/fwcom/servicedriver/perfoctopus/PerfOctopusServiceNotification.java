/*
 * Result notification from the performance service, carrying a collect-success flag and pooled
 * through a Netty Recycler. newInstance takes an object from the pool with its handle attached.
 * onRecycle resets the flag and returns the object to the pool through that handle.
 */
package com.draronex.diagnostic.fwcom.servicedriver.perfoctopus;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;

import io.netty.util.Recycler;

import java.io.Serializable;

public class PerfOctopusServiceNotification extends ServiceInvokeNotification implements Serializable {

    private static final Recycler<PerfOctopusServiceNotification> RECYCLER
            = new Recycler<PerfOctopusServiceNotification>() {
        @Override
        protected PerfOctopusServiceNotification newObject(Handle<PerfOctopusServiceNotification> handle) {

            PerfOctopusServiceNotification pt = new PerfOctopusServiceNotification();
            pt.recyclerHandle = handle;
            return pt;
        }
    };

    public static PerfOctopusServiceNotification newInstance() {
        return RECYCLER.get();
    }

    private boolean isCollectOK;

    public boolean isCollectOK() {
        return isCollectOK;
    }

    public void setCollectOK(boolean ok) {
        isCollectOK = ok;
    }

    /**
     * Excluded from JSON, so the pool handle is neither written out nor expected in incoming text.
     */
    @JSONField(serialize = false, deserialize = false)
    private Recycler.Handle<PerfOctopusServiceNotification> recyclerHandle;

    public static PerfOctopusServiceNotification parseJson(String json){
        return JSON.parseObject(json, PerfOctopusServiceNotification.class);
    }

    @Override
    protected void onRecycle() {
        isCollectOK = false;

        // Objects built by parseJson or by the converter never get a handle, so recycling them
        // only resets the flag.
        if (this.recyclerHandle != null) {
            recyclerHandle.recycle(this);
        }
    }
}
