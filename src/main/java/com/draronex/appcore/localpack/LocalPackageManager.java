/*
 * Watches storage and USB broadcasts and, when a USB disk carries a non-empty DRARONEX folder,
 * copies and installs it, reporting progress to a listener. A mass-storage attach posts message 2
 * after 4 s; it resolves the disk path and calls onMediaMounted, which posts 3 after 500 ms; 3
 * checks the folder and posts 0 after 200 ms; 0 starts the copy. Completion arrives from outside
 * through notifyInstallResult, which posts 1. isCoping holds off new mounts while a copy runs, and
 * isDetached lets a detach end the copy before the completion message arrives. The receivers exist
 * only between onStart and onStop.
 */
package com.draronex.appcore.localpack;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.DiagnosticPackageRunner;
import com.draronex.diagnostic.fwcom.ActivityManager;
import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.media.MediaStateReceiver;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInstallerEventArguments;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Watches media and USB broadcasts. When a USB disk has a non-empty DRARONEX folder, its packages are
 * copied and installed, and start, stop and detach events go to the listener. Message work runs on
 * the schedule handler.
 */
public class LocalPackageManager extends ScheduleMachine implements MediaStateReceiver.IMediaStateReceiverListener {
    public static final String TAG = "CopyInstaller";
    private ILocalPackageManageListener listener;
    private LocalPackageInstaller localPackageInstaller;
    private Context context;
    private MediaStateReceiver mediaStateReceiver;
    /**
     * Holds the plain folder path of the last copy that started; notifyInstallResult ignores any
     * result whose path does not equal it.
     */
    private String lastSourceDir;
    /**
     * True from a successful start message until its completion message or a disk detach; while
     * true, mount events are ignored.
     */
    private AtomicBoolean isCoping;
    /**
     * Volatile because it is written in the detach callback and read in message handling on the
     * schedule handler.
     */
    private volatile boolean isDetached = false;
    private ApplicationContext applicationContext;

