/*
 * Classic Bluetooth client channel over an RFCOMM socket to a bonded device. onOpen connects a
 * socket for the configured service UUID, or for the default UUID when none is set, and keeps the
 * socket's streams for the reads and writes in ClientChannelImpl. onClose closes and clears the
 * socket and the streams. On failure onOpen throws, so open() reports false.
 */
package com.draronex.diagnostic.rpc.channels;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/// 蓝牙客户端通道
public class BTClientChannel extends ClientChannelImpl {
    public static final String DEFAULT_UUID_STRING = "00001101-0000-1000-8000-00805f9b34fb";

    private BluetoothSocket workSocket;
    private BluetoothDevice bluetoothDevice;
    private InputStream inputStream;
    private OutputStream outputStream;

    private String uuid;

    public String getUuid() {
        return uuid;
    }

    /**
     * Read at each open; null or empty selects DEFAULT_UUID_STRING.
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public BTClientChannel(BluetoothDevice device){
        this.bluetoothDevice = device;
        this.workSocket = null;
    }

    @Override
    protected void onOpen() throws Exception{

        // Only bonded devices are connected. Otherwise close() resets the state and the exception
        // makes open() return false.
        if( this.bluetoothDevice != null && this.bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED){

            try {
                String uuidString = this.uuid;
                if(TextUtils.isEmpty(uuidString)){
                    uuidString = DEFAULT_UUID_STRING;
                }
                // Must be a valid UUID string; otherwise UUID.fromString throws
                // IllegalArgumentException, which this catch does not handle and open() turns into
                // false.
                this.workSocket = this.bluetoothDevice.createRfcommSocketToServiceRecord(UUID.fromString(uuidString));
                if(!this.workSocket.isConnected()) {
                    // connect() blocks until the link is made or fails with IOException.
                    this.workSocket.connect();
                }

                // Streams are taken only after a confirmed connection; otherwise the channel is
                // closed and open() returns false.
                if(!this.workSocket.isConnected()){
                    // close() runs onClose here because open() marked the channel opened before
                    // calling onOpen.
                    this.close();
                    throw new IOException("not connected");
                }else{
                    this.inputStream = this.workSocket.getInputStream();
                    this.outputStream = this.workSocket.getOutputStream();
                }
            }catch (IOException ex){
                ex.printStackTrace();
                // Closes the socket created above and clears it before rethrowing to open().
                if(this.workSocket != null){
                    try {
                        this.workSocket.close();
                    }catch (IOException closeEx){
                        closeEx.printStackTrace();
                    }
                    this.workSocket = null;
                }
                throw ex;
            }
        }else{
            this.close();
            throw new IOException("device not bonded");
        }
    }

    @Override
    protected void onClose() {

        // The socket is closed first; if that throws, the streams are not closed, but finally
        // still clears all three fields.
        try {
            this.workSocket.close();
            this.outputStream.close();
            this.inputStream.close();
        }catch (IOException ex){
            ex.printStackTrace();
        }finally {
            this.workSocket = null;
            this.outputStream = null;
            this.inputStream = null;
        }
    }

    @Override
    public InputStream getInputStream() {
        return this.inputStream;
    }

    @Override
    public OutputStream getOutputStream() {
        return this.outputStream;
    }
}
