/*
 * Bluetooth LE client channel. Opening requests a GATT connection handled by a GattManager built
 * from a service UUID and from read and write characteristic UUIDs, and both streams come from
 * that manager. The UUIDs default to the constants and can be changed through the five-argument
 * constructor or the setters. Changes apply at the next open, because the manager is built on open
 * and dropped on close.
 */
package com.draronex.diagnostic.rpc.channels;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.util.Log;

import com.draronex.diagnostic.fwcom.bt.GattManager;

import java.io.InputStream;
import java.io.OutputStream;

/// 蓝牙客户端通道
public class BLEClientChannel extends ClientChannelImpl {

    private static final String TAG = "BLEClientChannel";
    private static final String SERVICE_UUID = "00003a06-0000-1000-8000-00805f9b34fb";
    private static final String READ_CHARACTER_UUID = "00002a05-0000-1000-8000-00805f9b34fb";
    private static final String WRITE_CHARACTER_UUID = "00002a09-0000-1000-8000-00805f9b34fb";

    private GattManager gattManager;
    private BluetoothDevice bluetoothDevice;
    private Context context;
    private BluetoothGatt workSocket;
    private String serviceUUID;
    private String readCharacteristicUUID;
    private String writeCharacteristicUUID;

    public String getServiceUUID() {
        return serviceUUID;
    }

    public void setServiceUUID(String serviceUUID) {
        this.serviceUUID = serviceUUID;
    }

    public String getReadCharacteristicUUID() {
        return readCharacteristicUUID;
    }

    public void setReadCharacteristicUUID(String readCharacteristicUUID) {
        this.readCharacteristicUUID = readCharacteristicUUID;
    }

    public String getWriteCharacteristicUUID() {
        return writeCharacteristicUUID;
    }

    public void setWriteCharacteristicUUID(String writeCharacteristicUUID) {
        this.writeCharacteristicUUID = writeCharacteristicUUID;
    }

    public BLEClientChannel(BluetoothDevice device, Context context){
        this.bluetoothDevice = device;
        this.context = context;
        this.serviceUUID = SERVICE_UUID;
        this.readCharacteristicUUID = READ_CHARACTER_UUID;
        this.writeCharacteristicUUID = WRITE_CHARACTER_UUID;
    }

    public BLEClientChannel(
            BluetoothDevice device,
            Context context,
            String serviceUUID,
            String readCharacteristicUUID,
            String writeCharacteristicUUID) {
        // Runs the default constructor first, so the passed UUIDs replace the defaults, even when
        // they are null.
        this(device, context);

        this.serviceUUID = serviceUUID;
        this.readCharacteristicUUID = readCharacteristicUUID;
        this.writeCharacteristicUUID = writeCharacteristicUUID;
    }

    @Override
    protected void onOpen() throws Exception{

        // With a null device, onOpen returns without connecting.
        if( this.bluetoothDevice != null){
            try {
                // Normally null here, because every close runs onClose, which drops the manager; a
                // new manager is built from the current UUIDs.
                if(this.gattManager == null) {
                    this.gattManager = new GattManager(
                            this.serviceUUID,
                            this.readCharacteristicUUID,
                            this.writeCharacteristicUUID);
                }

                // autoConnect is true, and the GattManager receives the GATT callbacks for this
                // connection.
                this.workSocket = this.bluetoothDevice.connectGatt(context, true, this.gattManager);

                // Waits up to 5000 ms; on timeout or failure, close() runs onClose because open()
                // already marked the channel opened.
                if(!this.gattManager.connect(this.workSocket, 5*1000)){
                    close();
                }
            }catch (Exception ex){
                // Other failures close the channel and rethrow, so open() returns false.
                Log.e(TAG, "connect ble device failed," + ex.getMessage());
                ex.printStackTrace();
                close();
                throw ex;
            }
        }
    }

    @Override
    protected void onClose() {
        try {
            // Disconnect errors are logged, and the manager is kept when disconnect throws.
            this.gattManager.disconnect();
            this.gattManager = null;
        }catch (Exception ex){
            Log.e(TAG, "close ble connect failed," + ex.getMessage());
            ex.printStackTrace();
        }
    }

    @Override
    public InputStream getInputStream() {
        return this.gattManager.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() {
        return this.gattManager.getOutputStream();
    }
}
