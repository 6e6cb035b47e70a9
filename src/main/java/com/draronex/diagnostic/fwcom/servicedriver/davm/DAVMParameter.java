/*
 * Holds one message sent to the DAVM service and converts it to and from a five-field comma line:
 * appId, type, code, content as hex, and time as yyyy-MM-dd HH:mm:ss. Instances come from a Netty
 * Recycler pool. parseFromJson takes one from that pool, and recycle clears the fields and gives
 * it back.
 */
package com.draronex.diagnostic.fwcom.servicedriver.davm;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.diagnostic.fwcom.DateTimeUtils;
import com.draronex.diagnostic.fwcom.MiscUtils;

import io.netty.util.Recycler;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

@lombok.Getter
@lombok.Setter
public class DAVMParameter implements Serializable {

    private static final Recycler<DAVMParameter> RECYCLER = new Recycler<DAVMParameter>() {
        @Override
        protected DAVMParameter newObject(Handle<DAVMParameter> handle) {
            DAVMParameter instance = new DAVMParameter();
            instance.recyclerHandle = handle;
            return instance;
        }
    };

    public static DAVMParameter newInstance() {
        return RECYCLER.get();
    }

    private String appId;
    private int messageType;
    private int messageCode;
    private byte[] messageContent;
    private Date messageTime;

    @lombok.Getter(lombok.AccessLevel.NONE)
    @lombok.Setter(lombok.AccessLevel.NONE)
    @JSONField(serialize = false, deserialize = false)
    private Recycler.Handle<DAVMParameter> recyclerHandle;

    public static DAVMParameter parseFromJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        // The -1 limit keeps trailing empty fields, so "app,1,2,," splits into five segments with
        // empty content and time. Without it the split would give three segments and the line
        // would be rejected.
        String[] segments = json.split(",", -1);
        if (null == segments || segments.length != 5) {
            return null;
        }

        int i = 0;
        DAVMParameter ret = newInstance();
        ret.appId = segments[i++];
        ret.messageType = Integer.valueOf(segments[i++]);
        ret.messageCode = Integer.valueOf(segments[i++]);

        // An empty content field stands for no bytes, matching toString, which writes nothing for
        // null or zero-length content.
        if (TextUtils.isEmpty(segments[i])) {
            ret.messageContent = null;
        } else {
            ret.messageContent = MiscUtils.hexStringToByteArray(segments[i]);
        }
        i += 1;

        // Empty or unparsable time falls back to the current time, so the result always has a
        // messageTime.
        if (TextUtils.isEmpty(segments[i])) {
            ret.messageTime = new Date();
        } else {
            try {
                ret.messageTime = DateTimeUtils.getSimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(segments[i]);
            } catch (ParseException e) {
                e.printStackTrace();
                ret.messageTime = new Date();
            }
        }
        return ret;
    }

    @Override
    public String toString() {
        // Field order must match parseFromJson. For example, appId app, type 1, code 2, no content
        // and no time gives "app,1,2,,".
        return String.format(Locale.ENGLISH, "%s,%d,%d,%s,%s",
                appId, messageType, messageCode,
                messageContent == null || messageContent.length == 0 ? "" : MiscUtils.byteArrayToHexString(messageContent),
                messageTime == null ? "" : MiscUtils.formatDate(messageTime, "yyyy-MM-dd HH:mm:ss"));
    }

    public void recycle() {
        this.appId = null;
        this.messageType = 0;
        this.messageCode = 0;
        this.messageContent = null;
        this.messageTime = null;
        if (null != recyclerHandle) {
            recyclerHandle.recycle(this);
        }
    }
}
