/*
 * Drives a VCI over a serial tty through the native MyExport layer on comm 1. onOpen opens comm 1
 * with the channel name plus "|NONE". It then calls initializeVCI, which powers the integrated
 * VCI, reopens comm 1, runs initBox to learn the serial number and type, may raise the link speed,
 * and sets up smart entry. When initialization fails on an integrated unit, onOpen inverts the
 * reboot-support flag and tries once more. The flag value that worked is saved under
 * "SupportRebootVci". onClose closes comm 1 and powers the VCI off. read and write return 0, so no
 * data passes through them.
 */
package com.draronex.legacycore;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.SharedPreferencesHelper;
import com.draronex.diagnostic.fwcom.log.DeviceUtil;
import com.draronex.diagnostic.fwcom.vci.VCIChannelImpl;
import com.draronex.settings.ApplicationSettings;
import com.ralmezo.platform.ConnectState;
import com.ralmezo.platform.MyExport;

import java.util.HashMap;
import java.util.Iterator;

public class TtyLegacyVCIChannel extends VCIChannelImpl {
    private static final String TAG = "DRARONEX debug";
    private String vciSerialNo;
    private int vciType;
    /**
     * Null counts as not integrated, as getVCIIntegrated shows.
     */
    private Boolean isVCIIntegrated;

    /**
     * Null means not yet known. powerOnIntegratedVCI treats null as false, and the retry in onOpen
     * turns null into true.
     */
    private Boolean isSupportRebootVci;
    private boolean ignoreDownloadVci;

    public TtyLegacyVCIChannel(Context context) {
        super(context);
        this.setChannelType(CHANNEL_TYPE_TTY);

    }

    public TtyLegacyVCIChannel(Context context, String name) {
        this(context);
        this.setName(name);
    }

    public String getVciSerialNo() {
        return this.vciSerialNo;
    }

    public int getVciType() {
        return this.vciType;
    }

    protected void setVciSerialNo(String vciSerialNo) {
        this.vciSerialNo = vciSerialNo;
    }

    protected void setVciType(int vciType) {
        this.vciType = vciType;
    }

    public boolean getVCIIntegrated() {
        return isVCIIntegrated != null && isVCIIntegrated.booleanValue();
    }

    public void setVCIIntegrated(Boolean VCIIntegrated) {
        isVCIIntegrated = VCIIntegrated;
    }

    public Boolean isSupportRebootVci() {
        return isSupportRebootVci;
    }

    /**
     * The argument serves only as the default for the stored "SupportRebootVci" preference, so a
     * stored value overrides it. A null argument, or a lookup that returns no Boolean, leaves the
     * field unchanged.
     */
    public void setSupportRebootVci(Boolean supportRebootVci) {
        if (supportRebootVci != null) {
            Object obj = SharedPreferencesHelper.getInstance().get("SupportRebootVci", supportRebootVci.booleanValue());

            if (obj != null && obj instanceof Boolean) {
                isSupportRebootVci = (Boolean) obj;
            }
        }
    }

    /**
     * Reads the static state kept by MyExport, which initializeVCI clears at its start, so it
     * reflects only the latest initialization.
     */
    public ConnectState getErrorState() {
        return MyExport.connectState;
    }

    /**
     * On failure the channel is marked closed, comm 1 is closed, the VCI is powered off, and
     * listeners get a closed event carrying the exception.
     */
    public boolean initializeVCIForDetectingAvailable() {
        if (!this.initializeVCI()) {
            this.setState(false);
            this.onClose();
            this.postChannelClosed(false, new Exception("init vci failed when detection."));
            return false;
        }

        return true;
    }

    /**
     * Reopens comm 1 only for an integrated VCI. It runs after powerOnIntegratedVCI has rebooted
     * the unit.
     */
    private void initConnect() {
        if (getVCIIntegrated()) {
            String connectStr = this.getName();
            // "ttyS1" becomes "ttyS1|NONE". A name already ending in "NONE" is left as it is.
            if (!connectStr.endsWith("NONE")) {
                connectStr = connectStr + "|NONE";
            }

            Log.d("tty", "initComm:" + connectStr);
            boolean rst = MyExport.initConnect(1, connectStr);

            if (rst) {
                MyExport.setComm(1);
            }
        }
    }

