/*
 * Samples network byte counters on two independent timers and reports to listeners: one turns each
 * period's received-byte delta into a per-second speed string, the other classifies each period as
 * a strong or weak signal against a byte threshold. Both timers read device-wide receive totals,
 * not this app's uid. Callers configure it through chained setters, then switch each timer with
 * isStartMonitoring and isStartSignalListion; delay and period are read when a timer starts.
 * Stopping a timer drops its listener and resets its option flag, so both must be set again before
 * restarting. Separately, per-uid traffic totals come from /proc/uid_stat or TrafficStats.
 */
package com.draronex.diagnostic.fwcom.net;

import android.content.Context;
import android.net.TrafficStats;
import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.FormatUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 網絡監聽實現類
 *
 */
public class NetworkInterfaceManager implements INetworkSpeedListener {

    /**
     * mTimer drives speed reports and mStrengthTimer strength reports; each runs callbacks on its own
     * Timer thread, not the UI thread.
     */
    private Timer mTimer, mStrengthTimer;
    private NetworkSpeedListener listener;
    private INetworkStrengthListener iStrengthListener;
    private long delayTime = 100;//网络延时执行，单位ms
    private long recycleTime = 1500;//监听间隔（回调间隔，单位ms）
    private long critical = 100;//网络信号是强或弱的临界值
    private boolean isStartCritical = false;//是否开启强弱网的监听
    /**
     * Receive total at the previous speed sample; zero means no sample yet.
     */
    private long preRxBytes = 0;//流量
    /**
     * Same as preRxBytes but owned by the strength timer, so the two deltas never disturb each
     * other.
     */
    private long preStrengthRxBytes = 0;

    /**
     * When false, speeds are always shown in KB/s; when true, bytes2kb picks B, KB, MB or GB.
     */
    private boolean isAutoTransfUnit = false;

    /**
     * App uid used by the per-uid traffic readers.
     */
    private int uid;

    public NetworkInterfaceManager(Context mContext) {
        this.uid = DeviceCompat.getUid(mContext);
    }

    /**
     * 实例化网络获取监听实例
     */
    public NetworkInterfaceManager setNetworkSpeedListener(NetworkSpeedListener networkSpeedListener) {
        this.listener = networkSpeedListener;
        return this;
    }

    /**
     * 获取当前网络的强弱
     */
    public NetworkInterfaceManager setNetworkStrengthListener(INetworkStrengthListener strengthListener) {
        this.iStrengthListener = strengthListener;
        return this;
    }

    /**
     * 是否开启监听
     */
    public NetworkInterfaceManager isStartMonitoring(boolean isStart) {
        if (isStart) {
            onNetSpeedListenerStart();
        } else {
            onNetSpeedListenerStop();
        }
        return this;
    }

    /**
     * 监听强/弱网的开关
     * @param isStart
     */
    public NetworkInterfaceManager isStartSignalListion(boolean isStart) {
        if (isStart) {
            onStrengthListenerStart();
        } else {
            onStrengthListenerStop();
        }
        return this;
    }

    /**
     * 若开始监听的话，设置是否自动转换单位
     *
     * @param isAutoTransfUnit
     */
    public NetworkInterfaceManager isAutoTransfUnit(boolean isAutoTransfUnit) {
        this.isAutoTransfUnit = isAutoTransfUnit;
        return this;
    }


    /**
     * 设置是否开启强弱网延时的监听
     */
    public NetworkInterfaceManager setCriticalValueStart(int criticalValue) {
        // Once set, each strength tick compares its byte delta with criticalValue; until then every
        // tick reports weak.
        isStartCritical = true;
        critical = criticalValue;
        return this;
    }

    /**
     * 设置初始化的网络数据第一次回调的延时时间，默认是100毫秒
     *
     * @param delayTime : 毫秒
     * @return
     */
    public NetworkInterfaceManager setDelayTime(long delayTime) {
        this.delayTime = delayTime;
        return this;
    }

