/*
 * Client side of the download service, reached by the SERVICE_ACTION intent action through the
 * ClientBaseImpl base. Each public method turns a request into one call on a named API string,
 * with a JSON or plain-text payload and an optional caller id, and returns the base class's
 * boolean result. Progress comes back asynchronously: the converter turns each JSON reply into a
 * DownloadNotification for the IServiceClientNotify passed in.
 */
package com.draronex.diagnostic.fwcom.servicedriver.download;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.fwcom.servicedriver.ClientBaseImpl;
import com.draronex.diagnostic.fwcom.servicedriver.IServiceClientNotify;
import com.draronex.diagnostic.fwcom.servicedriver.IServiceInvokeNotificationConverter;

public class DownloadServiceClient extends ClientBaseImpl<DownloadParameter, DownloadNotification> {
    private static final String TAG = "DownloadServiceClient";
    public static final String DEFAULT_NAME = "DownloadServiceClient";
    public static final String SERVICE_ACTION = "draronex.service.action.DOWNLOAD";
    public static final String SERVICE_PACKAGE_NAME = "com.draronex.diagnostic";
    public static final String SERVICE_API_DOWNLOAD = "draronex.download.download";
    public static final String SERVICE_API_CANCEL = "draronex.download.cancel";
    public static final String SERVICE_API_CANCEL_ALL = "draronex.download.cancelall";
    /**
     * Shared by every client instance; it parses with fastjson, so the notifications it produces
     * are unpooled.
     */
    private static final IServiceInvokeNotificationConverter<DownloadNotification> converter = new IServiceInvokeNotificationConverter<DownloadNotification>() {
        @Override
        public DownloadNotification convertFromJSON(String json) {
            return JSON.parseObject(json, DownloadNotification.class);
        }
    };

    public DownloadServiceClient(Context context, IServiceClientNotify notify) {
        super(context, SERVICE_ACTION, notify, converter);
        setName(DEFAULT_NAME);
    }

    /**
     * Overloads without an id pass an empty string as the id.
     */
    public boolean download(DownloadParameter parameter) {
        return download(parameter, "");
    }

    /**
     * Requests with no URLs are rejected locally with false and never reach the service; parameter
     * must not be null.
     */
    public boolean download(DownloadParameter parameter, String id) {
        if (!parameter.isValid()) {
            return false;
        }
        return call(SERVICE_API_DOWNLOAD, parameter.toJson(), id);
    }

    public boolean cancel(String url) {
        return cancel(url, "");
    }

    public boolean cancel(String url, String id) {
        return call(SERVICE_API_CANCEL, url, id);
    }

    public boolean cancelAll() {
        return cancelAll("");
    }

    /**
     * Sends no payload; only the API name and id tell the service what to do.
     */
    public boolean cancelAll(String id) {
        return call(SERVICE_API_CANCEL_ALL, null, id);
    }
}
