/*
 * Finds a nearby classic Bluetooth device with an exact MAC by running adapter discovery and
 * listening for found-device broadcasts. The caller is blocked until the device appears or timeOut
 * milliseconds pass. The adapter is fetched once when the class loads, and the receiver is
 * registered on the ContextHolder context only for the duration of one call.
 */
package com.draronex.diagnostic.fwcom.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.draronex.diagnostic.fwcom.ContextHolder;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class BluetoothUtils {
    private static BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    // discovers a classic bluetooth device with the given mac, waiting at most timeOut milliseconds
    public static BluetoothDevice scan(final String mac, int timeOut) {
        // A disabled adapter returns null at once, before any receiver is registered.
        if (!bluetoothAdapter.isEnabled()) return null;
        // The one-element array lets the anonymous receiver hand the device back, since captured
        // locals must be effectively final, and the latch wakes the waiting caller.
        final BluetoothDevice result[] = new BluetoothDevice[1];
        final CountDownLatch latch = new CountDownLatch(1);

        BroadcastReceiver br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (bluetoothDevice.getAddress() != null) {
                        // This comparison is case-sensitive, unlike BluetoothDeviceMacFilter, so
                        // mac must use the same letter case the platform reports.
                        if (bluetoothDevice.getAddress().equals(mac)) {
                            result[0] = bluetoothDevice;
                            bluetoothAdapter.cancelDiscovery();
                            latch.countDown();
                        }
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        ContextHolder.getContext().registerReceiver(br, intentFilter);
        bluetoothAdapter.startDiscovery();

        try {
            // Timeout and interruption both fall through to cleanup, and the result stays null
            // when nothing matched.
            latch.await(timeOut, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }

        bluetoothAdapter.cancelDiscovery();
        ContextHolder.getContext().unregisterReceiver(br);

        return result[0];
    }
}