    /**
     * 设置网络信号监测的回调周期，默认1500毫秒
     *
     * @param recycleTime 毫秒
     */
    public NetworkInterfaceManager setRecycleTime(long recycleTime) {
        this.recycleTime = recycleTime;
        return this;
    }

    /**
     * 获取总流量
     * @return totalPackets
     */
    public long getTrafficInfo() {
        // Returns -1 if either direction is unsupported; otherwise the sum, for example 3000
        // received plus 500 sent gives 3500.
        long rcv = getRcvTraffic();
        long snd = getSndTraffic();
        if (rcv < 0 || snd < 0) {
            return UNSUPPORTED;
        }
        return rcv + snd;
    }

    /***
     * 获取当前应用接收流量,单位 bytes
     */
    public long getRcvTraffic() {
        // The TrafficStats value serves as the support check and as the fallback when the /proc
        // file cannot be read; a readable file wins over it.
        long rcv = TrafficStats.getUidRxBytes(this.uid);
        if (rcv == UNSUPPORTED) return UNSUPPORTED;
        long totalPackets = 0;
        String receiPath = "/proc/uid_stat/" + this.uid + "/tcp_rcv";
        try (RandomAccessFile rafReceivePacket = new RandomAccessFile(receiPath, "r")) {
            totalPackets = Long.parseLong(rafReceivePacket.readLine());
        } catch (IOException e) {
            e.printStackTrace();
            // Only IOException falls back to the TrafficStats value here, while getSndTraffic
            // catches every Exception.
            return rcv;
        }
        return totalPackets;
    }

    /***
     * 获取当前应用发送流量,单位 bytes
     */
    public long getSndTraffic() {
        long snd = TrafficStats.getUidTxBytes(this.uid);
        if (snd == UNSUPPORTED) return UNSUPPORTED;
        long totalPackets = 0;
        String sendPath = "/proc/uid_stat/" + this.uid + "/tcp_snd";
        try (RandomAccessFile rafSendPacket = new RandomAccessFile(sendPath, "r")) {
            totalPackets = Long.parseLong(rafSendPacket.readLine());
        } catch (Exception e) {
            e.printStackTrace();
            return snd;
        }
        return totalPackets;
    }

    /**
     * 获取接收网络数据（byte）
     */
    public static long getNetworkRxBytes() {
        return TrafficStats.getTotalRxBytes();
    }

    /**
     * 发送网络数据（byte）
     */
    public static long getNetworkTxBytes() {
        return TrafficStats.getTotalTxBytes();
    }

    /**
     * 获取实时网络下载速率(byte/s)
     */
    public double getNetSpeed() {
        long nowTotalRxBytes = getNetworkRxBytes();
        // On the first call the field is still zero, so it is seeded with the current total and
        // the result is 0.
        if (preRxBytes == 0) {
            preRxBytes = nowTotalRxBytes;
        }
        // This is the byte delta since the previous call, not divided by elapsed time.
        long netSpeed = nowTotalRxBytes - preRxBytes;
        preRxBytes = nowTotalRxBytes;
        return netSpeed;
    }

