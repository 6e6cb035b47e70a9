/*
 * Keeps a single device object that ties a native diagnosis environment to the VCI device base
 * class. The constructor registers the object as a callback on that environment, installs the
 * environment on MyExport and passes the device model as the app name. Native firmware-upgrade
 * progress arrives through the callback methods and is passed on to every registered listener.
 * When the active channel changes, hardware type and serial number are copied from the new
 * channel. downloadZooIfNecessary then uses the hardware type to pick a zoo file, copies it into
 * app storage and initialises the native zoo from there.
 */
package com.draronex.legacycore;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.ProGuard;
import com.draronex.diagnostic.fwcom.vci.VCIChannelImpl;
import com.draronex.diagnostic.fwcom.vci.VCIDevice;
import com.ralmezo.platform.DiagnosisNativeCallback;
import com.ralmezo.platform.MyExport;
import com.ralmezo.platform.MyExportEnvironment;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class LegacyVCIDevice extends VCIDevice implements DiagnosisNativeCallback {

    /**
     * Any listener registered with this device must implement this interface, because both post
     * methods cast each registered callback to it.
     */
    public static interface ILegacyVCIDeviceCallback extends VCIDeviceCallback {

        public void onVCIFirmwareUpgradeProgressChanged(int progress);

        public void onZooFirmwareUpgradeProgressChanged(int progress);
    }

    /**
     * Runs under the callback lock so the list cannot change during delivery. An exception thrown
     * by one listener is caught and logged, so later listeners still get the event. The cast sits
     * outside the try block.
     */
    protected void postVCIFirmwareUpgradeProgressChangedEvent(final int progress) {
        synchronized (getCallbackSyncroot()) {
            for (VCIDeviceCallback callback : getCallbacks()) {
                ILegacyVCIDeviceCallback c = (ILegacyVCIDeviceCallback) callback;
                if (null != c)
                    try {
                        c.onVCIFirmwareUpgradeProgressChanged(progress);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }
        }
    }

    protected void postZooFirmwareUpgradeProgressChangedEvent(final int progress) {
        synchronized (getCallbackSyncroot()) {
            for (VCIDeviceCallback callback : getCallbacks()) {
                ILegacyVCIDeviceCallback c = (ILegacyVCIDeviceCallback) callback;
                if (null != c)
                    try {
                        c.onZooFirmwareUpgradeProgressChanged(progress);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }
        }
    }

    /**
     * Native environment entry point; it only relays the value to listeners.
     */
    @Override
    public void onVCIFirmwareUpgradeProgressChanged(int value) {
        postVCIFirmwareUpgradeProgressChangedEvent(value);
    }

    @Override
    public void onZooFirmwareUpgradeProgressChanged(int value) {
        postZooFirmwareUpgradeProgressChangedEvent(value);
    }

    @Override
    public void onCloseDynamicLibraryCompleted() {
    }

    @Override
    public void onNativeMessagePrepared() {
    }

    private static final String TAG = "LegacyVCIDevice";

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static LegacyVCIDevice instance = null;

    private String zooPath = "";

    private MyExportEnvironment nativeEnvironment;

    private AtomicBoolean isChannelError;

    /**
     * Private so that getInstance is the only way to create it; this keeps a single callback
     * registration with the native environment.
     */
    private LegacyVCIDevice(Context context) {
        super(context);
        nativeEnvironment = new MyExportEnvironment(context);
        nativeEnvironment.addCallback(this);
        MyExport.setEnvironment(nativeEnvironment);
        isChannelError = new AtomicBoolean(false);
        MyExport.shareSetAppName(DeviceCompat.getModel(context));
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. The context passed on
     * later calls is ignored.
     */
    public synchronized static LegacyVCIDevice getInstance(Context context) {
        if (null == instance) {
            instance = new LegacyVCIDevice(context);
        }
        return instance;
    }

    /**
     * USB and tty legacy channels supply hardware type and serial number. Any other channel type
     * leaves the previous values in place. The new channel is then selected in every case.
     */
    @Override
    protected void channelChanged(VCIChannelImpl oldChannel, VCIChannelImpl newChannel) {
        if (newChannel instanceof USBLegacyVCIChannel) {
            USBLegacyVCIChannel ch = (USBLegacyVCIChannel) newChannel;
            if (null != newChannel) {
                setHardwareType(ch.getVciType());
                setSerialNo(ch.getVciSerialNo());
            }
        } else if (newChannel instanceof TtyLegacyVCIChannel) {
            TtyLegacyVCIChannel ch = (TtyLegacyVCIChannel) newChannel;
            if (null != newChannel) {
                setHardwareType(ch.getVciType());
                setSerialNo(ch.getVciSerialNo());
            }
        }
        newChannel.select();
    }

    /**
     * Hardware types 0xa0 to 0xbf inclusive use the alternative file, so 0xa5 gives "/zoo_sw.bin"
     * and 0xc0 gives "/zoo.bin". The leading slash lets callers append the name straight onto a
     * directory path.
     */
    private String getZooFilename() {
        if (getHardwareType() >= 0xa0 &&
                getHardwareType() <= 0xbf) {
            return "/zoo_sw.bin";
        }
        return "/zoo.bin";
    }

    /**
     * Returns true without doing anything when no diagnosis app path is set or no zoo file sits
     * beside it. The file is copied when the model supports zoo or download is true. If
     * ProGuard.fixPro fails, the failure is only logged and initZoo still runs, so the result
     * comes from initZoo alone.
     */
    public boolean downloadZooIfNecessary(boolean download) {
        boolean result = true;
        if (!TextUtils.isEmpty(getDiagnosisApp())) {
            String diagPath = new File(getDiagnosisApp()).getParent();
            String zooSourceFilename = getZooFilename();
            File localZoo = new File(diagPath +
                    zooSourceFilename);
            boolean supportedZoo = ZooHelper.modelSupportZoo(DeviceCompat.getModel(getContext()),
                    getHardwareType());
            if (localZoo.exists()) {
                if (supportedZoo || download) {
                    String destPath = getContext().getFilesDir().getAbsolutePath();
                    destPath += zooSourceFilename;
                    if (ProGuard.fixPro(localZoo.getPath(),
                            destPath)) {
                        Log.i(TAG, ">>>>>>>>Decrypting files successfully.");
                    } else {
                        Log.e(TAG, ">>>>>>>>Failed to decrypt the file...");
                    }
                    result = MyExport.initZoo(getContext().getFilesDir().getAbsolutePath() + "/");
                }
            }
        }
        return result;
    }

    @Override
    protected void onStop() {
        super.onStop();
        nativeEnvironment.removeCallback(this);
    }
}
