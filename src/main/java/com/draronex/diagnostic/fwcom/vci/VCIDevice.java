/*
 * Models an abstract vehicle-communication device on top of MachineBase. It holds identity data,
 * one active VCIChannelImpl and a lifecycle state. setChannel attaches a channel only when that
 * channel is open and available, and registers this object as the channel's state listener. It
 * then lets the subclass react through channelChanged and detaches the old channel. Every channel
 * event is passed to the registered VCIDeviceCallback objects while callbackSyncroot is held, so
 * registration and notification share one lock.
 */
package com.draronex.diagnostic.fwcom.vci;

import android.content.Context;

import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.MachineBase;

import java.util.ArrayList;
import java.util.List;

public abstract class VCIDevice extends MachineBase implements IVCIChannelStateListener {

    private static final String TAG = "VCIDevice";

    /**
     * Called on the thread that posts the event, with callbackSyncroot held, so a slow callback
     * holds up every other notification and registration.
     */
    public interface VCIDeviceCallback {
        void onChannelOpened(VCIChannelImpl vciChannel);

        void onChannelClosed(VCIChannelImpl vciChannel, ChannelCloseReason reason);

        void onChannelChanged(VCIChannelImpl oldVciChannel, VCIChannelImpl newVciChannel);
    }

    /**
     * A plain mutable holder passed to callbacks exactly as the channel supplied it; this class
     * neither fills nor checks its fields.
     */
    public static class ChannelCloseReason {
        public boolean isManual;
        public boolean isSwitchChannel;
        public Exception error;
    }

    /**
     * Guarded by callbackSyncroot; addCallback keeps duplicates out, and null entries are skipped
     * during notification.
     */
    private List<VCIDeviceCallback> callbacks;
    private Object callbackSyncroot;

    /**
     * Each callback runs in its own try block, so an exception from one is printed and the
     * remaining callbacks are still notified.
     */
    protected void postChannelOpened(VCIChannelImpl vciChannel) {
        synchronized (callbackSyncroot) {
            for (VCIDeviceCallback callback : callbacks) {
                if (callback != null) {
                    try {
                        callback.onChannelOpened(vciChannel);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    protected void postChannelClosed(VCIChannelImpl vciChannel, ChannelCloseReason reason) {
        synchronized (callbackSyncroot) {
            for (VCIDeviceCallback callback : callbacks) {
                if (callback != null) {
                    try {
                        callback.onChannelClosed(vciChannel, reason);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    protected void postChannelChanged(VCIChannelImpl oldVciChannel, VCIChannelImpl newVciChannel) {
        synchronized (callbackSyncroot) {
            for (VCIDeviceCallback callback : callbacks) {
                if (callback != null) {
                    try {
                        callback.onChannelChanged(oldVciChannel, newVciChannel);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public enum VCIDeviceState {
        Initialized,
        Connecting,
        Connected,
        Closing,
        Closed
    }

    /**
     * Because it is private, only the code here assigns it: Initialized in the constructor,
     * Connected in onStart and Closed in onStop.
     */
    private VCIDeviceState state;
    private Context context;

    private String serialNo;
    private String bluetoothMac;
    private String diagnosisApp;
    private int hardwareType;
    private boolean integrated;

    private VCIChannelImpl channel;

    protected VCIDevice(Context c) {
        context = c;
        integrated = DeviceCompat.isVCIIntegrated(c);
        state = VCIDeviceState.Initialized;
        callbacks = new ArrayList<VCIDeviceCallback>();
        callbackSyncroot = new Object();
    }

    /**
     * Delegates to setChannel with isInitBox true; if the channel is not open and available it
     * stays unattached, and the device is still built with a null channel.
     */
    protected VCIDevice(Context context, VCIChannelImpl channel) {
        this(context);
        setChannel(channel);
    }

    public VCIDeviceState getState() {
        return state;
    }

    /**
     * Returns the live list, not a copy; a subclass that iterates or changes it should first lock
     * getCallbackSyncroot.
     */
    protected List<VCIDeviceCallback> getCallbacks() {
        return callbacks;
    }

    protected Object getCallbackSyncroot() {
        return callbackSyncroot;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public void setHardwareType(int hardwareType) {
        this.hardwareType = hardwareType;
    }

    public boolean isIntegrated() {
        return integrated;
    }

    public int getHardwareType() {
        return hardwareType;
    }

    private String ttyDevice;

    public String getTtyDevice() {
        return ttyDevice;
    }

    public void setTtyDevice(String ttyDevice) {
        this.ttyDevice = ttyDevice;
    }

    public String getBluetoothMac() {
        return bluetoothMac;
    }

    public void setBluetoothMac(String bluetoothMac) {
        this.bluetoothMac = bluetoothMac;
    }

    public void addCallback(VCIDeviceCallback callback) {
        synchronized (callbackSyncroot) {
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }
    }

    public void removeCallback(VCIDeviceCallback callback) {
        synchronized (callbackSyncroot) {
            if (callbacks.contains(callback)) {
                callbacks.remove(callback);
            }
        }
    }

    public Context getContext() {
        return context;
    }

    public IVCIChannel getChannel() {
        return channel;
    }

    public boolean setChannel(VCIChannelImpl channelImpl) {
        return setChannel(channelImpl, true);
    }

    public boolean setChannel(VCIChannelImpl newChannelImpl, boolean isInitBox) {

        // Setting the current channel again does nothing, reports success and posts no events.
        if (this.channel == newChannelImpl) {
            return true;
        }

        // 判断通道是否已打开且可用
        if (null != newChannelImpl && newChannelImpl.isOpened() && newChannelImpl.isAvailable(isInitBox)) {
            // The opened event is posted before the field changes, so a callback that calls
            // getChannel still sees the previous channel.
            postChannelOpened(newChannelImpl);
        } else {

            return false;
        }

        // A null or unusable channel has already returned false, so this method cannot clear the
        // channel; only onVCIChannelClosed does that.
        VCIChannelImpl oldChannelImpl = this.channel;
        this.channel = newChannelImpl;

        // 状态监听器
        newChannelImpl.addStateListener(this);

        // The subclass hook runs while the old channel still has this device as a listener. A
        // changed event is posted only when an old channel existed, so a first attach produces
        // only an opened event.
        channelChanged(oldChannelImpl, newChannelImpl);

        if (oldChannelImpl != null) {
            oldChannelImpl.removeStateListener(this);
            postChannelChanged(oldChannelImpl, newChannelImpl);
        }


        return true;
    }

    protected abstract void channelChanged(VCIChannelImpl oldChannelImpl, VCIChannelImpl newChannelImpl);


    public String getDiagnosisApp() {
        return diagnosisApp;
    }

    public void setDiagnosisApp(String diagnosisApp) {
        this.diagnosisApp = diagnosisApp;
    }

    @Override
    protected void onStart() throws Exception {
        state = VCIDeviceState.Connected;
    }

    @Override
    protected void onStop() {
        state = VCIDeviceState.Closed;
    }

    @Override
    public void onVCIChannelOpened(VCIChannelImpl vciChannel) {
        postChannelOpened(vciChannel);
    }

    @Override
    public void onVCIChannelClosed(VCIChannelImpl vciChannel, ChannelCloseReason reason) {
        // The callbacks run before the field is cleared, so during them getChannel still returns
        // the channel that was current.
        postChannelClosed(vciChannel, reason);
        channel = null;
    }

}
