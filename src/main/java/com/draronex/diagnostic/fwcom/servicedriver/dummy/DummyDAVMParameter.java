/*
 * A pooled parameter record with app id, message type, code, content and time, taken from a Netty
 * Recycler by newInstance and returned by recycle. toString flattens the fields into one
 * comma-separated line, formatting the time as "yyyy-MM-dd HH:mm:ss".
 */
package com.draronex.diagnostic.fwcom.servicedriver.dummy;

import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.diagnostic.fwcom.MiscUtils;

import io.netty.util.Recycler;

import java.io.Serializable;
import java.util.Date;

public class DummyDAVMParameter implements Serializable {

    private static final Recycler<DummyDAVMParameter> RECYCLER = new Recycler<DummyDAVMParameter>() {

        @Override
        protected DummyDAVMParameter newObject(Handle<DummyDAVMParameter> handle) {
            // Called only when the pool is empty; the stored handle lets recycle return the
            // instance.
            DummyDAVMParameter instance = new DummyDAVMParameter();
            instance.recyclerHandle = handle;
            return instance;
        }
    };

    /**
     * Kept out of JSON so serialized parameters carry only the message fields.
     */
    @JSONField(serialize = false, deserialize = false)
    private Recycler.Handle<DummyDAVMParameter> recyclerHandle;

    public static DummyDAVMParameter newInstance() {
        return RECYCLER.get();
    }


    private String appId;

    private int messageType;

    private int messageCode;

    private Object messageContent;

    private Date messageTime;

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

    @Override
    public String toString() {
        // Example: appId "app1", type 2, code 5, content "x" and no time give "app1,2,5,x,"; a
        // null appId prints as "null" and a null content as empty. Commas inside the content are
        // not escaped.
        return String.format("%s,%d,%d,%s,%s",
                appId,
                messageType,
                messageCode,
                (messageContent != null ? messageContent.toString() : ""),
                (messageTime != null ? MiscUtils.formatDate(messageTime, "yyyy-MM-dd HH:mm:ss") : "")
        );
    }

    public void recycle() {
        appId = null;
        messageType = 0;
        messageCode = 0;
        messageContent = null;
        messageTime = null;
        // Fields are reset before returning to the pool so the next newInstance starts clean;
        // instances made with the plain constructor are only reset.
        if (recyclerHandle != null) {
            recyclerHandle.recycle(this);
        }
    }

}
