/*
 * Tracks which Bluetooth device is connected and offers static helpers for the default adapter.
 * These helpers switch it on or off, open system settings, look up paired devices, scan for a BLE
 * device, bond, and build a device from a MAC. getInstance(Context) creates one shared instance,
 * init registers a receiver whose adapter and connection broadcasts update connectedDevice, and
 * deinit unregisters it. Lookups take an IBluetoothDeviceFilter, with the name and MAC filters as
 * the usual choices. scanDevice blocks its caller for up to 10 seconds while a scan callback
 * signals a shared condition on the first match.
 */
package com.draronex.diagnostic.fwcom.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class BluetoothManager {
    static BluetoothManager instance=null;
    /**
     * Creates the instance on first call, and the Context given on any later call is ignored.
     */
    public static synchronized BluetoothManager getInstance(Context context){
        if (instance==null)
            instance=new BluetoothManager(context);
        return instance;
    }
    /**
     * Returns null until getInstance(Context) has run at least once.
     */
    public static BluetoothManager getInstance(){
        return instance;
    }

    private final static String TAG="BTManager";
    /**
     * Keeps init and deinit idempotent, so the receiver is never registered twice or unregistered
     * when it was never registered, which Android rejects with IllegalArgumentException.
     */
    private volatile boolean hasInit;//true if it is initialized
    private Context context=null;
    /**
     * Volatile because the receiver writes it under the monitor while getConnectedDevice reads it
     * without one.
     */
    private volatile BluetoothDevice connectedDevice=null;
    private BroadcastReceiver broadcastReceiver=null;

    public BluetoothManager(Context ctx)
    {
        this.context=ctx;
        this.connectedDevice=null;
        this.hasInit=false;
        this.broadcastReceiver=null;
    }

    public synchronized void init()
    {
        if (!hasInit)
        {
            broadcastReceiver=new InternalBroadcastReceiver();
            IntentFilter intentFilter=new IntentFilter();
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
            context.registerReceiver(broadcastReceiver,intentFilter);
            hasInit=true;
        }
    }
    public synchronized void deinit()
    {
        if (hasInit)
        {
            context.unregisterReceiver(broadcastReceiver);
            hasInit=false;
        }
    }

    /**
     * Each of the three actions can clear the connected device, and only a connection-state change
     * to STATE_CONNECTED sets one.
     */
    class InternalBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            switch (action)
            {
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    setConnectedDevice(null);
                    break;
                case BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED:
                    // A missing extra defaults to STATE_DISCONNECTED, which clears the device.
                    int state=intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE,BluetoothAdapter.STATE_DISCONNECTED);
                    switch (state)
                    {
                        case BluetoothAdapter.STATE_DISCONNECTED:
                            setConnectedDevice(null);
                            break;
                        case BluetoothAdapter.STATE_CONNECTED:
                            BluetoothDevice device=intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            setConnectedDevice(device);
                            break;
                    }
                    break;
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // Only STATE_OFF clears the device, and the intermediate turning-on and
                    // turning-off states leave it unchanged.
                    int adapterState=intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,0);
                    if (adapterState==BluetoothAdapter.STATE_OFF)
                    {
                        setConnectedDevice(null);
                    }
                    break;
            }
        }
    }

    public synchronized void setConnectedDevice(BluetoothDevice device)
    {
        connectedDevice=device;
    }
    public BluetoothDevice getConnectedDevice()
    {
        return  connectedDevice;
    }

    public void openBluetoothSettingWindow()
    {
        BluetoothManager.openBluetoothSetting(context);
    }

    public  static void openBluetoothSetting(Context context)
    {
        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    /**
     * Disabling also sets restartBluetooth, while enabling leaves the flag as it is, so only
     * setRestartBluetooth(false) clears it.
     */
    public static void enableBluetooth(boolean value)
    {
        if (!value)
        {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            bluetoothAdapter.disable();
            setRestartBluetooth(true);
        }
        else
        {
            enableBluetoothAdapterIfNecessary();
        }
    }

    /**
     * Public static flag set when enableBluetooth(false) switched the adapter off, read and reset
     * by callers through the accessors below.
     */
    public static boolean restartBluetooth=false;
    public static boolean isRestartBluetooth() {
        return restartBluetooth;
    }

    public static void setRestartBluetooth(boolean restartBluetooth) {
        BluetoothManager.restartBluetooth = restartBluetooth;
    }

    public static boolean enableBluetoothAdapterIfNecessary()
    {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!btAdapter.isEnabled())
        {
            btAdapter.enable();
            // enable only starts an asynchronous switch-on, so this immediate check can return
            // false even when the adapter comes up moments later.
            return btAdapter.isEnabled();
        }
        return true;
    }

    public static boolean isBluetoothAdapterEnabled()
    {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device without a Bluetooth adapter reports false instead of throwing.
        if (btAdapter!=null && btAdapter.isEnabled())
            return true;
        else
            return false;
    }

    //find a bound bluetooth device by name(can handle only name only, not contains any other message)
    public static BluetoothDevice findBoundDeviceByName(String name)
    {
        return BluetoothManager.findBoundDevice(new BluetoothDeviceNameFilter(name));
    }
    //find a bound bluetooth device by mac(can handle mac only, not contains any other message)
    public static BluetoothDevice findBoundDeviceByMac(String mac)
    {
        return BluetoothManager.findBoundDevice(new BluetoothDeviceMacFilter(mac));
    }

    /**
     * Returns the first bonded device the filter accepts, in the set's iteration order, logging
     * its service UUIDs. It returns null when there is no adapter, no bonded device, or no match.
     * Being static synchronized, it shares the class monitor with scanDevice, so it waits while a
     * scan of up to 10 seconds is running.
     */
    public static synchronized BluetoothDevice findBoundDevice(IBluetoothDeviceFilter filter)
    {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null)
            return  null;

        //获取已经配对的device
        Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
        if (devices!=null && devices.size()!=0)
        {
            for (BluetoothDevice device : devices)
            {
                if (filter.isMatch(device))
                {
                    ParcelUuid[] arr=device.getUuids();
                    if (arr!=null)
                    {
                        for (int i=0;i<arr.length;i++)
                        {
                            Log.d(TAG,"bt device uuid-->"+arr[i].toString());
                        }
                    }
                    else
                    {
                        Log.i(TAG,"bt device no uuids found.");
                    }
                    return device;
                }
            }
            return  null;
        }
        else
        {
            return  null;
        }
    }

    /**
     * Copies the bonded set into a new list the caller may change, and calls the default adapter
     * without a null check.
     */
    public static synchronized ArrayList<BluetoothDevice> findAllBoundDevices()
    {
        Set<BluetoothDevice> devices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        ArrayList<BluetoothDevice> list = new ArrayList<BluetoothDevice>();
        for (BluetoothDevice device:devices)
        {
            list.add(device);
        }
        return  list;
    }

    //scan a bluetooth device by name
    public static BluetoothDevice scanDeviceByName(String name)
    {
        return BluetoothManager.scanDevice(new BluetoothDeviceNameFilter(name));
    }
    //scan a bluetooth device by mac
    public static BluetoothDevice scanDeviceByMac(String mac)
    {
        return BluetoothManager.scanDevice(new BluetoothDeviceMacFilter(mac));
    }

    /**
     * Scan callback that stops at the first result the filter accepts, storing that device and
     * waking the thread waiting in scanDevice.
     */
    public static class ScanFilterCallback extends ScanCallback{

        private IBluetoothDeviceFilter filter;
        private BluetoothDevice device;
        private BluetoothLeScanner scanner;
        private ReentrantLock lock;
        private Condition condition;

        public ScanFilterCallback(BluetoothLeScanner scanner, IBluetoothDeviceFilter filter, ReentrantLock lock, Condition condition)
        {
            this.filter=filter;
            this.scanner=scanner;
            this.lock=lock;
            this.condition=condition;
        }

        public BluetoothDevice getDevice()
        {
            return device;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
            if (filter.isMatch(result.getDevice()))
            {
                try
                {
                    // The device is stored before the signal, and the waiting thread reads it
                    // after reacquiring the same lock, so the write is visible to it.
                    device=result.getDevice();
                    // Condition.signal needs the lock held. Acquiring it also waits until
                    // scanDevice has entered await, because scanDevice holds the lock from before
                    // startScan until await releases it.
                    if (this.lock!=null)
                        this.lock.lock();
                    if (condition!=null)
                        this.condition.signal();
                    this.scanner.stopScan(this);
                }
                catch (Exception x)
                {
                }
                finally {
                    // Exceptions from signalling or stopping are swallowed, and the lock is still
                    // released here.
                    if (this.lock!=null)
                        this.lock.unlock();
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Failures are passed to the base class only, so a failed scan leaves scanDevice
            // waiting for the full 10 seconds and returning null.
            super.onScanFailed(errorCode);
        }
    }

    //scan bluetooth device those are available
    public static synchronized BluetoothDevice scanDevice(IBluetoothDeviceFilter filter)
    {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner=bluetoothAdapter.getBluetoothLeScanner();

        ReentrantLock lock=new ReentrantLock();
        Condition condition=lock.newCondition();

        ScanFilterCallback scanFilterCallback = new ScanFilterCallback(scanner,filter,lock,condition);
        try
        {
            // Taking the lock before startScan means a match found instantly cannot signal before
            // await is waiting, which would otherwise lose the signal and cost the full timeout.
            lock.lock();
            bluetoothAdapter.cancelDiscovery();

            scanner.startScan(scanFilterCallback);
            //set timeout 10s
            condition.await(10000, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException iex)
        {
            // Interruption restores the flag and still returns whatever device was stored,
            // possibly null.
            Thread.currentThread().interrupt();
        }
        catch (Exception x)
        {
            Log.e(TAG,"scanDevice failed",x);
        }
        finally {
            // Cleanup runs on match, timeout and failure. Stopping an already stopped scan again
            // is harmless, and classic discovery is cancelled as well. await can also return
            // without a signal, in which case the result is null.
            lock.unlock();
            if (scanner!=null)
                scanner.stopScan(scanFilterCallback);
            bluetoothAdapter.cancelDiscovery();
        }
        return scanFilterCallback.getDevice();
    }

    //cancel bluetooth discovery
    public static synchronized void cancelDiscovery()
    {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
    }

    public void scratch()
    {

    }

    //bond the specified bluetooth device
    public static void createBond(BluetoothDevice btDevice)
    {
        try {
            // Calls BluetoothDevice.createBond by reflection and ignores its Boolean result. Each
            // failure is only logged, so the caller cannot tell whether bonding started.
            Method createBonMethod = BluetoothDevice.class.getMethod("createBond");
            Boolean returnValue = (Boolean) createBonMethod.invoke(btDevice);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            Log.d(TAG,"createBond: NoSuchMethodException");
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            Log.d(TAG,"createBond: IllegalAccessException");
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            Log.d(TAG,"createBond: InvocationTargetException");
        }
    }

    //create a bluetooth device with the specified mac
    public static BluetoothDevice getRemoteDevice(String btDeviceMacAddress)
    {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Builds a device object for the address without contacting it, and Android throws
        // IllegalArgumentException for a malformed address.
        return  bluetoothAdapter.getRemoteDevice(btDeviceMacAddress);
    }
}
