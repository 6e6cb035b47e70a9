/*
 * Public-field holder with the same default search values as BroadcastRequest.
 */
package com.draronex.diagnostic.fwcom.socket;

public class BroadcastModel {
    
    public String signature = "BOSCH-VDI";
    public String version = "1.0";
    public String command = "SEARCH";
    public boolean need_ssl = true;
}
