/*
 * Holds a device's reply to a search. fastjson fills it through setters whose underscore names
 * match the JSON keys, such as setupserver_port, and BroadcastClient then sets ip from the
 * sender's address. Port fields stay 0 when the reply leaves them out.
 */
package com.draronex.diagnostic.fwcom.socket;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class BroadcastResponse {
	
   private String signature;
   private String ip;
   private String version;
   private String command;
   private int setupserver_port;
   private int setupserver_ssl_port;
   private int http_port;
   private int websocket_port;
   private String sn;
   
   /**
    * Compares both objects by their full JSON text with null fields written out, so every field,
    * ip included, must match. Two replies that differ only in ip are unequal, and a null argument
    * gives false.
    */
   public boolean eq(BroadcastResponse r){
	   if (r == null){
		   return false;
	   }
	   return JSON.toJSONString(this, SerializerFeature.WriteMapNullValue).equals(JSON.toJSONString(r, SerializerFeature.WriteMapNullValue));
   }
   
   
    public String getSn() {
		return sn;
	}
	public void setSn(String sn) {
		this.sn = sn;
	}
	public String getCommand() {
		return command;   
	}  
	public int getHttp_port() {
		return http_port;  
	}    
	public String getIp() {
		return ip;
	}  
	public int getSetupserver_port() {
		return setupserver_port;   
	}   
	public int getSetupserver_ssl_port() {
		return setupserver_ssl_port; 
	}      
	public String getSignature() {
		return signature;   
	}   
	public String getVersion() {
		return version;  
	}   
	public int getWebsocket_port() {
		return websocket_port;    
	}  
	public void setCommand(String command) {
		this.command = command;
	}    
	public void setHttp_port(int httpPort) {
		http_port = httpPort;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}     
	public void setSetupserver_port(int setupserverPort) {
		setupserver_port = setupserverPort;
	}   
	public void setSetupserver_ssl_port(int setupserverSslPort) {
		setupserver_ssl_port = setupserverSslPort;
	}   
	public void setSignature(String signature) {
		this.signature = signature;
	}    
	public void setVersion(String version) {
		this.version = version;
	}    
	public void setWebsocket_port(int websocketPort) {   
		websocket_port = websocketPort;
	} 	
}
