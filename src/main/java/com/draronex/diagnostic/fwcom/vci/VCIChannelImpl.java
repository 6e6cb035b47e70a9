/*
 * Base class for a channel that keeps its open state in an atomic flag, records when it was
 * established, and tells registered listeners when it opens or closes. Subclasses do the real work
 * in onOpen, onClose and select, and open and close wrap those hooks with state checks and
 * notifications. The listener list is guarded by a lock object, and each notification loops over a
 * copy of the list.
 */
package com.draronex.diagnostic.fwcom.vci;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class VCIChannelImpl implements IVCIChannel {
    private Context context;
    /**
     * Becomes true before onOpen runs, so isOpened already reports true inside that hook.
     */
    private AtomicBoolean state = new AtomicBoolean(false);
    private String name;
    /**
     * Stays CHANNEL_TYPE_UNKNOWN (0x40) until a subclass calls setChannelType.
     */
    private int type = IVCIChannel.CHANNEL_TYPE_UNKNOWN;


    /**
     * Null until the first successful open, reset on each later open, and not cleared by close.
     */
    private Date establishTime;
    private List<IVCIChannelStateListener> stateListeners;
    private Object stateListenerSyncroot;

    /**
     * Changes the flag directly, without calling the open or close hooks and without notifying
     * listeners.
     */
    public void setStateOpen(boolean isOpened) {
        this.state.set(isOpened);
    }

    protected VCIChannelImpl(Context context) {
        this.context = context;
        this.stateListeners = new ArrayList();
        this.stateListenerSyncroot = new Object();
    }

    protected VCIChannelImpl(Context context, String channelName) {
        this(context);
        this.name = channelName;
    }

    public Context getContext() {
        return this.context;
    }

    protected void setState(boolean isOpen) {
        this.state.set(isOpen);
    }

    protected void setChannelType(int mType) {
        this.type = mType;
    }

    /**
     * Calls listeners on a copy while still holding the lock. A listener that adds or removes
     * listeners on the same thread re-enters the lock without a ConcurrentModificationException.
     * An exception from one listener is printed and the rest are still called.
     */
    protected void postChannelOpened() {
        synchronized (this.stateListenerSyncroot) {
            Iterator<IVCIChannelStateListener> iterator = new ArrayList<>(this.stateListeners).iterator();
            while (iterator.hasNext()) {
                IVCIChannelStateListener listener = iterator.next();
                if (listener != null) {
                    try {
                        listener.onVCIChannelOpened(this);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Copies the list under the lock and calls the listeners outside it.
     */
    protected void postChannelClosed(boolean isManual, Exception exception) {
        ArrayList<IVCIChannelStateListener> list = new ArrayList<>();
        synchronized (this.stateListenerSyncroot) {
            list.addAll(this.stateListeners);
        }
        Iterator<IVCIChannelStateListener> iterator = list.iterator();
        while (iterator.hasNext()) {
            IVCIChannelStateListener listener = iterator.next();
            if (listener != null) {
                try {
                    // Each listener gets its own reason object, so a change one listener makes is
                    // not seen by the next.
                    VCIDevice.ChannelCloseReason reason = new VCIDevice.ChannelCloseReason();
                    reason.isManual = isManual;
                    reason.error = exception;
                    reason.isSwitchChannel = false;
                    listener.onVCIChannelClosed(this, reason);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        list.clear();
    }

    public int getChannelType() {
        return this.type;
    }

    public Date getEstablishTime() {
        return this.establishTime;
    }

    /**
     * A listener that is already present is not added again, so it is notified only once per
     * event.
     */
    public void addStateListener(IVCIChannelStateListener listener) {
        synchronized (this.stateListenerSyncroot) {
            if (!this.stateListeners.contains(listener))
                this.stateListeners.add(listener);
            return;
        }
    }

    public void removeStateListener(IVCIChannelStateListener listener) {
        synchronized (this.stateListenerSyncroot) {
            if (this.stateListeners.contains(listener))
                this.stateListeners.remove(listener);
            return;
        }
    }

    /**
     * When the channel is already open, this returns true without calling onOpen. If onOpen
     * throws, the flag goes back to false and it returns false, with no listeners notified and
     * establishTime left as it was.
     */
    public boolean open() {
        if (this.state.get()) {
            return true;
        }
        this.state.set(true);
        try {
            onOpen();
            this.establishTime = new Date();
            postChannelOpened();
            return true;
        } catch (Exception exception) {
            this.state.set(false);
            return false;
        }
    }

    /**
     * Works only when the channel is open. It clears the flag first, ignores exceptions from
     * onClose, and then always notifies listeners with isManual true and no error.
     */
    public void close() {
        if (this.state.get()) {
            this.state.set(false);
            try {
                onClose();
            } catch (Exception exception) {
            } finally {
                postChannelClosed(true, null);
            }
        }
    }


    public boolean isOpened() {
        return this.state.get();
    }

    public String getName() {
        return this.name;
    }

    protected abstract void onOpen() throws Exception;

    protected abstract void onClose();

    /**
     * 保存现在选定的通道类型
     */
    public abstract void select();

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Ignores the argument and just reports whether the channel is open.
     */
    public boolean isAvailable(boolean isInitBox) {
        return isOpened();
    }
}
