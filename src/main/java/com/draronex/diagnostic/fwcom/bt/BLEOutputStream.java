/*
 * Sends bytes to a BLE device by setting the value of one GATT characteristic and asking the GATT
 * connection to write it. Single-byte writes make one attempt. Array writes are cut into 20-byte
 * blocks, each block is retried with growing pauses, and consecutive blocks are separated by a 100
 * ms pause. The service and characteristic are either looked up from UUID strings in the
 * constructor or passed in directly.
 */
package com.draronex.diagnostic.fwcom.bt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Objects;
import java.util.UUID;

public class BLEOutputStream extends OutputStream
{
    private final static String TAG="BLEOutputStream";
    /**
     * Each block becomes exactly one writeCharacteristic call.
     */
    private static final int BLOCK_SIZE=20;
    private BluetoothGatt mGatt;
    private BluetoothGattService gattService;
    private BluetoothGattCharacteristic gattCharacteristic;

    public BLEOutputStream(BluetoothGatt gatt, String serviceUUID, String writeGattCharacteristicUUID)
    {
        mGatt = gatt;
        this.gattService=gatt.getService(UUID.fromString(serviceUUID));
        // getService returns null when the GATT has no matching service, and the chained
        // getCharacteristic call then throws NullPointerException.
        this.gattCharacteristic=this.gattService.getCharacteristic(UUID.fromString(writeGattCharacteristicUUID));
    }

    public BLEOutputStream(BluetoothGatt gatt, BluetoothGattService gattService, BluetoothGattCharacteristic gattCharacteristic)
    {
        mGatt = gatt;
        this.gattService=gattService;
        this.gattCharacteristic=gattCharacteristic;
    }

    @Override
    public void write(int i) throws IOException {
        if (mGatt==null)
            throw new IOException("gatt is null");

        byte[] data=new byte[1];
        data[0]=(byte)i;

        if (gattService==null)
        {
            throw new IOException("write gatt characteristic failed,gatt service not found");
        }

        if (gattCharacteristic==null)
        {
            throw new IOException("write gatt characteristic failed,gatt characteristic not found");
        }

        // Only one attempt is made, and a false result from writeCharacteristic becomes an
        // IOException.
        gattCharacteristic.setValue(data);
        boolean success = mGatt.writeCharacteristic(gattCharacteristic);

        if (!success)
            throw new IOException("write gatt characteristic failed");
    }

    @Override
    public void write(byte[] bytes) throws IOException {
        write(bytes,0,bytes.length);
    }

    @Override
    public void write(byte[] bytes, int off, int len) throws IOException
    {
        if (mGatt==null)
            throw new IOException("gatt is null");

        Objects.requireNonNull(bytes);

        // Bounds follow the OutputStream contract, and the (off + len) < 0 test catches int
        // overflow when both are large.
        if ((off < 0) || (off > bytes.length) || (len < 0) ||
                ((off + len) > bytes.length) || ((off + len) < 0))
        {
            throw new IndexOutOfBoundsException();
        }
        else if (len == 0) {
            return;
        }

        if (gattService==null)
            throw new IOException("write gatt characteristic failed,gatt service not found");

        //write gatt characteristics in blocks of BLOCK_SIZE bytes
        int blockSize=BLOCK_SIZE;
        // Block count example: len 45 gives 2 full blocks plus rsdLen 5, so 3 blocks of 20, 20 and
        // 5; len 40 gives rsdLen 0 and 2 blocks.
        int blocks=len/blockSize;

        int rsdLen=len%blockSize;
        if (rsdLen>0)
            blocks++;

        for (int i=0;i<blocks;i++)
        {
            int currentBlockSize=i==blocks-1?rsdLen:blockSize;
            // With no remainder the last block computes to 0 and is widened to a full block, so
            // len 40 sends 20 and 20.
            if (currentBlockSize==0)
                currentBlockSize=blockSize;
            byte[] data=new byte[currentBlockSize];
            for (int j=0;j<currentBlockSize;j++)
            {
                // Block i starts at off + i*20 in the source array.
                data[j]=bytes[i*blockSize+off+j];
            }

            // The service is checked once before the loop, but the characteristic is checked per
            // block, after its data has been copied.
            if (gattCharacteristic==null)
                throw new IOException("write gatt characteristic failed,gatt characteristic not found");

            gattCharacteristic.setValue(data);
            boolean success = mGatt.writeCharacteristic(gattCharacteristic);

            //try times limit
            int tryTimes=0;
            // Trace: after the first failed call, the loop sleeps 20, 40, 60 and 80 ms before
            // retries 1 to 4, and a fifth failure throws at tryTimes 5, so the loop condition
            // never ends the loop by itself.
            while (!success && tryTimes<5)
            {
                tryTimes++;
                Log.i(TAG, "writeCharacteristic failed");
                if (tryTimes>=5)
                    throw new IOException("write gatt characteristic failed,detail:size="+bytes.length+", blocks="+blocks+", failedBlockIndex="+i+".");

                //try 5 times
                try {
                    Thread.sleep(tryTimes*20);
                } catch (InterruptedException e) {
                    // Interruption restores the flag and abandons the write.
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("write gatt characteristic interrupted");
                }
                success=mGatt.writeCharacteristic(gattCharacteristic);
            }

            // The pause comes only between blocks, so a 3-block write adds 200 ms on top of any
            // retry sleeps.
            if (i!=blocks-1)
            {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("write gatt characteristic interrupted");
                }
            }
        }
    }
}
