/*
 * Wraps a BluetoothClient to run a staged device search, passing each found device to one caller
 * callback, and to start bonding with a device and report its bond state changes. startScan stores
 * the search callback, builds the search request once and registers the bond listener. Bond
 * reports therefore reach the IBindDevice given to createBond only after a scan has been started.
 */
package com.draronex.xsettings.common;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.receiver.listener.BluetoothBondListener;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;

public class BluetoothHelper implements SearchResponse {

    public interface BluetoothCallback {
        void Callback(BluetoothDevice device);
    }

    public interface IBindDevice {
        void Callback(String address, int nState);
    }

    Context context = null;
    BluetoothClient mClient = null;
    SearchRequest request;
    BluetoothCallback callback = null;
    IBindDevice bindDevice = null;

    public BluetoothHelper(Context context) {
        this.context = context;
        mClient = new BluetoothClient(context);
    }

    public boolean createBond(BluetoothDevice device,IBindDevice bindDevice) {
        try {
            // Stored before bonding starts so the listener can report the very first state change.
            this.bindDevice = bindDevice;
            return device.createBond();
        } catch (Exception e) {
            Log.e("blu",e.toString());
            // Any exception from the platform call is logged and turned into false, the same
            // result as a refused bond.
            return false;
        }

    }

    public boolean IsOpen()
    {
        return mClient.isBluetoothOpened();
    }
    public void startScan(BluetoothCallback callback) {
        this.callback = callback;
        if (request == null) {
            // Built on the first scan and reused afterwards; reading each pair as duration and
            // repeat count, as the first inline note does, a full pass lasts 3×3 s + 7 s + 3×2 s =
            // 22 s.
            request = new SearchRequest.Builder()
                    .searchBluetoothLeDevice(3000, 3)   // 先扫BLE设备3次，每次3s
                    .searchBluetoothClassicDevice(7000) // 再扫经典蓝牙7s
                    .searchBluetoothLeDevice(2000, 3)   // 再扫BLE设备2s
                    .build();
        }
        mClient.search(request, this);
        mClient.registerBluetoothBondListener(mBluetoothBondListener);
    }

    /**
     * stopSearch and stopScan make the same client call.
     */
    public void stopSearch() {
        mClient.stopSearch();
    }

    public void stopScan() {
        mClient.stopSearch();
    }

    public void close() {
        // Turns the Bluetooth adapter off through the client, not just the search.
        mClient.closeBluetooth();
    }

    @Override
    public void onSearchStarted() {

    }

    @Override
    public void onDeviceFounded(SearchResult searchResult) {
        // callback is set only by startScan, so results arrive only for a scan started through
        // this helper.
        callback.Callback(searchResult.device);
    }

    @Override
    public void onSearchStopped() {
    }

    @Override
    public void onSearchCanceled() {
    }

    private final BluetoothBondListener mBluetoothBondListener = new BluetoothBondListener() {
        @Override
        public void onBondStateChanged(String mac, int bondState) {
            // bondState = BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED
            Log.d("--res--", mac + ">" + bondState);
            if (bindDevice != null) {
                // Maps the platform bond states to this callback's codes: BOND_NONE (10) becomes
                // 0, BOND_BONDING (11) becomes 1, BOND_BONDED (12) becomes 2. Other values are
                // dropped.
                if (BluetoothDevice.BOND_NONE == bondState)
                    bindDevice.Callback(mac,0);
                else if (BluetoothDevice.BOND_BONDING == bondState)
                    bindDevice.Callback(mac,1);
                else if (BluetoothDevice.BOND_BONDED == bondState)
                    bindDevice.Callback(mac,2);
            }
        }
    };
}
