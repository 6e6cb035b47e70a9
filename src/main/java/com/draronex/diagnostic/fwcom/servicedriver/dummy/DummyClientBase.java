/*
 * Holds the id, name and notify action that IDummyClient exposes, with public setters to fill them
 * in.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dummy;

public abstract class DummyClientBase implements IDummyClient {

    /**
     * Stays 0 until setId is called.
     */
    private long id;

    private String name;

    private String notifyAction;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public String getNotifyAction() {
        return notifyAction;
    }

    public void setNotifyAction(String notifyAction) {
        this.notifyAction = notifyAction;
    }

}
