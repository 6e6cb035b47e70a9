/*
 * Watches for USB devices whose vendor and product IDs are in a filter list, gets the user's
 * permission for them, and keeps a map of the ones that are ready for use. Filters must be added
 * before onStart, because onStart does nothing when the list is empty. Otherwise it registers
 * UsbEventReceiver for permission, attach and detach broadcasts, then scans the devices already
 * connected. Both the scan and the receiver turn a usable device into message 100 and a detached
 * or refused one into message 101, sent through getScheduleHandler(). handleMessage then adds or
 * removes the device in filterDevices and calls the single listener, if one is set.
 */
package com.draronex.diagnostic.fwcom.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Message;
import android.util.Log;

import com.draronex.diagnostic.fwcom.ScheduleMachine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Usb设备监视器，用于监视和管理连接的Usb设备。
 */
public class UsbDeviceProvider extends ScheduleMachine {
    /**
     * The same action is put on the PendingIntent built in requestPermission and in the receiver's
     * intent filter, so the permission answer comes back to UsbEventReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.peldatix.usb.USB_PERMISSION";
    private static final String TAG = "UsbDeviceProvider";

    private Context context;
    private UsbManager usbManager;
    /**
     * Holds the devices that reached the enabled state, keyed in the same "vvvv:pppp" form as
     * filters. Only registerUsbDevice and unregisterUsbDevice write it, and the getPrepared
     * methods read it.
     */
    private ConcurrentHashMap<String, UsbDevice> filterDevices;
    /**
     * Filter keys in "vvvv:pppp" form; addFilter skips duplicates.
     */
    private List<String> filters;
    private UsbEventReceiver usbEventReceiver;
    /**
     * Only one listener is held, and addListener replaces any earlier one.
     */
    private IUsbDeviceReceiver usbDeviceReceiver;

    /**
     * 监视器建构函数
     */
    public UsbDeviceProvider(Context context) {
        // Names the machine with a random suffix from 0 to 999.
        super("UsbProvider$" + (new Random()).nextInt(1000));

        this.context = context;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.filterDevices = new ConcurrentHashMap<>();
        this.filters = new ArrayList<>();
    }

    public UsbDeviceProvider addFilter(int vendorId, int productId) {
        // Each ID is written as at least four lowercase hex digits, e.g. vendor 0x0ABC and product
        // 0x0012 give "0abc:0012". getPreparedUsbDevice, matchFilter and the register methods
        // build the same format, so all of them must stay in step.
        String key = String.format(Locale.ENGLISH, "%04x:%04x", vendorId, productId);
        if (!this.filters.contains(key)) {
            this.filters.add(key);
        }
        return this;
    }

    public UsbDeviceProvider clearFilter() {
        this.filters.clear();
        // Also forgets devices that were already prepared, so getPreparedUsbDevice returns null
        // for them until they are enabled again.
        this.filterDevices.clear();
        return this;
    }

    public UsbDeviceProvider addListener(IUsbDeviceReceiver receiver) {
        usbDeviceReceiver = receiver;
        return this;
    }

    public UsbManager getUsbManager() {
        return usbManager;
    }

    public Context getContext() {
        return context;
    }

    @Override
    protected void onStart() throws Exception {
        // With no filters, no receiver is registered and no scan runs.
        if (this.filters.size() == 0) return;
        //过滤规则不为空，则初始化USB设备管理器。
        usbEventReceiver = new UsbEventReceiver(this);

        IntentFilter usbFilter = new IntentFilter(ACTION_USB_PERMISSION);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        // The receiver is registered before the scan, so attach events and permission answers that
        // arrive during or after the scan are delivered.
        context.registerReceiver(usbEventReceiver, usbFilter);
        Log.d(TAG, "usb device provider started.");
        super.onStart();

        // Passing true makes the scan act on a found device: it posts message 100 if permission is
        // already held, and otherwise asks for permission.
        detectUsbDevices(true);
    }

    @Override
    protected void onStop() {
        context.unregisterReceiver(usbEventReceiver);
        super.onStop();
        Log.d(TAG, "usb device provider stopped.");
    }