    @Override
    public void onNetSpeedListenerStart() {
        //计算速率
        if (mTimer == null) {
            mTimer = new Timer();
            // Captured once, so calling setRecycleTime after start changes neither the schedule
            // nor this scaling; the task first runs after delayTime ms and then every recycleTime
            // ms.
            final long period = recycleTime;
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Scales the per-period delta to bytes per second, for example 1536000 bytes
                    // in a 1500 ms period gives 1024000, shown as 1000.0KB/s.
                    double netspeed = Math.round(getNetSpeed() * 1000d / period);
                    String netSpeeString;
                    if (netspeed == 0) {
                        netSpeeString = "0";
                    } else {
                        // A true second argument forces KB/s, so only auto-unit mode passes false.
                        netSpeeString = bytes2kb(netspeed, isAutoTransfUnit ? false : true);
                    }

                    // only report when the value changed
                    if (isNextSend(netSpeeString)) {
                        // Copied to a local because stopping on the caller's thread can clear the
                        // field while this runs on the timer thread.
                        NetworkSpeedListener speedListener = listener;
                        if (speedListener != null) {
                            speedListener.calback(netSpeeString);
                        }
                    }
                }
            }, delayTime, recycleTime);
        }
    }

    private String tempNetwork;

    /**
     * Returns true and records the string only when it differs from the last one; the first call
     * always reports because tempNetwork starts null.
     */
    private boolean isNextSend(String netSpeeString) {
        boolean unchanged = TextUtils.equals(tempNetwork, netSpeeString);
        if (!unchanged) {
            tempNetwork = netSpeeString;
        }
        return !unchanged;
    }

    private static final double KB = 1024;
    private static final double MB = KB * KB;
    private static final double GB = MB * KB;

    private static final int UNSUPPORTED = -1;

    private String bytes2kb(double size, boolean defUnit) {
        // The pattern keeps one decimal and drops a leading zero, so 512 bytes in KB mode prints
        // .5KB/s.
        DecimalFormat format = FormatUtils.getDecimalFormat("###.0");
        if (defUnit) {
            double kb = size / KB;
            return format.format(kb) + "KB/s";
        }
        // Tries the largest unit first: 5242880 B/s is below 1 GB, then gives 5.0MB/s.
        double gb = size / GB;
        if (gb >= 1) {
            return format.format(gb) + "GB/s";
        }
        double mb = size / MB;
        if (mb >= 1) {
            return format.format(mb) + "MB/s";
        }
        double kb = size / KB;
        if (kb >= 1) {
            return format.format(kb) + "KB/s";
        }
        // Below 1024 the raw double is concatenated without the decimal format, for example
        // 300.0B/s.
        return size + "B/s";
    }

    @Override
    public void onNetSpeedListenerStop() {
        // Resetting the unit flag means a restarted timer reports in KB/s until
        // isAutoTransfUnit(true) is called again.
        isAutoTransfUnit = false;
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (listener != null) {
            listener = null;
        }
    }

    @Override
    public void onStrengthListenerStart() {
        //强弱网猜测的监听,依然监听网络数据
        if (mStrengthTimer == null) {
            mStrengthTimer = new Timer();
            mStrengthTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // Same device-wide counter as the speed timer, with its own previous value;
                    // the first tick seeds it and sees a delta of 0.
                    long nowTotalRxBytes = getNetworkRxBytes();
                    if (preStrengthRxBytes == 0) {
                        preStrengthRxBytes = nowTotalRxBytes;
                    }
                    double netspeed = nowTotalRxBytes - preStrengthRxBytes;
                    preStrengthRxBytes = nowTotalRxBytes;
                    INetworkStrengthListener strengthListener = iStrengthListener;
                    if (strengthListener != null) {
                        if (!isStartCritical) {//未开启强弱网延迟监听，默认是弱网
                            strengthListener.isWeakSignal();
                        } else {
                            //大于临界值默认是强网
                            if (netspeed > critical) {
                                strengthListener.isStrongSignal();
                            } else {
                                strengthListener.isWeakSignal();
                            }
                        }
                    }
                }
            }, delayTime, recycleTime);
        }
    }

    @Override
    public void onStrengthListenerStop() {
        // After this, a restarted strength timer reports weak on every tick until
        // setCriticalValueStart is called again.
        isStartCritical = false;
        if (mStrengthTimer != null) {
            mStrengthTimer.cancel();
            mStrengthTimer = null;
        }
        if (iStrengthListener != null) {
            iStrengthListener = null;
        }
    }

    /**
     * Receives the formatted speed string on the timer thread, only when it differs from the
     * previous report.
     */
    public interface NetworkSpeedListener {
        void calback(String netSpeed);
    }
}
