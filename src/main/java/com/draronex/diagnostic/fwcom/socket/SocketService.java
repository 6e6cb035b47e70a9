/*
 * Holds one instance that opens and closes the virtual hotspot link through HostapdService and
 * sends network broadcasts through BroadcastClient. It registers itself as HostapdService's
 * listener and turns those callbacks into ThreadWaitUtils notifications, bind results and
 * connection-state reports. openVirtualWiFi calls ThreadWaitUtils' Wait, and onHostConnected,
 * onBindSucceed and onError call Notify, pairing the caller with the HostapdService thread.
 */
package com.draronex.diagnostic.fwcom.socket;

import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fwcom.ThreadWaitUtils;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

public class SocketService implements HostapdService.IHostapdResult
{
    private static String TAG = "SocketService";
    private static SocketService service;
    private BroadcastClient broadcastClient = null;
    private BroadcastResponse response = null;
    private HostapdService hostapdService = null;
    private ISocketConnectState connectState;
    private String serialNo;
    private IVDIBindResult bindResult;

    public void setConnectState(ISocketConnectState connectState)
    {
        this.connectState = connectState;
    }

    /**
     * Must be called before the peer's serial reply arrives, since HostapdService compares that
     * reply with this value.
     */
    public void bindSerialNo(String sn)
    {
        hostapdService.setSerialNo(sn);
    }

    private SocketService()
    {
        broadcastClient = new BroadcastClient();

        hostapdService = HostapdService.getInstance();

        hostapdService.setHostapdResult(this);
    }

    /**
     * Double-checked lazy creation of the single instance.
     */
    public static SocketService getInstance()
    {
        if (service == null)
        {
            synchronized (SocketService.class)
            {
                if (service == null)
                {
                    service = new SocketService();
                }
            }
        }
        return  service;
    }

    /**
     * Counts the device's network interfaces, returning 0 if the list cannot be read.
     */
    public int getNetworkInterfaces()
    {
        int result = 0;
        try
        {
            final Enumeration<NetworkInterface> nie = NetworkInterface.getNetworkInterfaces();
            ArrayList<NetworkInterface> nifs = Collections.list(nie);
            result = nifs.size();
        }
        catch (SocketException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    public void doConnect()
    {
        if (!hostapdService.Connected())
            hostapdService.start();
    }

    public void setVDIBindResult(IVDIBindResult result)
    {
        bindResult = result;
    }

    /**
     * Returns false without connecting when there is at most one interface. Otherwise it resets
     * the wait, then either starts the connect thread or resends the serial when the local one
     * differs from HostapdService's, and Waits before reading Connected(). When already connected
     * with matching serials, it returns Connected() without waiting.
     */
    public boolean openVirtualWiFi(IVDIBindResult result) {
        boolean connected = false;
        int count = getNetworkInterfaces();
        if (count <= 1) {
            Log.d(TAG, "当前设备不支持打开虚拟热点...");
        } else {
            bindResult = result;
            ThreadWaitUtils.getInstance().Reset();
            if (!hostapdService.Connected()) {
                hostapdService.start();
                ThreadWaitUtils.getInstance().Wait();

                connected = hostapdService.Connected();
            } else {
                String sn = BocshFileUtils.readLocalSerialNo();
                if (TextUtils.isEmpty(sn) || !sn.equals(hostapdService.getSerialNo())) {
                    hostapdService.sendSN();
                    ThreadWaitUtils.getInstance().Wait();
                }
                connected = hostapdService.Connected();
            }
        }
    return connected;
    }

    /**
     * Returns null while HostapdService is not connected.
     */
    public String getSerialNo()
    {
        String sn = null;
        if (hostapdService.Connected())
        {
            sn = hostapdService.getSerialNo();
        }
        return sn;
    }

    public void closeVirtualWiFi()
    {
        if (hostapdService.Connected())
            hostapdService.unbind();
    }

    public void closeSocket()
    {
        if (hostapdService.Connected())
            hostapdService.close();
    }

    /**
     * Runs on the HostapdService thread after connecting. A missing or different local serial is
     * sent to the peer, and the Notify is left to onBindSucceed or onError; a matching one
     * notifies at once.
     */
    @Override
    public void onHostConnected() {
        Log.d(TAG,"连接本地服务成功...");
        String sn = BocshFileUtils.readLocalSerialNo();
        if (TextUtils.isEmpty(sn) || !sn.equals(hostapdService.getSerialNo()))
        {
            hostapdService.sendSN();
        }
        else
        {
            ThreadWaitUtils.getInstance().Notify();
        }

    }

    @Override
    public void onBindSucceed()
    {
        Log.d(TAG,"绑定成功！！！...");
        ThreadWaitUtils.getInstance().Notify();
        if (bindResult != null)
            bindResult.onBindResult(true);
    }

    /**
     * Fired by HostapdService for a frame with a bad header and reported as a failed bind.
     */
    @Override
    public void onError()
    {
        Log.d(TAG,"");
        ThreadWaitUtils.getInstance().Notify();
        if (bindResult != null)
            bindResult.onBindResult(false);
    }

    /**
     * Both this and onDisconnect report false; nothing in this class reports true to connectState.
     */
    @Override
    public void onUnConnected()
    {
        if (connectState != null)
            connectState.onConnectState(false);
    }

    @Override
    public void onDisconnect()
    {
        if (connectState != null)
            connectState.onConnectState(false);
    }

    /**
     * Stores the BroadcastClient response in the field and returns it, which may be null.
     */
    public BroadcastResponse sendBroadcast()
    {
        Log.e(TAG, "开始发送广播...");
        response = broadcastClient.sendBroadcast();
        if (response != null && !TextUtils.isEmpty(response.getIp()))
            Log.d(TAG, "" + response.getIp());
        else
            Log.e(TAG, "");
        return response;
    }
}
