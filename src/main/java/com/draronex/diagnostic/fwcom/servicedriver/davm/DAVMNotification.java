/*
 * Carries one DAVM service notification, pooled through a Netty Recycler so newInstance reuses
 * cleared objects. toCustomizedString appends five fields to the base class's text, joined by
 * ";@;", and fromCustomizedString reads them back in the same order after the base class consumes
 * its leading segments, so the two must change together. toJson returns this delimited text, while
 * parseFromJson expects real JSON.
 */
package com.draronex.diagnostic.fwcom.servicedriver.davm;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.diagnostic.fwcom.DateTimeUtils;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;

import io.netty.util.Recycler;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@lombok.Getter
@lombok.Setter
public class DAVMNotification extends ServiceInvokeNotification implements Serializable {

    /**
     * Recycler.get() calls newObject only when the pool is empty; the stored handle is what lets
     * onRecycle return this object to the pool.
     */
    private static final Recycler<DAVMNotification> RECYCLER = new Recycler<DAVMNotification>() {
        @Override
        protected DAVMNotification newObject(Handle<DAVMNotification> handle) {
            DAVMNotification instance = new DAVMNotification();
            instance.recyclerHandle = handle;
            return instance;
        }
    };

    public static DAVMNotification newInstance() {
        return RECYCLER.get();
    }

    private String appId;
    private int messageType;
    private int messageCode;
    private String messageContent;
    private Date messageTime;

    @lombok.Getter(lombok.AccessLevel.NONE)
    @lombok.Setter(lombok.AccessLevel.NONE)
    @JSONField(serialize = false, deserialize = false)
    private Recycler.Handle<DAVMNotification> recyclerHandle;

    @Override
    public String toJson() {
        return toCustomizedString();
    }

    @Override
    public String toCustomizedString() {
        String basic = super.toCustomizedString();
        if (TextUtils.isEmpty(basic)) {
            return null;
        }

        // String.format writes a null appId or messageContent as the text null, and
        // fromCustomizedString passes those segments through nullIfNullText.
        return String.format(Locale.ENGLISH, "%s;@;%s;@;%s;@;%s;@;%s;@;%s",
                basic,
                appId, messageType, messageCode, messageContent,
                MiscUtils.formatDate(messageTime, "yyyy-MM-dd HH:mm:ss"));
    }

    public static DAVMNotification parseFromJson(String json) {
        return JSON.parseObject(json, DAVMNotification.class);
    }

    public static DAVMNotification fromCustomizedString(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        String[] segments = json.split(";@;");
        DAVMNotification ret = new DAVMNotification();
        // The returned index is the first segment after the base fields. A non-numeric type or
        // code segment throws NumberFormatException.
        int i = ServiceInvokeNotification.fromCustomizedString(segments, ret);

        ret.appId = nullIfNullText(segments[i++]);
        ret.messageType = Integer.valueOf(segments[i++]);
        ret.messageCode = Integer.valueOf(segments[i++]);
        ret.messageContent = nullIfNullText(segments[i++]);

        try {
            ret.messageTime = DateTimeUtils.getSimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(segments[i++]);
        } catch (ParseException e) {
            e.printStackTrace();
            // An unparsable time falls back to the current time instead of failing the record.
            ret.messageTime = new Date();
        }

        return ret;
    }

    /**
     * The pattern must match the one toCustomizedString formats with. SimpleDateFormat is not
     * thread-safe, so parsing uses a fresh instance, not this shared one.
     */
    public static SimpleDateFormat simpleDateFormat = DateTimeUtils.getSimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    protected void onRecycle() {
        // Fields are cleared before the handle returns the object, so the next newInstance sees no
        // stale data. Objects made with new have no handle and are only cleared.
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
