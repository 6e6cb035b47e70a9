/*
 * Finds devices over UDP by sending a JSON search request to port 9876 and reading back a single
 * JSON reply. Both send methods share one socket. Each call reopens the socket if it is closed and
 * closes it before returning, so one client can be reused across calls. Both methods are
 * synchronized, so calls on one instance never overlap on that socket. Each returns null when
 * sending, waiting or parsing fails.
 */
package com.draronex.diagnostic.fwcom.socket;

import android.util.Log;

import com.alibaba.fastjson.JSON;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Logger;

public class BroadcastClient {

	private DatagramSocket client;
	/**
	 * Serialized to JSON on every call; its defaults are used, since nothing in this class changes
	 * it.
	 */
	private BroadcastRequest request;
	private int port;
    private Logger log = Logger.getLogger(BroadcastClient.class.getName());
	
	/**
	 * If the socket fails to open, the error is only printed; the send methods open a socket
	 * later.
	 */
	public BroadcastClient(){
		super();
		request = new BroadcastRequest();
		port= 9876;
		try {
			client = new DatagramSocket();
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}

	public void closeClient(){
		try{
			if(client!=null){
				client.close();
			}
		}catch(Exception e){
			
		}
	}
	
	public synchronized BroadcastResponse sendBroadcast(){
		BroadcastResponse r = null;
		try {
			if( client == null || client.isClosed()){
				client = new DatagramSocket();
			}
			// Encoded with the platform default charset.
			byte[] buf = JSON.toJSONString(request).getBytes();
			InetAddress address;
			// send the request to the broadcast address of every interface
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while(interfaces.hasMoreElements()){
				NetworkInterface network = interfaces.nextElement();
				List<InterfaceAddress> list = network.getInterfaceAddresses();
				if(list != null && list.size() > 0){
					for(InterfaceAddress address2 : list){
						// Addresses that have no broadcast address, such as IPv6 ones, are
						// skipped.
						address = address2.getBroadcast();
						if(address == null){
							continue;
						}
						DatagramPacket packet  = new DatagramPacket(buf, buf.length, address, port);
						client.send(packet);
					}
				}
			}

			//接收到了广播
			buf = new byte[1024];
			// Only the first datagram to arrive is read; any bytes beyond 1024 are lost.
			DatagramPacket packet = new DatagramPacket(buf, 1024);     
			long t = Calendar.getInstance().getTimeInMillis();
			//将会赌塞,直到有返回值
			client.setSoTimeout(2000);
			// Waits at most 2000 ms; a timeout throws, and the call then returns null.
			client.receive(packet);	         
			String info = new String(buf, 0, packet.getLength());      
			Log.e("socket", "成功获取vdi地址:\n" + packet.getAddress().getHostAddress());   
			Log.e("socket", "接收信息明细:\n"+info); 
			r = JSON.parseObject(info, BroadcastResponse.class);
			// The sender's address, not any field of the reply, becomes the ip.
			r.setIp(packet.getAddress().getHostAddress());    
			Log.e("socket", "结束接收信息...");
		} catch (Exception e) {
			Log.e("socket", "广播消息异常:\n"+e.toString());  
		}
		closeClient();
		return r;
	}

	/**
	 * Sends the same request to one address resolved from sn, which may be a host name or a
	 * literal IP, and waits up to 12 seconds for the reply.
	 */
	public synchronized BroadcastResponse sendBroadcast(String sn){    
		BroadcastResponse r = null;
		try {        
			if( client == null || client.isClosed()){   
				client  = new DatagramSocket();   
			}
			byte[] buf = JSON.toJSONString(request).getBytes();        
			InetAddress address = InetAddress.getByName(sn);            
			DatagramPacket packet  = new DatagramPacket(buf, buf.length, address, port);         
			//发送了广播
			client.send(packet);   
			//接收到了广播
			buf = new byte[1024];    
			packet	= new DatagramPacket(buf, 1024);   
			client.setSoTimeout(12 * 1000);   
			client.receive(packet);       
			String info = new String(buf, 0, packet.getLength());    
			Log.e("socket", "usb 成功获取vdi地址:\n"   +  packet.getAddress().getHostAddress());     
			Log.e("socket", "usb 接收信息明细:\n" + info);         
			r	= JSON.parseObject(info, BroadcastResponse.class);     
			r.setIp(packet.getAddress().getHostAddress());        
		} catch (Exception e) {
			e.printStackTrace();    
		}  
		closeClient();  
		return r;    
	}
	
}
