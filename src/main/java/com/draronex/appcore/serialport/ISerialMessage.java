/*
 * Callback that receives each complete, checksum-verified frame read from the serial port.
 */
package com.draronex.appcore.serialport;

public interface ISerialMessage
{
    void onReceive(byte[] data);
}
