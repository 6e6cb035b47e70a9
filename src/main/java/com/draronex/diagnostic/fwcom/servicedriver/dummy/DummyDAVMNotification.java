/*
 * A pooled notification record carrying an app id, message type, code, content and time, reused
 * through a Netty Recycler. newInstance takes an object from the pool or creates one that
 * remembers its pool handle. onRecycle resets every field and hands the object back to the pool.
 * The handle is kept out of JSON, and JSON output is delegated to the inherited custom string
 * form.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dummy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.diagnostic.fwcom.DateTimeUtils;
import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;

import io.netty.util.Recycler;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DummyDAVMNotification extends ServiceInvokeNotification implements Serializable {

    public static SimpleDateFormat simpleDateFormat = DateTimeUtils.getSimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private String appId;

    private int messageType;

    private int messageCode;

    private Object messageContent;

    private Date messageTime;

    private static final Recycler<DummyDAVMNotification> RECYCLER = new Recycler<DummyDAVMNotification>() {

        @Override
        protected DummyDAVMNotification newObject(Handle<DummyDAVMNotification> handle) {
            DummyDAVMNotification instance = new DummyDAVMNotification();
            instance.recyclerHandle = handle;
            return instance;
        }
    };

    /**
     * Excluded from JSON in both directions, so the pool handle is never written to or read from a
     * message.
     */
    @JSONField(serialize = false, deserialize = false)
    private Recycler.Handle<DummyDAVMNotification> recyclerHandle;

    public static DummyDAVMNotification newInstance() {
        return RECYCLER.get();
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public int getMessageCode() {
        return messageCode;
    }

    public void setMessageCode(int messageCode) {
        this.messageCode = messageCode;
    }

    public Object getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(Object messageContent) {
        this.messageContent = messageContent;
    }

    public Date getMessageTime() {
        return messageTime;
    }

    public void setMessageTime(Date messageTime) {
        this.messageTime = messageTime;
    }

    public static DAVMNotification parseFromJson(String json) {
        // Parses into the DAVMNotification type rather than this pooled type, so the result does
        // not come from the pool.
        return JSON.parseObject(json, DAVMNotification.class);
    }

    @Override
    public String toJson() {
        return toCustomizedString();
    }

    @Override
    protected void onRecycle() {
        appId = null;
        messageType = 0;
        messageCode = 0;
        messageContent = null;
        messageTime = null;
        // Objects built with the plain constructor have no handle, so they are only reset and not
        // pooled. Once recycled, the instance may be handed out again, so callers must drop their
        // reference.
        if (recyclerHandle != null) {
            recyclerHandle.recycle(this);
        }
    }

}
