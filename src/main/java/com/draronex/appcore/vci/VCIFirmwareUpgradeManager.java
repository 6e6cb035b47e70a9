/*
 * Reads the connected VCI's firmware version and type, works out the matching firmware file under
 * the app's files/bins directory, and downloads it to the device on request. getVCIInfo caches its
 * findings in lastVCIInfo and reuses them while a channel is available and a firmware version is
 * known; clear() drops the cache. firmwareUpgrade starts the inherited scheduler if needed and
 * posts one message. That message's handler runs the upgrade, stops the scheduler and reports a
 * code to each listener. The codes are 0 for a successful download, 1 for no channel, 2 for no VCI
 * name or no local file, and 3 for a failed download.
 */
package com.draronex.appcore.vci;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.appcore.ApplicationContext;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.log.DeviceUtil;
import com.draronex.diagnostic.fwcom.vci.VCIChannelImpl;
import com.draronex.legacycore.LegacyVCIDetector;
import com.ralmezo.platform.MyExport;
import com.ralmezo.platform.MyExportEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/// <summary>
/// vci固件升级管理
/// </summary>
public class VCIFirmwareUpgradeManager extends ScheduleMachine {
    private static final String TAG = "FirmwareUpgradeManager";

    private static final int MSG_FIRMWAREUPGRADE = 0;

    /**
     * Shared by getVCIInfo and doFirmewareUpgrade. It is created once and then updated in place,
     * so anyone holding it sees later changes.
     */
    private VCIInformation lastVCIInfo;

    private Context context;

    private List<IVCIFirmwareUpgradeEventListener> listeners;

    private ApplicationContext applicationContext;

    public VCIFirmwareUpgradeManager(ApplicationContext applicationContext) {
        this.listeners = new ArrayList<IVCIFirmwareUpgradeEventListener>();
        this.applicationContext = applicationContext;
        this.context = applicationContext.getContext();
    }

    public void addEventListener(IVCIFirmwareUpgradeEventListener listener) {
        synchronized (this.listeners) {
            if (listener != null && !this.listeners.contains(listener)) {
                this.listeners.add(listener);
            }
        }
    }

    public void removeEventListener(IVCIFirmwareUpgradeEventListener listener) {
        synchronized (this.listeners) {
            if (listener != null && this.listeners.contains(listener)) {
                this.listeners.remove(listener);
            }
        }
    }

    public void clear() {
        this.lastVCIInfo = null;
    }

    /// <summary>
    /// 取得通过usb与vci的连接信息，若未连接先去连接
    /// </summary>
    /// <returns></returns>
    public synchronized VCIInformation getVCIInfo() {
        LegacyVCIDetector legacyVCIDetector = applicationContext.getLegacyVCIDetector();
        List<VCIChannelImpl> usbChannels = legacyVCIDetector.getAvailableChannels();
        //已经连接usb，且有lastVciInfo
        if (usbChannels != null && usbChannels.size() > 0 && this.lastVCIInfo != null && this.lastVCIInfo.vciFwVersion > 0) {
            return this.lastVCIInfo;
        }
        // The tty probe is tried first, and USB only when it finds nothing.
        VCIChannelImpl vchannel = legacyVCIDetector.detectTty();
        if (vchannel == null)
            vchannel = legacyVCIDetector.detectUsb();

        // Without a channel the method still returns this object, which may be empty or may hold
        // values from an earlier connection.
        if (this.lastVCIInfo == null) {
            this.lastVCIInfo = new VCIInformation();
        }
        //刚连上需获取info版本
        if (usbChannels != null && usbChannels.size() > 0) {
            // 未检测到通道时重置通讯方式
            if (vchannel == null) {
                MyExport.setComm(0);
            }

            this.lastVCIInfo.vciFwVersion = MyExport.shareGetVciVersion();
            // Keeps only the low 16 bits, e.g. 0x12345678 becomes 0x5678 and -1 becomes 65535, so
            // the stored version is never negative.
            this.lastVCIInfo.vciFwVersion = this.lastVCIInfo.vciFwVersion & 0xFFFF;
            this.lastVCIInfo.vciType = MyExport.shareGetVciType();
            // The H6ProMaster branch always yields "xvci.bin". Otherwise the type byte is masked
            // to 0..255 and written as two lowercase hex digits, e.g. type 0x1A gives "vci1a.bin"
            // and type -1 gives "vciff.bin". vciName then drops the ".bin" suffix.
            String vciBinName = DeviceUtil.isH6ProMaster() ?
                    String.format(Locale.ENGLISH, "x%s.bin", "vci") :
                    String.format(Locale.ENGLISH, "vci%02x.bin", lastVCIInfo.vciType & 0xFF);

            String vciLocalFile = ContextHolder.getContext().getFilesDir().getAbsolutePath() + "/bins/" + vciBinName;

            short localFwVer = MyExportEnvironment.getVciFirmwareVersionForPath(vciBinName, vciLocalFile);

            this.lastVCIInfo.vciLocalFilePath = vciLocalFile;
            // The local version arrives as a short and is masked the same way, so both versions
            // compare within 0..65535.
            this.lastVCIInfo.localFwVersion = localFwVer & 0xFFFF;
            this.lastVCIInfo.vciName = vciBinName.substring(0, vciBinName.length() - 4);

            // 保存VCI类型及当前固件版本
            DeviceCompat.saveVciVersion(String.format("%02x", this.lastVCIInfo.vciType),  this.lastVCIInfo.vciFwVersion);

        }
        return this.lastVCIInfo;
    }


