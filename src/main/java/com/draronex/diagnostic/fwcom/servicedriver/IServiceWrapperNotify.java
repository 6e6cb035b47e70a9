/*
 * ServiceWrapper calls these when registration with the bound service succeeds and when a
 * registered connection ends, so the owner can track its bound state.
 */
package com.draronex.diagnostic.fwcom.servicedriver;

import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;

import java.io.Serializable;

public interface IServiceWrapperNotify {

    /**
     * 服务绑定成功
     */
    void onServiceBund(ServiceWrapper<? extends Serializable, ? extends ServiceInvokeNotification> serviceWrapper);

    /**
     * 服务已经解绑
     */
    void onServiceUnbund(ServiceWrapper<? extends Serializable, ? extends ServiceInvokeNotification> serviceWrapper);

}
