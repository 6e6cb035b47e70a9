/*
 * Serializable base for a notification about one service invocation by a client, carrying ids, a
 * cancel flag and error details. It can be written as JSON through fastjson or as a compact string
 * of fields joined by a separator, and fromCustomizedString reads such fields back. recycle resets
 * every field and lets subclasses clear their own through onRecycle, so an instance can be reused.
 */
package com.draronex.diagnostic.fwcom;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.Locale;

public abstract class ServiceInvokeNotification  implements Serializable {
    private long clientId;

    private String serviceName;

    private String invokeId;

    private boolean canceled;

    private boolean hasError;

    private int errorCode;

    private String errorText;

    public boolean isHasError() {
        return hasError;
    }

    public void setHasError(boolean hasError) {
        this.hasError = hasError;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorText() {
        return errorText;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public long getClientId() {
        return clientId;
    }

    public void setClientId(long clientId) {
        this.clientId = clientId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getInvokeId() {
        return invokeId;
    }

    public void setInvokeId(String invokeId) {
        this.invokeId = invokeId;
    }

    public String toJson() {
        return JSON.toJSONString(this);
    }

    @Override
    public String toString() {
        return toJson();
    }

    public static final String CUSTOMIZED_SPLIT_STRING = ";@;";
    public String toCustomizedString() {
        // Writes seven fields in fixed order, with booleans as 1 or 0 and null strings as the text
        // null. For example, clientId 7, serviceName svc, invokeId null, not canceled, hasError
        // true, errorCode 3 and errorText null give 7;@;svc;@;null;@;0;@;1;@;3;@;null.
        return String.format(Locale.ENGLISH, "%s" + CUSTOMIZED_SPLIT_STRING + "%s" + CUSTOMIZED_SPLIT_STRING + "%s" + CUSTOMIZED_SPLIT_STRING + "%s" + CUSTOMIZED_SPLIT_STRING + "%s" + CUSTOMIZED_SPLIT_STRING + "%s" + CUSTOMIZED_SPLIT_STRING + "%s",
                clientId,
                serviceName,
                invokeId,
                canceled ? "1" : "0",
                hasError ? "1" : "0",
                errorCode,
                errorText);
    }

    /**
     * Reads the same seven fields from parts starting at index 0 and returns 7, the index where a
     * subclass can continue with its own fields. Non-numeric id or code text throws
     * NumberFormatException, and fewer than seven parts throw ArrayIndexOutOfBoundsException.
     */
    public static int fromCustomizedString(String[] parts, ServiceInvokeNotification notification) {
        int propLength = 0;
        notification.clientId = Long.valueOf(parts[propLength++]);
        notification.serviceName = nullIfNullText(parts[propLength++]);
        notification.invokeId = nullIfNullText(parts[propLength++]);
        notification.canceled = parts[propLength++].equals("1");
        notification.hasError = parts[propLength++].equals("1");
        notification.errorCode = Integer.valueOf(parts[propLength++]);
        notification.errorText = nullIfNullText(parts[propLength++]);
        return propLength;
    }

    protected static String nullIfNullText(String value) {
        // Undoes the way String.format prints null strings.
        return "null".equals(value) ? null : value;
    }

    protected abstract void onRecycle();

    public void recycle() {
        // clientId goes to -1 rather than 0; onRecycle runs last so subclasses reset their fields
        // after the base ones.
        clientId = -1;
        serviceName = null;
        invokeId = null;
        canceled = false;
        hasError = false;
        errorCode = 0;
        errorText = null;
        onRecycle();
    }

}