    /// <summary>
    /// 通道固件升级
    /// </summary>
    /// <returns></returns>
    public boolean firmwareUpgrade() {
        startIfNecessary();
        Handler handler = this.getScheduleHandlerIfAvailable();
        // Returns false only when the scheduler gives no handler; true means the request was
        // queued, not that the upgrade succeeded.
        if (handler == null) return false;
        Message msg = handler.obtainMessage(MSG_FIRMWAREUPGRADE);
        handler.sendMessageDelayed(msg, 10);
        return true;
    }

    @Override
    protected void handleMessage(Message msg) {
        if (msg.what == MSG_FIRMWAREUPGRADE) {
            doFirmewareUpgrade();
            // The scheduler is stopped after each upgrade, so the next firmwareUpgrade call finds
            // it not running and starts it again.
            this.stop();
        }
    }

    private void doFirmewareUpgrade() {
        // This default of 2 is what gets reported when the local firmware file is missing.
        int errorCode = 2;
        List<VCIChannelImpl> usbChannels = this.applicationContext.getLegacyVCIDetector().getAvailableChannels();
        if (usbChannels == null || usbChannels.size() == 0) {
            errorCode = 1;
            Log.e(VCIFirmwareUpgradeManager.TAG, "download vci firmware failed, code: " + errorCode);
            this.postResult(errorCode);
            return;
        } else {
            getVCIInfo();
            if (this.lastVCIInfo == null || TextUtils.isEmpty(this.lastVCIInfo.vciName)) {
                this.postResult(2);
                return;
            }
            String serialNo = DeviceCompat.getSerialNo(context);
            //本地没有固件文件时不升级
            if (!FileUtils.fileExists(this.lastVCIInfo.vciLocalFilePath)) {
                // With no local file, the download state is set to false and errorCode stays 2.
                MyExport.setDownloadFirmwareState(serialNo, false);
            } else {
                errorCode = 0;
            }

            if (errorCode == 0) {
                // The state is cleared before the forced download and then set to its outcome.
                MyExport.setDownloadFirmwareState(serialNo, false);
                boolean vciupgrade = MyExport.shareForceDownloadVci(this.lastVCIInfo.vciType, this.lastVCIInfo.vciLocalFilePath);
                MyExport.setDownloadFirmwareState(serialNo, vciupgrade);
                if (!vciupgrade) {
                    // The assignment inside the log call changes the reported code to 3.
                    Log.e(VCIFirmwareUpgradeManager.TAG, "download vci firmware failed, code: " + (errorCode = 3));
                }
            } else {
                Log.e(VCIFirmwareUpgradeManager.TAG, "download vci firmware failed, code: " + errorCode);
            }
        }
        this.postResult(errorCode);
    }

    private void postResult(int result) {
        // Listeners are called while this lock is held; Java monitors are reentrant, so a listener
        // removing itself on the same thread does not block.
        synchronized (this.listeners) {
            // A copy: a listener may remove itself when told.
            for (IVCIFirmwareUpgradeEventListener listener : new ArrayList<>(this.listeners)) {
                try {
                    listener.onFirmwareUpgradeResult(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void startIfNecessary() {
        if (this.isRunning()) return;
        this.start();
    }
}
