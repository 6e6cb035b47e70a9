/*
 * Bluetooth LE scanner, driven through MachineBase start and stop, that looks for a VCI whose
 * advertised name equals the application model. onStart cancels by throwing when the model profile
 * is not BLE, or when the remembered device still resolves to a named remote device. Otherwise it
 * scans with this object as the callback. A match is saved and persisted as the last device, and
 * listeners learn through onScanCompleted whether one was found.
 */
package com.draronex.appcore.enhance;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.appcore.ApplicationContext;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.MachineBase;
import com.draronex.diagnostic.fwcom.bt.BluetoothManager;
import com.draronex.diagnostic.fwcom.bt.ble.BlueClient;
import com.draronex.diagnostic.fwcom.bt.ble.ScanCallback;
import com.draronex.settings.UserProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class BLeVCIScanner extends MachineBase implements ScanCallback {
    private static final String TAG = "BLeVCIScanner";
    /**
     * Applied only by the two-argument constructor, for non-positive values. The one-argument
     * constructor leaves bleScanTimeout at 0.
     */
    private static final int DEFAULT_SCAN_TIMEOUT = 15000;

    private ApplicationContext appContext;
    /**
     * Set by onScanning on a match and reset at each start, and onSuccess reports it.
     */
    private AtomicBoolean deviceFound;
    private List<IBLeVCIScannerCallback> callbacks;
    private int bleScanTimeout;

    public BLeVCIScanner(ApplicationContext appContext) {
        this.appContext = appContext;

        deviceFound = new AtomicBoolean(false);
        callbacks = new ArrayList<>();
    }

    public BLeVCIScanner(ApplicationContext appContext, int bleScanTimeout) {
        this(appContext);

        this.bleScanTimeout = bleScanTimeout > 0 ? bleScanTimeout : DEFAULT_SCAN_TIMEOUT;
    }

    @Override
    protected void onStart() throws Exception {
        String appModel = DeviceCompat.getApplicationModel(appContext.getContext());
        boolean isBle = appContext.getEnvironmentBuilder()
                .getEnvironment()
                .getSettings()
                .getModelProfile()
                .getBleVCI();
        if (!isBle) {
            Log.d(TAG, "ble scanning is not necessary.");
            // Throwing is how onStart declines, and no scan is begun on this path.
            throw new Exception("it is not ble vci,do not need scan,canceled.");
        }

        boolean isNeedScan = true;
        UserProfile.FavouriteBluetoothDevice favouriteBleDevice = appContext
                .getEnvironmentBuilder()
                .getEnvironment()
                .getSettings()
                .getUserProfile()
                .getLastBluetoothDevice();
        // The remembered device is only trusted when its name starts with the app model and the
        // adapter returns it with a non-empty name.
        if (favouriteBleDevice != null && favouriteBleDevice.getName().startsWith(appModel)) {
            BluetoothDevice device = BluetoothManager.getRemoteDevice(favouriteBleDevice.getMac());
            if (device != null && !TextUtils.isEmpty(device.getName())) {
                isNeedScan = false;
            }
        }

        if (!isNeedScan) {
            Log.d(TAG, "ble scanning is not necessary.");
            throw new Exception("do not need scan,canceled.");
        }

        Log.d(TAG, "ble scanning ....");
        deviceFound.set(false);
        BlueClient.getInstance().scan(bleScanTimeout, this);
    }

    @Override
    protected void onStop() {
        BlueClient.getInstance().stopLeScan();
    }

    /**
     * Acts only while isRunning() is true. It stops the scan and reports deviceFound, which is
     * true only if onScanning recorded a match.
     */
    @Override
    public void onSuccess() {
        if (isRunning()) {
            stop();

            triggerCallbacks(deviceFound.get());
        }
    }

    @Override
    public void onScanning(BluetoothDevice device, int rssi, byte[] scanRecord) {
        List<UserProfile.FavouriteBluetoothDevice> devices = new ArrayList<>();
        String appModel = DeviceCompat.getApplicationModel(appContext.getContext());

        if (TextUtils.isEmpty(appModel)) {
            return;
        }

        if (device == null) {
            return;
        }

        if (TextUtils.isEmpty(device.getName())) {
            return;
        }

        // Needs an exact name match, stricter than the startsWith test in onStart. For example,
        // with model AB, a device named AB-2 is ignored here.
        if (device.getName().equals(appModel)) {
            UserProfile.FavouriteBluetoothDevice bleDevice = new UserProfile.FavouriteBluetoothDevice();
            bleDevice.setMac(device.getAddress());
            bleDevice.setName(device.getName());
            devices.add(bleDevice);

            // Stored and persisted before listeners are told, so a later onStart can find it as
            // the remembered device.
            appContext
                    .getEnvironmentBuilder()
                    .getEnvironment()
                    .getSettings()
                    .getUserProfile()
                    .setLastBluetoothDevice(bleDevice);

            appContext
                    .getEnvironmentBuilder()
                    .getEnvironment()
                    .getSettings()
                    .persist();

            deviceFound.set(true);

            stop();


            triggerCallbacks(true);
        }
    }

    /**
     * Returns the live list, not a copy, so callers iterating it should hold its lock as the
     * methods here do.
     */
    public List<IBLeVCIScannerCallback> getListeners() {
        return callbacks;
    }

    public void addListener(IBLeVCIScannerCallback listener) {
        synchronized (callbacks) {
            if (listener != null) {
                if (!callbacks.contains(listener)) {
                    callbacks.add(listener);
                }
            }
        }
    }

    public void removeListener(IBLeVCIScannerCallback listener) {
        synchronized (callbacks) {
            if (listener != null) {
                if (callbacks.contains(listener)) {
                    callbacks.remove(listener);
                }
            }
        }
    }

    /**
     * Copies under the lock and notifies outside it, so a listener may add or remove listeners
     * during dispatch. An exception from one listener is swallowed, and the rest are still called.
     */
    private void triggerCallbacks(boolean result) {
        List<IBLeVCIScannerCallback> snapshot;
        synchronized (callbacks) {
            snapshot = new ArrayList<>(callbacks);
        }
        for (IBLeVCIScannerCallback callback : snapshot) {
            try {
                callback.onScanCompleted(result);
            } catch (Exception ignored) {
            }
        }
    }

    public interface IBLeVCIScannerCallback {
        void onScanCompleted(boolean result);
    }
}
