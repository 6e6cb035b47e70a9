/*
 * Turns system Bluetooth broadcasts into the integer codes below and hands each code to an
 * optional IBluetoothStateListener. onStart registers the inner receiver for adapter state, ACL
 * connect and disconnect, and bond changes. onReceive posts each mapped code to the schedule
 * handler as an empty message, and handleMessage passes msg.what on to the listener. onStop
 * unregisters the receiver, so it should only follow a successful onStart.
 */
package com.draronex.appcore;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;

import com.draronex.diagnostic.fwcom.ScheduleMachine;

public class BluetoothWatcher extends ScheduleMachine {
    /**
     * These codes travel as Message.what values and are what listeners receive; they differ from
     * the BluetoothAdapter STATE_* constants, which onReceive maps onto them.
     */
    public static final int BLUETOOTH_STATE_OFF = 0; //蓝牙关闭
    public static final int BLUETOOTH_ACTION_ACL_CONNECTED = 1;//蓝牙设备已连接
    public static final int BLUETOOTH_ACTION_ACL_DISCONNECTED = 2;//蓝牙设备断开连接
    public static final int BLUETOOTH_STATE_TURNING_ON = 3;
    public static final int BLUETOOTH_STATE_TURNING_OFF = 4;
    public static final int BLUETOOTH_STATE_ON = 5;  //蓝牙打开
    public static final int BLUETOOTH_BOUND_STATE_CHANGED = 6; //蓝牙绑定状态变化

    /**
     * 广播接收器
     */
    private BluetoothReceiver receiver = null;
    private Context context;

    public interface IBluetoothStateListener{
        void onBluetoothStateChanged(int bluetoothState);
    }

    /**
     * The listener may be null or be replaced at any time; with no listener, handled messages are
     * dropped.
     */
    private IBluetoothStateListener notification;

    @Override
    protected void handleMessage(Message msg) {
        if(notification==null)
        {
            return;
        }
        notification.onBluetoothStateChanged(msg.what);
    }

    public BluetoothWatcher(Context ctx,IBluetoothStateListener callback)
    {
        // Delegates to the single-argument constructor first, so the receiver and context are set
        // before the listener.
        this(ctx);
        notification = callback;
    }

    public BluetoothWatcher(Context ctx){
        super("BluetoothWatcher");
        receiver = new BluetoothReceiver();
        context = ctx;
    }

    public IBluetoothStateListener getNotification() {
        return notification;
    }

    public void setNotification(IBluetoothStateListener notification) {
        this.notification = notification;
    }

    private void notifyManual(int bluetoothState)
    {
        if(notification == null) return;
        notification.onBluetoothStateChanged(bluetoothState);
    }

    @Override
    protected void onStart() throws Exception {
        // The base class starts before the receiver is registered on the context given to the
        // constructor.
        super.onStart();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        context.registerReceiver(receiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        context.unregisterReceiver(receiver);
    }

    /**
     * 监测蓝牙状态广播接收器
     */
    class BluetoothReceiver extends BroadcastReceiver {
        /**
         * This fallback is used when EXTRA_STATE is absent; it matches no case, so nothing is
         * posted.
         */
        int DEFAULT_VALUE_BLUETOOTH = 1000;
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                String action = intent.getAction();
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, DEFAULT_VALUE_BLUETOOTH)) {
                        case BluetoothAdapter.STATE_OFF:
                            getScheduleHandler().sendEmptyMessage(BLUETOOTH_STATE_OFF);
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            getScheduleHandler().sendEmptyMessage(BLUETOOTH_STATE_TURNING_OFF);
                            break;
                        case BluetoothAdapter.STATE_ON:
                            getScheduleHandler().sendEmptyMessage(BLUETOOTH_STATE_ON);
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            getScheduleHandler().sendEmptyMessage(BLUETOOTH_STATE_TURNING_ON);
                            break;
                        default:
                            break;
                    }
                }else if(action.equals(BluetoothDevice.ACTION_ACL_CONNECTED) || action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED))
                {
                    // Both ACL actions share one branch, and the action decides between code 1 and
                    // code 2.
                    getScheduleHandler().sendEmptyMessage(action.equals(BluetoothDevice.ACTION_ACL_CONNECTED) ? BLUETOOTH_ACTION_ACL_CONNECTED : BLUETOOTH_ACTION_ACL_DISCONNECTED);
                }else if(action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
                {
                    getScheduleHandler().sendEmptyMessage(BLUETOOTH_BOUND_STATE_CHANGED);
                }
            }catch (Exception e){
                // Exceptions while mapping are printed and that broadcast is dropped.
                e.printStackTrace();
            }

        }
    }
};
