/*
 * Runs a singleton serial-port link. open creates the port and a reader thread, run reads bytes in
 * a loop and feeds them one at a time to parse, and parse rebuilds frames in mBody before handing
 * complete ones to the ISerialMessage listener. A frame is three fixed header bytes, a two-byte
 * big-endian payload length, the payload, and one checksum byte. Reopening closes the previous
 * port first. The reader loop exits once isReceive is cleared or readerThread no longer names it.
 * open also keeps the screen on, and close turns that off.
 */
package com.draronex.appcore.serialport;

import android.util.Log;

import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.app.ScreenWakeupLocker;
import com.draronex.diagnostic.fwcom.log.PrintLogUtils;
import com.draronex.diagnostic.rpc.serialport.SerialPort;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SerialPortUtils implements Runnable
{

    private static final String TAG = "SerialPort";
    private SerialPort serialPort;
    /**
     * Volatile so the reader thread sees changes that open and close make from other threads.
     */
    private volatile boolean isReceive;
    private volatile Thread readerThread;
    ISerialMessage iSerialMessage;
    /**
     * 返回数据标志
     */
    private byte header0 = (byte) 0x80;
    private byte header1 = (byte) 0x50;
    private byte header2 = (byte) 0x54;
    /**
     * Synchronized list because parse runs on the reader thread while open and close clear it from
     * callers' threads.
     */
    private List<Byte> mBody = Collections.synchronizedList(new ArrayList<>());
    boolean isPrint;
    private SerialPortUtils()
    {
        Log.d(TAG, ">>>>>>>>>>Create SerialPortUtils");
    }
    @Override
    public void run()
    {
        // Checking readerThread lets an old reader stop after open has started a new one, even
        // though the reopen sets isReceive back to true.
        while (isReceive && readerThread == Thread.currentThread())
        {
            // Reads the field once, so the null check and the read use the same port even if close
            // clears the field meanwhile.
            SerialPort port = serialPort;
            if (port == null)
            {
                break;
            }
            try
            {
                byte[] buf = port.read();
                logs(buf, TAG + ":read->",buf.length);
                if (buf != null && buf.length > 0)
                {
                    for (int i = 0; i < buf.length; i++)
                    {
                        parse(buf[i]);
                    }
                }
            }
            catch (Exception e)
            {
                // Read errors are logged and the loop goes on, so it ends only through the loop
                // condition or a null port.
                Log.e(TAG, ">>>>>>>>>>接收异常：");
                e.printStackTrace();
            }
        }
        Log.e(TAG, ">>>>>>>>>>退出数据接收...");
    }
    private void parse(byte b)
    {
        mBody.add(b);
        // Slides the window one byte at a time until the first three bytes equal the header, so
        // leading noise is discarded byte by byte.
        if (mBody.size() == 3)
        {
            if ((mBody.get(0) != header0) || mBody.get(1) != header1 || (mBody.get(2) != header2))
            {
                mBody.remove(0);
            }
        }
        if (mBody.size() > 5)
        {
            // Big-endian length from bytes 3 and 4; masking with 0xff stops sign extension. The
            // total adds 3 header, 2 length and 1 checksum byte, e.g. length bytes 00 04 give a
            // 10-byte frame.
            int len = (mBody.get(3) & 0xff) << 8 | (mBody.get(4) & 0xff);
            len = 6 + len;
            // Frames longer than 255 bytes, i.e. a length word above 249, are rejected by dropping
            // the header, so scanning restarts at the next byte.
            if (len > 255)
            {
                mBody.remove(0);
                mBody.remove(0);
                mBody.remove(0);
                return;
            }
            // Bytes arrive one at a time, so the size reaches len exactly once per frame.
            if (len == mBody.size())
            {
                byte[] bytes = new byte[mBody.size()];
                for (int i = 0; i < bytes.length; i++)
                {
                    bytes[i] = mBody.get(i);
                }
                if (checkCmd(bytes))
                {
                    // Cleared before the listener runs on this reader thread, so parsing resumes
                    // with an empty buffer afterwards.
                    mBody.clear();
                    if (iSerialMessage != null)
                    {
                        iSerialMessage.onReceive(bytes);
                    }
                }
                else
                {
                    // A bad checksum discards the whole frame after its bytes are logged.
                    Log.e("error", ">>>>>>>>>>未知的命令");
                    LogBody();
                    Log.e("error", ">>>>>>>>>>未知的命令");
                    mBody.clear();
                }
            }
        }
    }
    private void LogBody()
    {
        StringBuilder stringBuilder = new StringBuilder(mBody.size() * 3);
        for (int i = 0; i < mBody.size(); i++)
        {
            int nextNumber = mBody.get(i) & 0xff;
            stringBuilder.append(String.format(Locale.ENGLISH, "%02X ", nextNumber));
        }
        Log.e("error", stringBuilder.toString() + "," + System.currentTimeMillis());
    }
    /**
     * 校验和
     */
    private static boolean checkCmd(byte[] buf)
    {
        // Adds every byte except the last into a byte, so the sum wraps modulo 256; e.g. bytes
        // totalling 0x1A3 must end with checksum 0xA3.
        byte sum = 0;
        boolean isSuccess = false;
        for (int i = 0; i < buf.length - 1; i++)
        {
            sum += buf[i];
        }
        if ((sum & 0xFF) == (buf[buf.length - 1] & 0xFF))
        {
            isSuccess = true;
        }
        return isSuccess;
    }
    private void logs(byte[] buf, String tag,int len)
    {
        // The hex dump runs only when logging was enabled at the last open.
        if(!isPrint) {
            return;
        }
        if (buf != null && buf.length > 0)
        {
            int nextNumber = 0;
            StringBuilder stringBuilder = new StringBuilder(buf.length * 3);
            for (int i = 0; i < len; i++)
            {
                nextNumber = buf[i] & 0xff;
                stringBuilder.append(String.format(Locale.ENGLISH, "%02X ", nextNumber));
            }
            Log.d(tag, stringBuilder.toString()+","+System.currentTimeMillis());
        }
    }

    /**
     * 单例模式实例化
     *
     * @return SerialPortUtils单例实例对象
     */
    public static SerialPortUtils getInstance()
    {
        // Holder idiom: the instance is built the first time getInstance runs, and JVM class
        // initialization makes that thread-safe.
        return SerialPortUtilsHolder.INSTANCE;
    }

    /**
     * SerialPortUtils单例持有者
     */
    private static class SerialPortUtilsHolder
    {
        private static final SerialPortUtils INSTANCE = new SerialPortUtils();
    }

    /**
     * 打开端口
     */
    public void open(String path, int baudrate, int flags) throws IOException
    {
        open(path, baudrate, flags, true);
    }

    /**
     * 打开端口
     */
    public void open(String path, int baudrate, int flags,ISerialMessage iSerialMessage) throws IOException
    {
        this.iSerialMessage = iSerialMessage;
        open(path, baudrate, flags, true);
    }
    /**
     * 打开端口
     *
     * @param path        端口值
     * @param baudrate    波特率
     * @param flags       打开参数
     * @param newIOThread 是否新建监听线程
     */
    public void open(String path, int baudrate, int flags, boolean newIOThread) throws IOException
    {
        if (serialPort != null)
        {
            // Clearing isReceive and readerThread before closing makes the old reader loop exit.
            isReceive = false;
            readerThread = null;
            serialPort.close();
            serialPort = null;
        }
        // The logging flag is sampled once per open, so later changes take effect only after a
        // reopen.
        isPrint=PrintLogUtils.getInstance().isPrint();
        // If the SerialPort constructor throws, the exception propagates and serialPort stays
        // null, so send returns false.
        serialPort = new SerialPort(new File(path), baudrate, flags);
        isReceive = true;
        if (newIOThread)
        {
            // Leftover bytes from the previous session are dropped before the new reader starts.
            mBody.clear();
            Log.e(TAG, ">>>>>>>>>>开始接收数据...");
            readerThread = new Thread(this);
            readerThread.start();
        }
        ScreenWakeupLocker.getInstance().keepScreenOn(ContextHolder.getContext());
    }
    /**
     * 发送数据
     *
     * @param buffer 数据
     * @return 发送成功返回true，反之
     */
    public boolean send(byte[] buffer)
    {
        // False while no port is open (before open, after close, or when open failed).
        SerialPort port = serialPort;
        return port != null && port.send(buffer);
    }
    /**
     * 关闭端口
     */
    public void close()
    {
        try
        {
            if (serialPort != null)
            {
                // Clearing isReceive ends the reader loop once its current read returns or fails.
                isReceive = false;
                mBody.clear();
                serialPort.close();
                serialPort = null;
            }
            ScreenWakeupLocker.getInstance().keepScreenOff();
        }
        catch (Exception e)
        {
        }
    }
}
