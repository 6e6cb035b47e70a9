/*
 * Notification type for RPC replies that carries a Base64 payload and can be pooled through
 * Netty's Recycler. Pooled objects come from newInstance and go back to the pool when onRecycle
 * runs. Objects parsed from JSON have no handle, so for them onRecycle only clears the payload.
 */
package com.draronex.diagnostic.fwcom.servicedriver.rpc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;

import io.netty.util.Recycler;

import java.io.Serializable;

public class RPCSystemServiceNotification extends ServiceInvokeNotification implements Serializable {
    
    private static final Recycler<RPCSystemServiceNotification> RECYCLER = new Recycler<RPCSystemServiceNotification>() {
        @Override
        protected RPCSystemServiceNotification newObject(
                Recycler.Handle<RPCSystemServiceNotification> handle) {
            RPCSystemServiceNotification notification = new RPCSystemServiceNotification();
            notification.recyclerHandle = handle;
            return notification;
        }
    };
    
    public static RPCSystemServiceNotification newInstance() {
        return RECYCLER.get();
    }
    
    /**
     * Left out of JSON in both directions, so the pool handle never travels with the data.
     */
    @JSONField(deserialize = false, serialize = false)
    private Recycler.Handle<RPCSystemServiceNotification> recyclerHandle;
    
    private String base64Data;
    
    public String getBase64Data() {
        return base64Data;
    }
    
    public void setBase64Data(String base64Data) {
        this.base64Data = base64Data;
    }
    
    /**
     * Builds a new, unpooled instance on every call.
     */
    public static RPCSystemServiceNotification parseJson(String json) {
        return JSON.parseObject(json, RPCSystemServiceNotification.class);
    }
    
    @Override
    protected void onRecycle() {
        base64Data = null;
        if (recyclerHandle != null)
            recyclerHandle.recycle(this);
    }
}