    protected void onOpen() throws Exception {
        boolean vciIntegrated = false;
        String connectStr = this.getName();
        if (!connectStr.endsWith("NONE")) {
            connectStr = connectStr + "|NONE";
        }

        Log.d("tty", "initComm:" + connectStr);
        boolean rst = MyExport.initConnect(1, connectStr);
        // If the port cannot be opened, onClose runs before the exception, so the VCI is powered
        // off even though no initialization was tried.
        if (!rst) {
            this.onClose();
            throw new Exception("no vci channel found.");
        } else {
            MyExport.setComm(1);
            Log.d(TAG, ">>>>>>>>The serial port is initialized.");
            if (!this.initializeVCI()) {
                // The integrated flag is checked only after a failure. A non-integrated unit gets
                // no second attempt.
                vciIntegrated = this.getVCIIntegrated();
                Log.e(TAG, ">>>>>>>>VCIIntegrated:" + vciIntegrated);
                if (!vciIntegrated) {
                    this.onClose();
                    throw new Exception("can not initialize vci device.");
                } else {
                    Log.d(TAG, ">>>>>>>>Try init vci again, reversal parameter.");
                    // Null or false becomes true, and true becomes false. The second initializeVCI
                    // passes this inverted value to rebootVCIAutoDetect.
                    this.isSupportRebootVci = !Boolean.TRUE.equals(this.isSupportRebootVci);
                    vciIntegrated = this.initializeVCI();
                    if (!vciIntegrated) {
                        this.onClose();
                        throw new Exception("can not initialize vci device.");
                    } else {
                        // The inverted flag is saved only after the retry succeeds, so the next
                        // open starts with the value that worked.
                        SharedPreferencesHelper.getInstance().put("SupportRebootVci", this.isSupportRebootVci);
                        Log.e(TAG, ">>>>>>>>Initialization succeeded");
                        this.postChannelOpened();
                    }
                }
            } else {

                Log.d("--->tty",  "初始化串口成功。。。。。。。");
                // Saves the flag unchanged on a first-time success, so the stored preference
                // follows whatever value was in use.
                SharedPreferencesHelper.getInstance().put("SupportRebootVci", this.isSupportRebootVci());
                this.postChannelOpened();
            }
        }
    }

    /**
     * onOpen's failure paths also call this before throwing.
     */
    protected void onClose() {
        MyExport.closeComm(1);
        DeviceCompat.powerOffVCI(this.getContext());
    }

    public void select() {
        MyExport.setComm(1);
    }

    /**
     * Waits 100 ms after power-on before the auto-detect reboot, and passes false when the reboot
     * flag is null.
     */
    private void powerOnIntegratedVCI(Context context) {
        if (DeviceCompat.isVCIIntegrated(context)) {
            DeviceCompat.powerOnVCI(context);

            MiscUtils.sleep(100);
            Log.d(TAG, "powerOnIntegratedVCI:" + isSupportRebootVci());
            Boolean res = isSupportRebootVci();
            DeviceCompat.rebootVCIAutoDetect(context, res == null ? false : res.booleanValue());
        }
    }

    public int read(byte[] buffer) {
        return 0;
    }

    public int write(byte[] buffer, int offset, int length) {
        return 0;
    }

    public boolean isIgnoreDownloadVci() {
        return ignoreDownloadVci;
    }

    public void setIgnoreDownloadVci(boolean ignoreDownloadVci) {
        this.ignoreDownloadVci = ignoreDownloadVci;
    }

