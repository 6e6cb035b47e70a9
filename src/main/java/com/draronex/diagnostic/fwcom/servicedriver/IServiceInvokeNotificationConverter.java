/*
 * Turns a notification JSON string from the service into the client's typed notification object.
 */
package com.draronex.diagnostic.fwcom.servicedriver;

import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;

public interface IServiceInvokeNotificationConverter<TData extends ServiceInvokeNotification> {
    TData convertFromJSON(String notifyData);
}
