package com.draronex.diagnostic.fwcom.servicedriver;

import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;

/**
 * 服务对应的App客户端实现类必须实现该接口
 *
 */
public interface IClient<TData extends ServiceInvokeNotification> {

    /**
     * 获取客户端ID
     *
     * @return
     */
    long getId();

    /**
     * 获取通知action
     *
     * @return
     */
    String getNotifyAction();

    /**
     * 获取App名称
     *
     * @return
     */
    String getName();

    /**
     * 服务通知
     *
     * @param data 服务通知数据
     */
    void serviceNotify(TData data);

}
