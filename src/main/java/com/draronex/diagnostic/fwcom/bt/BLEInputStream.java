/*
 * Buffers bytes that another component pushes in through write and hands them out one at a time
 * through the InputStream read contract. write appends to a fixed 1024-byte array, and read
 * consumes from the front of it. When the read position catches up with the write position, both
 * reset to zero so the array is reused from its start. When nothing is buffered, read asks the
 * GATT connection to read the characteristic and returns -1 at once, so callers poll rather than
 * block.
 */
package com.draronex.diagnostic.fwcom.bt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class BLEInputStream extends InputStream
{
    private BluetoothGatt mGatt;
    private BluetoothGattService gattService;
    private BluetoothGattCharacteristic gattCharacteristic;

    private static final int BUFFER_SIZE=1024;
    private byte[] buffer=new byte[BUFFER_SIZE];

    private int currentReadPos=0;
    private int currentWritePos=0;

    /**
     * Guards the buffer and both positions, which read, write and available can touch from
     * different threads.
     */
    private Object syncroot=new Object();

    public BLEInputStream(BluetoothGatt gatt, String serviceUUID, String readGattCharacteristic)
    {
        mGatt=gatt;
        this.gattService=gatt.getService(UUID.fromString(serviceUUID));
        this.gattCharacteristic=this.gattService.getCharacteristic(UUID.fromString(readGattCharacteristic));
    }

    public BLEInputStream(BluetoothGatt gatt, BluetoothGattService service, BluetoothGattCharacteristic readGattCharacteristic)
    {
        mGatt=gatt;
        this.gattService=service;
        this.gattCharacteristic=readGattCharacteristic;
    }

    @Override
    public int read() throws IOException
    {
        synchronized (syncroot)
        {
            if (currentReadPos<currentWritePos && currentReadPos<buffer.length)
            {
                int i=currentReadPos;
                byte b=buffer[i];
                currentReadPos++;
                // Draining the buffer rewinds both positions, for example writing 3 bytes and
                // reading 3 moves the positions from 0,3 to 3,3 and then to 0,0.
                if (currentReadPos==currentWritePos)
                {
                    currentReadPos=0;
                    currentWritePos=0;
                }
                // The mask makes byte 0xFF return 255 rather than -1, which callers would take as
                // end of stream.
                return b & 0xFF;
            }
            else
            {
                //gatt characteristics:read
                if (currentReadPos==currentWritePos && gattService!=null && gattCharacteristic!=null)
                    mGatt.readCharacteristic(gattCharacteristic);
                // Here -1 means no data yet rather than a closed stream, and the result of
                // readCharacteristic is not checked.
                return -1;
            }
        }
    }

    public boolean write(byte[] values,int size)
    {
        synchronized (syncroot)
        {
            // All-or-nothing: the chunk must fit after currentWritePos, and space already read is
            // not reclaimed until the buffer drains, so after writing 1000 bytes and reading 900,
            // a 30-byte write returns false.
            if (currentWritePos>=buffer.length || currentWritePos+size>buffer.length)
                return false;

            for (int i=0;i<size;i++)
            {
                buffer[currentWritePos++]=values[i];
            }
            return true;
        }
    }

    @Override
    public int available() throws IOException {
        synchronized (syncroot)
        {
            return currentWritePos-currentReadPos;
        }
    }
}
