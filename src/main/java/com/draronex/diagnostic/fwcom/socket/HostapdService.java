/*
 * Keeps one TCP link to a local hotspot service: it retries the connect until it succeeds, then
 * reads framed messages on the same background thread until the link fails. Each frame starts with
 * 5A 5A 00 and a length byte, and the byte after that header selects a status broadcast, a
 * serial-number request or the serial-number handshake. The handshake compares the ten-character
 * serial the peer reports with serialNo and resends serialNo on a mismatch, then reports success
 * once they match. Outcomes reach the IHostapdResult listener, and every decoded frame is also
 * broadcast as an Intent through ContextHolder's context.
 */
package com.draronex.diagnostic.fwcom.socket;

import android.content.Intent;
import android.util.Log;

import com.draronex.diagnostic.fwcom.ContextHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class HostapdService
{
    private static final String TAG = "HostapdService";
    public static final String HOSTAPD_ACTION = "com.bosch.vdi.HOSTAPD";
    public static final String VINSCAN_ACTION = "com.bosch.vdi.VINSCAN";
    public static final String PAD_OS_UPGRADE_ACTION = "";
    /**
     * connect() replaces this with a new Socket once it has been closed or is missing.
     */
    private Socket client;
    private SocketAddress address;
    private IHostapdResult hostapdResult;
    private static HostapdService hostapdService = null;
    private boolean isExit = false;
    private char[] mChars = "0123456789ABCDEF".toCharArray();
    private boolean openResult = false;
    /**
     * Serial number to be held by the peer; it is compared with the serial in each 0x05 frame and
     * must be set before one arrives, since that branch dereferences it.
     */
    private String serialNo;

    private HostapdService()
    {
        client = new Socket();
        address = new InetSocketAddress("", 55666);
    }

    /**
     * Lazily creates the one instance on first call, and later calls return the same object.
     */
    public static HostapdService getInstance()
    {
        if (hostapdService == null)
        {
            hostapdService = new HostapdService();
        }
        return  hostapdService;
    }

    public void setSerialNo(String sn)
    {
        serialNo = sn;
    }

    public String getSerialNo()
    {
        return serialNo;
    }

    public void setHostapdResult(IHostapdResult result)
    {
        hostapdResult = result;
    }

    /**
     * Each call starts a new thread that connects and then reads until the link ends;
     * SocketService calls this only when Connected() is false.
     */
    public void start()
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runConnect();
            }
        }).start();
    }

    /**
     * Reading begins only after tryConnect has returned with a connected socket.
     */
    private void runConnect()
    {
        tryConnect();
        receiveData();
    }

    /**
     * Reads one frame per pass. A null or too-short frame, or any exception from reading or
     * handling, closes the socket, which ends the loop and this thread without reconnecting.
     */
    private void receiveData()
    {
        while (isConnected())
        {
            Log.d(TAG,"==HostapdService receive data......");
            byte[] data = null;
            try
            {
                data = reveive();
                // At least five bytes are needed because handle reads the command at index 4, the
                // first byte after the 4-byte header.
                if (data != null && data.length > 4)
                {
                    handle(data);
                }
                else
                {
                    Log.d(TAG,"==HostapdService received msg is empty or null!");
                    close();
                    break;
                }
            }
            catch (Exception e)
            {
                Log.e(TAG,e.toString());
                close();
                break;
            }
        }
    }

    /**
     * Picks the branch by the command byte at index 4 and fills the Intent's extras, then sends
     * the broadcast after the branch. Unknown commands and 0x05 frames are therefore broadcast
     * too, the 0x05 ones with no extras.
     */
    private void handle(byte[] data)
    {
        Log.d(TAG,"==HostapdService handle data......");
        Log.d(TAG,"==action:"+data[4]);
        Intent intent = new Intent(HOSTAPD_ACTION);
        if (data[4] == 0x01)
        {
            intent.putExtra("CMD","HOSTAPD");
            intent.putExtra("STATUS","CLOSED");
            if (hostapdResult != null)
                hostapdResult.onDisconnect();
        }
        else if (data[4] == 0x02)
        {
            intent.putExtra("CMD","HOSTAPD");
            intent.putExtra("STATUS","OPEN");
        }
        else if(data[4] == 0x03)
        {
            intent.putExtra("CMD","HOSTAPD");
            intent.putExtra("STATUS","CONNECTED");
            try
            {
                // A connected status triggers a serial-number request, and the reply arrives later
                // as an 0x05 frame on this same reader thread.
                getSN();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        else if (data[4] == 0x04)
        {
            intent.putExtra("CMD","HOSTAPD");
            intent.putExtra("STATUS","UNCONNECTED");
            if (hostapdResult != null)
                hostapdResult.onUnConnected();
        }
        else if (data[4] == 0x05) // 序列号返回
        {
            // Copies bytes 5 to 14 as the serial. A frame shorter than 15 bytes makes arraycopy
            // throw, and receiveData catches that and closes the socket.
            byte[] d = new byte[10];
            System.arraycopy(data,5,d,0,10);

            // Decoded with the platform default charset, the same one sendSN uses to encode.
            String sn = new String(d);
            Log.d(TAG,""+sn);
            // When the peer reports ten '0' characters and the local serial differs from that, the
            // local serial is sent to bind it.
            if ("0000000000".equals(sn) && !serialNo.equals("0000000000"))
            {
                Log.d(TAG,"开始绑定序列号:"+serialNo);
                // 发送序列号给设备
                try
                {
                    sendSN(serialNo);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            else if (serialNo.equals(sn)) // 绑定序列号成功
            {
                Log.d(TAG,"绑定序列号成功!!!:"+serialNo);
                setSerialNo(serialNo);
                if (hostapdResult != null)
                    hostapdResult.onBindSucceed();
            }
            else
            {
                // 如果序列号不匹配,重新发送序列号
                try
                {
                    Log.d(TAG,""+sn+",serialNo="+serialNo);
                    sendSN(serialNo);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        else if (data[4] == 0x00)
        {
            // Command 0x00 is broadcast as HOSTAPD_SET_SN and, like 0x03, asks the peer for its
            // serial.
            intent.putExtra("CMD","HOSTAPD_SET_SN");
            try
            {
                getSN();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        else
        {
            intent.putExtra("CMD","UNKNOW");
        }
        ContextHolder.getContext().sendBroadcast(intent);
    }

    /**
     * Retries connect() back to back until the socket reports connected; each attempt can block up
     * to the 10 s timeout, and the listener gets onHostConnected after the successful attempt.
     */
    private void tryConnect()
    {
        while(!isConnected())
        {
            boolean result = connect();
            if (result)
            {
                Log.d(TAG,"虚拟热点连接成功!!");
                if (hostapdResult!=null)
                    hostapdResult.onHostConnected();
            }
        }
    }

    /**
     * Socket.isConnected() stays true after close, and unlike isConnected() this does not check
     * isClosed(), so it keeps reporting true once a connect has succeeded.
     */
    public boolean Connected()
    {
        if (client != null)
        {
            return client.isConnected();
        }
        return false;
    }

    /**
     * Reuses the current socket unless it is missing or closed, and returns false on any
     * IOException, which tryConnect answers with another attempt. TCP_NODELAY turns off Nagle
     * batching, so small frames are sent at once.
     */
    private boolean connect()
    {
        boolean result = false;
        try
        {
            if(client==null||client.isClosed()) {
                client=new Socket();
            }
            client.connect(address,10000);
            client.setTcpNoDelay(true);

            result = true;
        }
        catch (IOException e)
        {

        }
        return result;
    }

    /**
     * Does nothing unless Connected(). Otherwise it sends a frame, logs any failure, and
     * broadcasts the stop action whether or not the send worked.
     */
    public void unbind()
    {
        if (!Connected())
            return;
        try
        {
            byte[] data = new byte[]{};
            try
            {
                send(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        Intent intent = new Intent("android.intent.action.bosch.STOPAP");
        ContextHolder.getContext().sendBroadcast(intent);
    }

    /**
     * Sends a request only while the socket is open, and the reply is handled as an 0x05 frame;
     * IOException from the write reaches the caller.
     */
    public void getSN() throws IOException
    {
        if (isConnected())
        {
            Log.d(TAG,"开始请求序列号...");

            byte[] status = new byte[] {};

            send(status);
        }
    }

    /**
     * Public form of sendSN(String) for serialNo that returns false instead of throwing when the
     * write fails.
     */
    public boolean sendSN()
    {
        boolean result = false;
        try
        {
            result = sendSN(serialNo);
        }
        catch (IOException e)
        {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns false without sending when disconnected or when sn is null or empty. Otherwise it
     * frames the serial's default-charset bytes with parseData, which appends a checksum.
     */
    private boolean sendSN(String sn) throws IOException
    {
        boolean result = false;
        if (isConnected())
        {
            if (sn != null && !sn.isEmpty())
            {
                byte[] s = new byte[] {};
                byte[] sb = sn.getBytes();
                byte[] data = parseData(s,sb);
                Log.d(TAG,"==HostapdService send:"+byte2HexStr(data,data.length));
                result = send(data);
            }
        }
        else
        {
            Log.e(TAG,"连接断开,无法发送序列号");
        }
        return result;
    }

    /**
     * Writes the whole array and flushes; it returns true or throws, never false.
     */
    private boolean send(byte[] data) throws IOException
    {
        boolean result = false;
        OutputStream os = client.getOutputStream();
        os.write(data);
        os.flush();
        result = true;
        return result;
    }

    /**
     * Reads one frame under this object's lock: four header bytes, then the length from byte 3
     * plus one more byte, returned with the header. A header failing the 5A 5A 00 check (which
     * also fires onError), end of stream at the header, or a length of 0 gives null.
     */
    private byte[] reveive() throws IOException
    {
        synchronized (this)
        {
            byte[] result = null;
            if (isConnected())
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                InputStream is = client.getInputStream();

                byte[] head = new byte[4];
                int len = 0;
                int ret = is.read(head);
                if(ret != -1)
                {
                    Log.d(TAG,"==HostapdService receive:"+byte2HexStr(head,head.length));
                    if(head[0] == 0x5A && head[1] == 0x5A && head[2] == 0x0) // 帧头 5A 5A 00, 第4字节为长度
                    {
                        byte[] data = new byte[]{head[3]};
                        // Example: header 5A 5A 00 06 gives len 6, so seven more bytes are read
                        // and an 11-byte frame is returned.
                        len = bytesToInt(data,0,1);
                    }
                    else
                    {
                        Log.d(TAG,"==vdi receive:Error - protocol(5A 5A 00 len cmd CS) validate error.");
                        if (hostapdResult!=null)
                            hostapdResult.onError();
                    }
                }

                if (len != 0)
                {
                    baos.write(head);

                    byte[] data = new byte[len + 1];
                    int need = 0;
                    // InputStream.read may return fewer bytes than asked, so this loops until the
                    // body is full; end of stream partway through throws.
                    while (need != data.length)
                    {
                        int read = is.read(data,need,data.length - need);
                        if (read == -1)
                            throw new IOException("hostapd closed the stream inside a frame");
                        need += read;
                    }
                    baos.write(data);
                    result = baos.toByteArray();
                    baos.close();
                    Log.d(TAG,"==HostapdService receive:"+byte2HexStr(result,result.length));
                }
            }
            else
            {
                Log.d(TAG,"==HostapdService send:Client is null!!");
            }
            return result;
        }
    }


    /**
     * After closing, isConnected() fails, which ends receiveData's loop; start() is needed to
     * connect again.
     */
    public void close()
    {
        Log.d(TAG,"==HostapdService closed!");
        try
        {
            if (client != null)
                client.close();
        }
        catch (IOException e)
        {
            Log.d(TAG,e.toString());
        }
    }

    private boolean isConnected()
    {
        return client != null && client.isConnected() && !client.isClosed();
    }

    /**
     * Returns null if either array is null. Otherwise it concatenates them and appends 0xff minus
     * the sum of status bytes from index 3 on and all data bytes, each taken as a signed value,
     * keeping the low 8 bits. Example: data 0x31 0x32 with no counted status bytes sums to 0x63,
     * giving 0x9C.
     */
    private byte[] parseData(byte[] status,byte[] data)
    {
        byte[] result = null;
        if (status != null && data != null)
        {
            result = new byte[status.length + data.length + 1];
            System.arraycopy(status,0,result,0,status.length);
            System.arraycopy(data,0,result,status.length,data.length);
            int cs = 0;
            for (int i = 3; i < status.length; i++)
            {
                cs += status[i];
            }
            for (int i : data)
            {
                cs += i;
            }
            cs = 0xff - cs;
            result[result.length - 1] = (byte) (cs);
        }
        return result;
    }

    /**
     * Big-endian: each byte, masked to 0..255, is shifted by its distance from the last byte.
     * Example: bytes 01 02 with offset 0 and len 2 give (1 << 8) + 2 = 258; reveive passes one
     * byte, so its result is 0..255.
     */
    private int bytesToInt(byte[] bytes,int offset,int len)
    {
        int end = offset + len;
        int r = 0;
        for (int i = offset; i < end; i ++)
        {
            r += (bytes[i] & 0xff) << ((len - 1) * 8);
            len --;
        }

        return r;
    }

    private String byte2HexStr(byte[] b, int iLen)
    {
        return "";
    }

    /**
     * All callbacks run on the thread started by start(): onHostConnected comes from tryConnect,
     * onError from reveive, and the rest from handle.
     */
    public interface IHostapdResult
    {
        void onDisconnect();
        void onUnConnected();
        void onError();
        void onBindSucceed(); // 绑定成功
        void onHostConnected(); // 连接到虚拟热点成功,开始绑定序列号
    }
}