    /**
     * The order matters: the state is cleared, the VCI is powered on and rebooted, the
     * download-ignore setting is passed on, comm 1 is reopened, and smart entry is closed. Only
     * then does initBox query the box. Returns true only if initBox reported a device and, where
     * attempted, the speed switch passed its check.
     */
    public boolean initializeVCI() {
        MyExport.clearConnectState();
        powerOnIntegratedVCI(getContext());
        Log.i(TAG, "是否忽略固件下载:" + isIgnoreDownloadVci());
        MyExport.ignoreDownloadVci(isIgnoreDownloadVci());
        boolean ret = false;

        initConnect();

        MyExport.shareCloseSmartEnter();
        HashMap<String, String> result = MyExport.initBox();
        if (result != null && !result.isEmpty()) {
            // Only the first key is used. HashMap order is unspecified, so with several entries
            // the serial number chosen is not defined.
            Iterator<String> iterator = result.keySet().iterator();

            if (iterator.hasNext()) {
                String vciNum = this.vciSerialNo = iterator.next();
                String vciTypeText = result.get(vciNum);
                // An empty type is read as 0. Non-numeric text makes parseInt throw out of this
                // method.
                if (TextUtils.isEmpty(vciTypeText)) {
                    vciTypeText = "0";
                }
                this.vciType = Integer.parseInt(vciTypeText);
                short vciVersion = MyExport.shareGetVciVersion();
                // The type is stored as two lowercase hex digits, so 26 becomes "1a". The short
                // version is masked to its unsigned value, so -1 becomes 65535.
                DeviceCompat.saveVciVersion(String.format("%02x", vciType), vciVersion & 0xFFFF);
                ret = true;
            }
        }

        // Speed switching applies only on Android 10 PX30 units with an integrated VCI, and only
        // to the tty channel itself: the reconnect below is on comm 1 with the tty's name.
        boolean canSwitchSpeed = getChannelType() == CHANNEL_TYPE_TTY && DeviceUtil.isAndroid10() && DeviceUtil.isPX30() && DeviceCompat.isVCIIntegrated(ContextHolder.getContext());
        if (ret && canSwitchSpeed) {
            int maxSpeed = MyExport.shareGetVciMaxSpeed();
            Log.d(TAG, "shareGetVciMaxSpeed: " + maxSpeed);
            // A maximum speed of zero or less leaves the link as it is, and ret stays true.
            if (maxSpeed > 0) {
                boolean switched = MyExport.shareSwitchVciSpeed(maxSpeed);
                Log.d(TAG, "shareSwitchVciSpeed :" + switched);
                if (switched) {
                    String connectStr = this.getName();
                    if (!connectStr.endsWith("NONE")) {
                        connectStr = connectStr + "|NONE";
                    }
                    // For example "ttyS1|NONE" with speed 921600 reconnects with
                    // "ttyS1|NONE|921600".
                    String connectNewStr = connectStr + "|" + maxSpeed;
                    Log.d(TAG, "shareSwitchVciSpeed :" + connectNewStr);
                    boolean res = false;
                    boolean rst = MyExport.initConnect(1, connectNewStr);
                    if (rst) {
                        MiscUtils.sleep(20);
                        int vciType = MyExport.shareGetVciType() & 0xFF;
                        Log.d(TAG, "shareSwitchVciSpeed vciType:" + vciType);
                        // The type is read 20 ms after the reconnect, and only values 1 through
                        // 254 count as success. A failed reconnect or a type of 0 or 0xFF sets ret
                        // to false, even though initBox succeeded. A switch that returns false
                        // keeps ret unchanged.
                        res = vciType > 0 && vciType < 0xff;
                    }
                    Log.d(TAG, "shareSwitchVciSpeed res:" + res);
                    ret = res;
                }
            }
        }

        //拉通智能入口
        if (ret) {
            Boolean dieselHybrid = ApplicationSettings.getInstance(getContext()).getApplicationProfile(true).getUserProfile().getDieselHybrid();
            // The diesel-hybrid profile setting, or DeviceUtil.isKT800DLITE, forces smart entry
            // open. Otherwise MyExport.isSmartEnter decides between a one-time open and closing
            // it. Smart entry is configured only after a successful initialization.
            if ((dieselHybrid != null && dieselHybrid) || DeviceUtil.isKT800DLITE()) {
               boolean isSmartEnter = MyExport.shareOpenSmartEnter();
                if (isSmartEnter) {
                    android.util.Log.i("--->tty", "Opening intelligent access succeeded!!!!!!!!!!");
                } else {
                    android.util.Log.e("--->tty", "Failed to enable intelligent access!!!!!!!!!!");
                }
            } else {
                //自动拉通or关闭智能入口
                if(MyExport.isSmartEnter()) {
                    boolean isSmartEnter = MyExport.shareSmartEnterOnce();
                    if (isSmartEnter) {
                        android.util.Log.i("--->tty", "Opening intelligent access succeeded!!!!!!!!!!");
                    } else {
                        android.util.Log.e("--->tty", "Failed to enable intelligent access!!!!!!!!!!");
                    }
                } else {
                    MyExport.shareCloseSmartEnter();
                    Log.e("--->tty", "Turn off intelligent entry。。。。。。。");
                }
            }
        }

        return ret;
    }
}
