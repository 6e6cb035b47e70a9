// Stand-in for the client of the unserved com.inuker.bluetooth library
// (com.inuker.bluetooth.library.BluetoothClient), covering only what the settings screens call:
// searching and bond-state listening, both built on Android's own BluetoothAdapter discovery and
// the ACTION_FOUND / ACTION_BOND_STATE_CHANGED broadcasts. Every pass of a SearchRequest, BLE or
// classic, runs as one discovery period of its duration (discovery also reports BLE devices on
// dual-mode adapters).
package com.inuker.bluetooth.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.receiver.listener.BluetoothBondListener;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import java.util.ArrayList;
import java.util.List;

public class BluetoothClient {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BluetoothBondListener> bondListeners = new ArrayList<>();
    private SearchResponse response;
    private List<SearchRequest.Task> tasks;
    private int taskIndex;
    private boolean foundRegistered = false;
    private boolean bondRegistered = false;

    private final BroadcastReceiver foundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (response != null && device != null) {
                int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                response.onDeviceFounded(new SearchResult(device, rssi));
            }
        }
    };

    private final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
            if (device == null) {
                return;
            }
            for (BluetoothBondListener listener : new ArrayList<>(bondListeners)) {
                listener.onBondStateChanged(device.getAddress(), state);
            }
        }
    };

    private final Runnable nextTask = new Runnable() {
        @Override
        public void run() {
            runTask();
        }
    };

    public BluetoothClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    public boolean isBluetoothOpened() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Switches the adapter off; the state broadcast tells when it is done.
     */
    public boolean closeBluetooth() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.disable();
    }

    /**
     * Runs the request's passes one after another and reports each device found on the main
     * thread. A search already running is cancelled first. With Bluetooth off the search stops at
     * once.
     */
    public void search(SearchRequest request, SearchResponse response) {
        if (this.response != null) {
            stopSearch();
        }
        this.response = response;
        tasks = request.getTasks();
        taskIndex = 0;
        if (!foundRegistered) {
            context.registerReceiver(foundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
            foundRegistered = true;
        }
        response.onSearchStarted();
        runTask();
    }

    private void runTask() {
        BluetoothAdapter adapter = adapter();
        if (adapter != null && adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
        if (adapter == null || !adapter.isEnabled() || taskIndex >= tasks.size()) {
            SearchResponse done = response;
            finishSearch();
            if (done != null) {
                done.onSearchStopped();
            }
            return;
        }
        SearchRequest.Task task = tasks.get(taskIndex++);
        adapter.startDiscovery();
        handler.postDelayed(nextTask, task.duration);
    }

    /**
     * Cancels a running search; the response is told through onSearchCanceled.
     */
    public void stopSearch() {
        SearchResponse canceled = response;
        BluetoothAdapter adapter = adapter();
        if (adapter != null && adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
        finishSearch();
        if (canceled != null) {
            canceled.onSearchCanceled();
        }
    }

    private void finishSearch() {
        handler.removeCallbacks(nextTask);
        response = null;
        if (foundRegistered) {
            context.unregisterReceiver(foundReceiver);
            foundRegistered = false;
        }
    }

    /**
     * Adds a listener for bond-state changes of any device; adding the same listener again has
     * no effect.
     */
    public void registerBluetoothBondListener(BluetoothBondListener listener) {
        if (!bondListeners.contains(listener)) {
            bondListeners.add(listener);
        }
        if (!bondRegistered) {
            context.registerReceiver(bondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
            bondRegistered = true;
        }
    }
}