    /**
     * Returns the device enabled for this exact ID pair, or null if it was never enabled or has
     * since been detached or refused.
     */
    public UsbDevice getPreparedUsbDevice(int vendorId, int productId) {
        String key = String.format(Locale.ENGLISH, "%04x:%04x", vendorId, productId);
        if (filterDevices.containsKey(key)) {
            return filterDevices.get(key);
        }
        return null;
    }

    /**
     * Returns whichever enabled device the map's iteration yields first, with no set order among
     * several. Returns null when there are no filters or none is enabled.
     */
    public UsbDevice getFirstPreparedUsbDevice() {
        UsbDevice result = null;
        if (this.filters.size() == 0)
            return null;

        for (String key : filterDevices.keySet()) {
            result = filterDevices.get(key);
            if (result != null) break;
        }
        return result;
    }

    /**
     * 判断USB设备是否符合过滤规则
     */
    private boolean matchFilter(UsbDevice usbDevice) {
        // 此厂商ID的设备不判断PID，直接视为符合
        if (usbDevice != null && usbDevice.getVendorId() == 0x28E9)
            return true;

        if (usbDevice == null)
            return false;

        // Any other device matches only if its exact key was added with addFilter.
        String tmpKey = String.format(Locale.ENGLISH, "%04x:%04x", usbDevice.getVendorId(), usbDevice.getProductId());
        return this.filters.contains(tmpKey);
    }

    /**
     * 向USB管理器请求权限
     */
    private void requestPermission(UsbDevice usbDevice) {
        Intent intent = new Intent(ACTION_USB_PERMISSION);
        intent.setPackage(context.getPackageName());
        // From Android 12 (API level S) a PendingIntent must declare mutability. FLAG_MUTABLE lets
        // the system add the device and grant-result extras that the receiver reads.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, intent, flags);
        usbManager.requestPermission(usbDevice, permissionIntent);
    }

    /**
     * 【消息】通知USB连接已可用
     */
    private void postUsbDeviceEnabled(UsbDevice usbDevice) {
        // The device is stored before the listener runs, so the listener can already find it
        // through getPreparedUsbDevice.
        registerUsbDevice(usbDevice);
        IUsbDeviceReceiver receiver = this.usbDeviceReceiver;
        if (receiver != null)
            receiver.onUsbDeviceEnabled(this, usbDevice);
    }

    /**
     * 【消息】通知USB连接不可用
     */
    private void postUsbDeviceDisabled(UsbDevice usbDevice) {
        // The device is removed before the listener runs, so during the callback
        // getPreparedUsbDevice already returns null for it.
        unregisterUsbDevice(usbDevice);
        IUsbDeviceReceiver receiver = this.usbDeviceReceiver;
        if (receiver != null)
            receiver.onUsbDeviceDisabled(this, usbDevice);
    }

    /**
     * 注册一个产品设备(VendorId + ProductId)
     */
    private void registerUsbDevice(UsbDevice usbDevice) {
        String key = String.format(Locale.ENGLISH, "%04x:%04x", usbDevice.getVendorId(), usbDevice.getProductId());
        // An existing entry for the same key is kept, so a second device with the same IDs does
        // not replace the first.
        if (!filterDevices.containsKey(key))
            filterDevices.put(key, usbDevice);
    }

    /**
     * 注销一个产品设备(VendorId + ProductId)
     */
    private void unregisterUsbDevice(UsbDevice usbDevice) {
        String key = String.format(Locale.ENGLISH, "%04x:%04x", usbDevice.getVendorId(), usbDevice.getProductId());
        if (filterDevices.containsKey(key))
            filterDevices.remove(key);
    }

    @Override
    protected void handleMessage(Message msg) {
        // Code 100 means the device is usable; 101 means it was detached or permission was
        // refused. Any other code is ignored.
        UsbDevice usbDevice = (UsbDevice) msg.obj;
        switch (msg.what) {
            case 100:
                postUsbDeviceEnabled(usbDevice);
                break;
            case 101:
                postUsbDeviceDisabled(usbDevice);
                break;
        }
    }