    @Override
    protected void onStart() throws Exception {
        super.onStart();
        // Created lazily so a restart after onStop, which nulls it, gets a new receiver.
        if (mediaStateReceiver == null)
            mediaStateReceiver = new MediaStateReceiver(this);

        //注册存储介质挂载/卸载广播
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);//挂载
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);//卸载
        // The media intents carry a file URI; a filter with a data scheme does not match intents
        // without data, so the USB actions need the separate filter below.
        filter.addDataScheme("file");
        context.registerReceiver(mediaStateReceiver, filter);

        //注册usb设备插入/拔出广播
        IntentFilter usbFilter = new IntentFilter();
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(mediaStateReceiver, usbFilter);
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "注销广播");
        if (mediaStateReceiver != null) {
            // One unregister call removes the receiver under both filters it was registered with.
            context.unregisterReceiver(mediaStateReceiver);
            mediaStateReceiver = null;
        }
        super.onStop();
    }

    public LocalPackageManager(ApplicationContext application,
                               ILocalPackageManageListener listener) {
        super("LocalPM$1");
        this.listener = listener;
        this.context = application.getContext();
        // Building the installer here creates the Diagnosis folder and fixes the install root when
        // the manager is constructed.
        localPackageInstaller = new LocalPackageInstaller(application);
        this.applicationContext = application;
        isCoping = new AtomicBoolean(false);
    }

    private void postLocalPackageCopyInstallStateChagned(LocalPackageManageEvent args) {
        if (listener != null)
            listener.onLocalPackageCopyInstallStateChanged(args);

    }

    public int scanLegacyAppInstalledPackagesIfNecessary() {
        return 0;
    }

    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            // Message codes: 0 starts a copy of the DRARONEX folder in obj. 1 reports a finished
            // install in the Bundle. 2 resolves the USB mount path. 3 checks the mounted path in
            // obj.
            case 0:
                // Clears a detach flag left from an earlier copy so that this copy's completion is
                // not dropped.
                isDetached = false;
                Log.d(TAG, "preparing copy packages from u disk...");
                String dir = (String) msg.obj;
                boolean result = localPackageInstaller.copySchemaV1Packages(dir);
                // A failed start leaves the flag false, so the next mount can try again.
                isCoping.set(result);
                Log.d(TAG, "preparing copy packages from u disk " + (result ? "ok" : "failed"));
                if (result) {
                    lastSourceDir = dir;
                    LocalPackageManageEvent args = new LocalPackageManageEvent();
                    args.copySource = dir;
                    args.errorCode = 0;
                    args.errorText = "";
                    args.event = LocalPackageManageEvent.EVENT_COPY_INSTALL_START;
                    postLocalPackageCopyInstallStateChagned(args);
                }
                break;
            case 1:
                // A detach has already sent a stop event and cleared isCoping, so this late
                // completion is dropped and the flag reset for the next copy.
                if (isDetached) {
                    isDetached = false;
                    return;
                }
                Log.d(TAG, "copy packages from u disk completed!");
                Bundle b = msg.getData();
                LocalPackageManageEvent args = new LocalPackageManageEvent();
                args.copySource = b.getString("archiveFile");
                // Only the error code and text reach the listener; the "success" entry in the
                // bundle is not read.
                args.errorCode = b.getInt("errorCode");
                args.errorText = b.getString("errorText");
                args.event = LocalPackageManageEvent.EVENT_COPY_INSTALL_STOP;
                postLocalPackageCopyInstallStateChagned(args);
                isCoping.set(false);
                break;
            case 2:
                List<String> list = FileUtils.getUSBPaths(this.context);
                String udiskPath;
                if (list != null && list.size() > 0) {
                    // Only the first USB path is used; with no path found, the fixed path below is
                    // tried instead.
                    udiskPath = list.get(0);
                    Log.d(TAG, "当前路径:" + udiskPath);
                } else
                    udiskPath = "/mnt/usb_storage";

                if (list != null)
                    list.clear();
                // Uri.parse on a plain path keeps it as the URI path, so getPath in onMediaMounted
                // gives back the same string.
                this.onMediaMounted(Uri.parse(udiskPath));
                break;
            case 3:
                this.whenMediaMounted((String) (msg.obj));
                break;
            default:
                break;
        }
    }

    public boolean notifyInstallResult(String archiveFile, boolean success, int errorCode, String errorText) {
        // Returns false before any copy has started and for results of other installs; true means
        // a completion message was queued, even if posting it threw.
        if (TextUtils.isEmpty(lastSourceDir))
            return false;
        if (!archiveFile.equals(lastSourceDir))
            return false;
        try {
            Handler handler = super.getScheduleHandler();
            Message msg = handler.obtainMessage(1);
            Bundle b = new Bundle();
            b.putString("archiveFile", archiveFile);
            b.putString("errorText", errorText);
            b.putBoolean("success", success);
            b.putInt("errorCode", errorCode);
            msg.setData(b);
            handler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public boolean notifyInstallResult(DiagnosticPackageInstallerEventArguments args) {
        if (TextUtils.isEmpty(lastSourceDir))
            return false;
        // Same matching as the overload above, with success derived from an error code of 0.
        if (!args.getUri().equals(lastSourceDir))
            return false;
        try {
            Handler handler = super.getScheduleHandler();
            Message msg = handler.obtainMessage(1);
            Bundle b = new Bundle();
            b.putString("archiveFile", args.getUri());
            b.putString("errorText", args.getErrorText());
            b.putBoolean("success", args.getErrorCode() == 0);
            b.putInt("errorCode", args.getErrorCode());
            msg.setData(b);
            handler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public void onMediaMounted(Uri uri) {
        // A mount during a running copy is ignored, and the screen flag is left as it is.
        if (isCoping.get())
            return;
        setKeepScreenOn(true);
        try {
            Handler handler = super.getScheduleHandler();
            Message msg = handler.obtainMessage(3);
            msg.obj = uri.getPath();
            // The check runs later on the schedule handler, not in the broadcast callback.
            handler.sendMessageDelayed(msg, 500);
        } catch (Exception e) {
            Log.d(TAG, "start to detect DRARONEX failed:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Runs on the schedule handler and blocks it while it sleeps between retries.
     */
    private void whenMediaMounted(String udisk) {
        if (isCoping.get())
            return;
        Log.d(TAG, "u disk path:" + udisk);
        if (TextUtils.isEmpty(udisk))
            return;
        String draronexPath = udisk + File.separator + "DRARONEX";
        boolean uDiskValid = false;
        File file = new File(draronexPath);
        // Valid only if DRARONEX exists and is not a plain file.
        if (file.exists())
            uDiskValid = !file.isFile() ? true : false;
        int i = 3;
        // One first check plus at most 3 retries 500 ms apart: with i at 3, the third failed retry
        // brings i to 0 and ends the loop, after about 1.5 s.
        while (!uDiskValid) {
            try {
                Thread.sleep(500);
            } catch (Exception e) {
            }
            Log.d(TAG, "detect u disk,but is valid,retry it....");
            if (file.exists())
                uDiskValid = !file.isFile() ? true : false;
            i--;
            if (i <= 0)
                break;
        }

        if (!uDiskValid) {
            Log.d(TAG, draronexPath + " not exists.");
            return;
        }
        // Any entry counts, including subfolders and non-ZIP files, so only a completely empty
        // folder is rejected here.
        String[] fileList = file.list();
        if (fileList == null || fileList.length == 0) {
            Log.d(TAG, draronexPath + " no files.");
            return;
        }
        try {
            Handler handler = super.getScheduleHandler();
            Message msg = handler.obtainMessage(0);
            msg.obj = draronexPath;
            handler.sendMessageDelayed(msg, 200);
        } catch (Exception e) {
            Log.d(TAG, "start to copy failed:" + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onMediaUnmounted(Uri uri) {
        setKeepScreenOn(false);
    }

    @Override
    public void onUsbDeviceAttached(UsbDevice device) {
        // The screen is kept on for any attached USB device, before its class is known.
        setKeepScreenOn(true);
        Log.d(TAG, "usb device attached!");
        // Sent for every attach, before the device class is checked.
        NotifyKillESFolder();
        int num = device.getInterfaceCount();
        if (num > 0) {
            // Only the first interface is inspected; a device with no interfaces is ignored.
            UsbInterface usbface = device.getInterface(0);
            Log.d(TAG, device.getDeviceName() + ":" + usbface.getInterfaceClass());
            // 8 = USB大容量存储设备类
            if (usbface.getInterfaceClass() == 8) {
                try {
                    Log.d(TAG, "usb device is u disk!");
                    Handler handler = super.getScheduleHandler();
                    // The path lookup runs 4000 ms after the attach rather than at once.
                    handler.sendMessageDelayed(handler.obtainMessage(2), 4000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    @Override
    public void onUsbDeviceDetached(UsbDevice device) {
        // Only a USB disk (class 8 on the first interface) can stop a copy.
        if (device.getInterfaceCount() == 0 || device.getInterface(0).getInterfaceClass() != 8)
            return;
        if (!isCoping.get())
            return;
        // Set only while a copy is running. The next start message clears it.
        isDetached = true;
        // The detach event has no copy source and always uses error code -1.
        LocalPackageManageEvent args = new LocalPackageManageEvent();
        args.errorCode = -1;
        args.event = LocalPackageManageEvent.EVENT_COPY_DETACHED_STOP;
        postLocalPackageCopyInstallStateChagned(args);
        isCoping.set(false);
        setKeepScreenOn(false);
    }

    private void NotifyKillESFolder() {
        Intent i = new Intent();
        // Broadcast with no extras and no target package, so any registered receiver of this
        // action gets it.
        i.setAction("com.draronex.action.KILLESFP");
        context.sendBroadcast(i);
    }

    /**
     * Carries one of the three event constants; the outer class sets its private fields directly
     * when it builds an event.
     */
    public static class LocalPackageManageEvent {
        public static final String EVENT_COPY_DETACHED_STOP = "COPY_DETACHED_STOP";
        public static final String EVENT_COPY_INSTALL_START = "COPY_INSTALL_START";
        public static final String EVENT_COPY_INSTALL_STOP = "COPY_INSTALL_STOP";
        private String event;
        private String copySource;
        private int errorCode;
        private String errorText;

        public String getEvent() {
            return event;
        }

        public void setEvent(String event) {
            this.event = event;
        }

        public String getCopySource() {
            return copySource;
        }

        public void setCopySource(String copySource) {
            this.copySource = copySource;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public String getErrorText() {
            return errorText;
        }

        public void setErrorText(String errorText) {
            this.errorText = errorText;
        }
    }

    /**
     * Start and stop events are delivered on the schedule handler thread, while detach events come
     * from the USB broadcast callback.
     */
    public interface ILocalPackageManageListener {
        void onLocalPackageCopyInstallStateChanged(LocalPackageManageEvent args);
    }

    /**
     * Does nothing when no activity is current; otherwise it applies the flag on that activity's
     * UI thread.
     */
    private void setKeepScreenOn(final boolean on) {
        Activity activity = ActivityManager.getInstance().getCurrentActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                DiagnosticPackageRunner diagnosticPackageRunner = applicationContext.getDiagnosticPackageRunner();
                // While the runner's processor context has a VCI, the screen is kept on whatever
                // the argument is.
                if (diagnosticPackageRunner != null && diagnosticPackageRunner.getProcessorContext() != null && diagnosticPackageRunner.getProcessorContext().getVci() != null)
                    activity.getWindow().getDecorView().setKeepScreenOn(true);
                else
                    activity.getWindow().getDecorView().setKeepScreenOn(on);
            });
        }
    }
}
