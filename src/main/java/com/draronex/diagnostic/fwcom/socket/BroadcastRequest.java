/*
 * Search message that BroadcastClient serializes to JSON. fastjson reads it through the getters,
 * so isNeed_ssl appears as need_ssl.
 */
package com.draronex.diagnostic.fwcom.socket;

public class BroadcastRequest {
	
     private String signature = "BOSCH-VDI";
     private String version	= "1.0";	
     private String command	= "SEARCH"; 
     private boolean need_ssl = true;
     
     
	/**
	 * Keeps the field defaults: version 1.0, command SEARCH and need_ssl true.
	 */
	public BroadcastRequest() {
		super();
	}
	
	public BroadcastRequest(String signature, String version, String command, boolean needSsl) {
		super();
		this.signature = signature;
		this.version = version;
		this.command = command;
		need_ssl = needSsl;
	}

	public String getCommand() {
		return command;
	}   
	public String getSignature() {
		return signature;
	} 
	public String getVersion() {
		return version;
	}
	public boolean isNeed_ssl() {
		return need_ssl;
	}
	public void setCommand(String command) {
		this.command = command;
	}     
	public void setNeed_ssl(boolean needSsl) {
		need_ssl = needSsl;
	}
	public void setSignature(String signature) {
		this.signature = signature;
	}
	public void setVersion(String version) {
		this.version = version;
	}    
	/**
	 * This text is not the wire form, which BroadcastClient builds with JSON.toJSONString.
	 */
	@Override
	public String toString() {
		return "BroadcastRequest [signature=" + signature + ", version=" + version + ", command=" + command + ", need_ssl=" + need_ssl + "]";
	}
}
