/*
 * Forwards device-control requests (IP address setup, Ethernet state, reboot and shutdown, LEDs,
 * hotspot settings) to the IxtoolService given to the constructor, with one service call per
 * method. Arguments pass through unchecked and unchanged, and any RemoteException from the service
 * reaches the caller.
 */
package android.draronex;

import android.content.Context;
import android.os.RemoteException;

public class DraronexManager {
    private Context mContext;
    private IxtoolService itlSerivce;

    public DraronexManager(Context context, IxtoolService mService) {

        itlSerivce = mService;
    }
	
	public void setIPaddress(String ifname,String ipaddr,String maskaddr,String gwaddr,String duaddr) throws RemoteException {
            itlSerivce.setIPaddress(ifname,ipaddr,maskaddr,gwaddr,duaddr);
    }
	
	public void setDoIPaddress(String ifname,String ipaddr,String maskaddr,String gwaddr) throws RemoteException {
            itlSerivce.setDoIPaddress(ifname,ipaddr,maskaddr,gwaddr);
    }
	
	public void setEthdhcp() throws RemoteException {
            // This calls the service's setEthstate with no arguments, so the manager-side name
            // differs from the service method it reaches.
            itlSerivce.setEthstate();
    }
	
	public boolean setEthon(String eth) throws RemoteException {
            return itlSerivce.setEthon(eth);
    }
	
	public void reboot() throws RemoteException {
            // The reason string is always the literal "reboot".
            itlSerivce.reboot("reboot");
    }
	
    public void shutdown() throws RemoteException {
            // The arguments are fixed: confirm is false, reason is "shutdown" and wait is false.
            // What they mean is up to the service implementation.
            itlSerivce.shutdown(false,"shutdown",false);
    }
	
	public void openLed(String ledname) throws RemoteException {
            itlSerivce.openLed(ledname);
    }
	
	public void writeLed(int l,int s) throws RemoteException {
			itlSerivce.writeLed(l,s);
    }
	
	public void closeLed(String ledname) throws RemoteException {
			itlSerivce.closeLed(ledname);
    }
	
	public void setHostapd(String ssid, String pwd) throws RemoteException {
			itlSerivce.setHostapd(ssid,pwd);
    }

    public void setHostapdoff() throws RemoteException {
            itlSerivce.setHostapdoff();
    }
	    
    public void setHostapdon() throws RemoteException {
			itlSerivce.setHostapdon();
    }
}
