/*
 * Tracks battery charge and percentage in one BatteryStatus object and pushes it to a single
 * listener. The constructor reads an initial snapshot and notifies the listener at once.
 * registerBatteryStatusMonitor then subscribes this receiver to battery-changed, power-connected
 * and power-disconnected broadcasts, and unregisterBatteryStatusMonitor pairs with it on the same
 * context. Level broadcasts notify only when status or percentage actually change, while plug and
 * unplug events always notify. The same BatteryStatus instance is handed out each time, so holders
 * of it see later updates in place.
 */
package com.draronex.appcore.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;

/**
 * 电池状态监听
 */
public class BatteryStatusMonitor extends BroadcastReceiver {

    public static final String TAG = "BatteryStatus";

    private Context mContext;
    private BatteryStatus mBatteryStatus;
    /**
     * Set by the plug and unplug broadcasts; while true, level broadcasts keep the status at 1
     * even if the reported plug type or state says otherwise.
     */
    private boolean isPowerConnected = false;

    private BatteryStatusMonitor.IBatteryStatusChangedListener iBatteryStatusChangedListener;

    public BatteryStatusMonitor(Context context, IBatteryStatusChangedListener iBatteryStatusChangedListener) {
        this.mContext = context;
        this.iBatteryStatusChangedListener = iBatteryStatusChangedListener;

        // Runs before any registration, so the listener receives the first snapshot from inside
        // the constructor.
        initBatteryStatus();
    }

    private void initBatteryStatus() {
        mBatteryStatus = new BatteryStatus();
        BatteryManager mBatteryManager = (BatteryManager) mContext.getSystemService(Context.BATTERY_SERVICE);
        // Below API 21 nothing is read, so measure stays -1 and status 0; an exception inside the
        // block likewise keeps whatever was set before it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                mBatteryStatus.measure = mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                // Passing a null receiver only fetches the last sticky battery broadcast without
                // subscribing.
                Intent batteryStatus = mContext.registerReceiver(null, ifilter);

                int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // A full battery counts as charging, the same rule the level-broadcast branch
                // uses.
                mBatteryStatus.status = (status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL) ? 1 : 0;
            } catch (Exception ex) {
            }
        }
        Log.i(TAG, "init battery status: " + mBatteryStatus);
        notifyBatteryStatusChanged();
    }

    public BatteryStatus getBatteryStatus() {
        return mBatteryStatus;
    }

    // 注册
    public void registerBatteryStatusMonitor() {
        if (mContext == null) return;
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        iFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        iFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        mContext.registerReceiver(this, iFilter);
    }

    // 取消注册
    public void unregisterBatteryStatusMonitor() {
        if (mContext == null)
            return;
        mContext.unregisterReceiver(this);
    }

    private void notifyBatteryStatusChanged() {
        if (iBatteryStatusChangedListener == null) return;
        iBatteryStatusChangedListener.onBatteryStatusChanged(mBatteryStatus);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
            // 当前电量
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            // 总电量
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // 电池状态
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // 充电方式 -1：未充电
            int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            // 电池健康
            intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);

            //计算电池电量百分比
            int measure = level * 100 / scale;
            //计算电池状态是否处于充电中
            boolean chargingOrFull = status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL;
            // Charging needs both a known plug type and a charging or full state, e.g. USB with a
            // discharging state gives false, leaving the status to isPowerConnected. The
            // percentage above is integer math: level 7 of scale 8 gives 700 / 8 = 87.
            boolean isCharging = ((chargePlug == BatteryManager.BATTERY_PLUGGED_AC)
                    || (chargePlug == BatteryManager.BATTERY_PLUGGED_USB)
                    || (chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS))
                    && (chargingOrFull);
            // 计算充电状态 监听两侧充电状态，只要一侧有充电，充电状态都是充电中
            int batteryStatus = (isPowerConnected || isCharging) ? 1 : 0;
            // isChanged has already written the new values into mBatteryStatus, so returning here
            // only skips the listener call.
            if (mBatteryStatus.isChanged(batteryStatus, measure) == false) return;

        } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
            isPowerConnected = false;
            // Plug events set status directly without comparing, so the notify below fires for
            // them even when the value was already the same.
            mBatteryStatus.status = 0;

        } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
            isPowerConnected = true;
            mBatteryStatus.status = 1;
        }

        notifyBatteryStatusChanged();
    }

    public interface IBatteryStatusChangedListener {
        void onBatteryStatusChanged(BatteryStatus batteryInfo);
    }
}
