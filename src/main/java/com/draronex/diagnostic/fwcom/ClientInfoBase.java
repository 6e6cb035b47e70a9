/*
 * Plain mutable record for one registered client, pairing its id and client handle with
 * registration metadata, caller-supplied state and the client's own notification queue and
 * scheduler. Fields start as null or 0, change only through the setters and are not validated.
 */
package com.draronex.diagnostic.fwcom;

import java.util.Date;

public class ClientInfoBase<TClient> {
    /**
     * Key used by ClientContainer.register. Changing it after registration does not move the entry
     * already stored in the container.
     */
    private long id;
    /**
     * 客户端通知动作
     */
    private String notifyAction;
    /**
     * 客户端接口
     */
    private TClient client;
    /**
     * 客户端注册时间
     */
    private  Date registeredTime;
    /**
     * 客户端用户自定义数据
     */
    private Object userState;

    /**
     * 通知队列
     */
    private ServiceInvokeNotificationQueue notificationQueue;

    /**
     * 调用通知调度器
     */
    private ServiceInvokeNotificationScheduler notificationScheduler;

    /**
     * 客户端ID
     */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * 客户端通知动作
     */
    public String getNotifyAction() {
        return notifyAction;
    }

    public void setNotifyAction(String notifyAction) {
        this.notifyAction = notifyAction;
    }

    /**
     * 客户端接口
     */
    public TClient getClient() {
        return client;
    }

    public void setClient(TClient client) {
        this.client = client;
    }

    /**
     * 客户端注册时间
     */
    public Date getRegisteredTime() {
        return registeredTime;
    }

    /**
     * Stores the given Date reference as is, so later changes to that Date object show through
     * getRegisteredTime.
     */
    public void setRegisteredTime(Date registeredTime) {
        this.registeredTime = registeredTime;
    }

    /**
     * 客户端用户自定义数据
     */
    public Object getUserState() {
        return userState;
    }

    public void setUserState(Object userState) {
        this.userState = userState;
    }

    /**
     * 通知队列
     */
    public ServiceInvokeNotificationQueue getNotificationQueue() {
        return notificationQueue;
    }

    public void setNotificationQueue(ServiceInvokeNotificationQueue notificationQueue) {
        this.notificationQueue = notificationQueue;
    }

    /**
     * 调用通知调度器
     */
    public ServiceInvokeNotificationScheduler getNotificationScheduler() {
        return notificationScheduler;
    }

    public void setNotificationScheduler(ServiceInvokeNotificationScheduler notificationScheduler) {
        this.notificationScheduler = notificationScheduler;
    }
}