    /**
     * Returns true only when a context is present and the system reports the USB host feature.
     */
    public boolean UsbFeatureSupported() {
        Context context = this.context;
        if (context == null)
            return false;

        // Check that the device supports the system feature "android.hardware.usb.host"
        PackageManager pm = context.getPackageManager();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            return false;
        }
        return true;
    }

    /**
     * Returns the first connected device that passes matchFilter, in the device map's iteration
     * order, or null when none does. It checks neither permission nor filterDevices.
     */
    public UsbDevice checkUsbDevice() {
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (deviceList == null || deviceList.size() == 0)
            return null;

        UsbDevice targetDevice = null;
        for (String name : deviceList.keySet()) {
            UsbDevice usbDevice = deviceList.get(name);
            if (usbDevice == null) continue;
            if (!matchFilter(usbDevice)) continue;

            targetDevice = usbDevice;
            break;
        }
        if (targetDevice == null)
            return null;

        return targetDevice;
    }

    /**
     * Returns whether a matching device is connected. With postFound false it only checks. With
     * true it also posts message 100, or asks for permission, in which case the answer arrives
     * later as a broadcast to UsbEventReceiver.
     */
    public boolean detectUsbDevices(boolean postFound) {
        UsbDevice usbDevice = checkUsbDevice();
        if (usbDevice == null)
            return false;

        if (postFound) {
            Log.d(TAG, "usb device attached.");
            if (usbManager.hasPermission(usbDevice)) {
                Log.d(TAG, "usb device has Permission............");
                try {
                    Message message = this.getScheduleHandler().obtainMessage();
                    message.obj = usbDevice;
                    message.what = 100;
                    this.getScheduleHandler().sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Log.d(TAG, "usb device request Permission............");
                requestPermission(usbDevice);
            }
        }
        return true;
    }


    /**
     * Usb事件接收器
     */
    private class UsbEventReceiver extends BroadcastReceiver {
        private UsbDeviceProvider usbDeviceProvider;

        public UsbEventReceiver(UsbDeviceProvider _provider) {
            this.usbDeviceProvider = _provider;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

            Message message = null;
            try {
                Log.d(TAG, "action:" + action);
                // Missing or unrelated devices are dropped before any message is taken, so their
                // broadcasts have no effect.
                if (!this.usbDeviceProvider.matchFilter(usbDevice)) {
                    Log.d(TAG, "设备不符合规则........");
                    return;
                }
                message = this.usbDeviceProvider.getScheduleHandler().obtainMessage();
                message.obj = usbDevice;
            } catch (Exception err) {
                err.printStackTrace();
            }
            // message stays null when matching or obtaining the handler threw.
            if (message == null) return;

            if (action.equals(ACTION_USB_PERMISSION)) {
                Log.d(TAG, "usb device permission.");
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    message.what = 100;
                } else {
                    // A refused permission sends 101, so the device is removed and the listener is
                    // told it is disabled.
                    message.what = 101;
                }
            } else if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                Log.d(TAG, "usb device attached.");
                if (this.usbDeviceProvider.usbManager.hasPermission(usbDevice)) {
                    Log.d(TAG, "    usb device has permission.");
                    message.what = 100;
                } else {
                    Log.d(TAG, "    usb device request permission...");
                    this.usbDeviceProvider.requestPermission(usbDevice);
                    // -1 is never sent; the device is enabled later by the permission broadcast.
                    message.what = -1;
                }
            } else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                Log.d(TAG, "usb device detached.");
                message.what = 101;
            } else {
                message.what = -1;
            }
            // Only codes 100 and 101 are sent; -1 marks a case that is handled elsewhere or
            // ignored.
            if (message.what >= 100) {
                try {
                    this.usbDeviceProvider.getScheduleHandler().sendMessage(message);
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        }
    }

    public interface IUsbDeviceReceiver {
        void onUsbDeviceEnabled(UsbDeviceProvider provider, UsbDevice device);

        void onUsbDeviceDisabled(UsbDeviceProvider provider, UsbDevice device);
    }
}
