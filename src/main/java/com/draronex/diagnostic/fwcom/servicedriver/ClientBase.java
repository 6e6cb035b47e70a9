/*
 * Holds the identity a client presents to the service: a name, a numeric id and the notify action.
 * Each is set through a setter and read back through the IClient getters, with no other state.
 */
package com.draronex.diagnostic.fwcom.servicedriver;

import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;

public abstract class ClientBase<TData extends ServiceInvokeNotification> implements IClient<TData> {

    private String name;

    private long id;

    /**
     * 返回App ID
     * @return
     */
    public long getId() {
        return id;
    }

    /**
     * 用于接收service通知结果的广播action
     */
    private String notifyAction;

    @Override
    public String getNotifyAction() {
        return notifyAction;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setNotifyAction(String notifyAction) {
        this.notifyAction = notifyAction;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
