/*
 * Dialog showing a scanned network's name, security type and signal strength, with buttons to
 * connect or disconnect, forget, or cancel. showConnectWifi fills the views and compares the
 * current Wi-Fi connection's BSSID with the scan's to decide whether this is the connected
 * network. That flag, isDisconnection, then selects what onClick does. Connecting and forgetting
 * are passed to the registered OnCallbackListion, while disconnecting goes straight through
 * WifiHelper. Callback only shows progress toasts for connection state changes.
 */
package com.draronex.xsettings.common;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.draronex.xsettings.R;

public class CustomWifiForgetDialog implements View.OnClickListener, WifiHelper.IWifiConnectState {
    Context _context =null;
    View _viewMain =null;
    AlertDialog dialog =null;

    DocumentHelper helper = null;
    WifiHelper wifiHelper = null;
    String TAG = "CustomWifiForgetDialog";
    /**
     * True when the shown network is the one currently connected; it is set anew on each
     * showConnectWifi and read by onClick.
     */
    private boolean isDisconnection = true;
    String _ssid = "";

    TextView tvWifiName;
    TextView tvWifiSecurity;
    TextView tvWifiState;
    Button btConnWIF;
    Button btCancel;
    Button btCancelSave;
    ScanResult result = null;

    public CustomWifiForgetDialog(Context context){
        _context = context;
        _viewMain = LayoutInflater.from(context).inflate(R.layout.layout_wifi_forget_dialog,null);
        btCancel = _viewMain.findViewById(R.id.btn_cancel);
        btCancelSave = _viewMain.findViewById(R.id.btn_cancel_save);
        btConnWIF = _viewMain.findViewById(R.id.btn_conn);
        tvWifiSecurity = _viewMain.findViewById(R.id.tv_wifi_security);
        tvWifiState = _viewMain.findViewById(R.id.tv_wifi_state);
        tvWifiName = _viewMain.findViewById(R.id.lab_wifi_title);
        helper = new DocumentHelper(context);
        wifiHelper = new WifiHelper(context);

        btCancel.setOnClickListener(this);
        btCancelSave.setOnClickListener(this);
        btConnWIF.setOnClickListener(this);

        AlertDialog.Builder builder =new AlertDialog.Builder(context);
        builder.setView(_viewMain);
        dialog = builder.create();
    }

    private void show(){
        if(!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void showConnectWifi(ScanResult result){
        _ssid = result.SSID;
        this.result = result;
        tvWifiName.setText(_ssid);
        _viewMain.findViewById(R.id.lab_ssid_name);
        WifiHelper.WifiCipherType type = WifiHelper.getType(result);
        tvWifiSecurity.setText(type.name());
        // Buckets the RSSI into 4 levels, 0 to 3. The strings run in reverse: level 0 shows
        // wifi_strength_4, 1 shows wifi_strength_3, 2 shows wifi_strength_2, and 3 falls to
        // default with wifi_strength_1.
        int level = WifiManager.calculateSignalLevel(result.level, 4);
        switch (level){
            case 0:
                tvWifiState.setText(_context.getString(R.string.wifi_strength_4));
                break;
            case 1:
                tvWifiState.setText(_context.getString(R.string.wifi_strength_3));
                break;
            case 2:
                tvWifiState.setText(_context.getString(R.string.wifi_strength_2));
                break;
            default:
                tvWifiState.setText(_context.getString(R.string.wifi_strength_1));
                break;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo= connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        WifiManager  wifiManager = (WifiManager)_context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // The network counts as connected only when Wi-Fi is connected and the current BSSID
        // matches the scan's; otherwise the button offers connect. The label of btConnWIF follows
        // the flag.
        if(networkInfo.isConnected()){
            if (wifiInfo.getBSSID().equals(result.BSSID)) {
                isDisconnection =true;
                btConnWIF.setText(_context.getString(R.string.wifi_disconnection));
            }
            else {
                isDisconnection =false;
                btConnWIF.setText(_context.getString(R.string.wifi_connect));
            }
        }
        else {
            isDisconnection =false;
            btConnWIF.setText(_context.getString(R.string.wifi_connect));
        }
        show();
    }


    @Override
    public void Callback(NetworkInfo.State state) {
        // Only toasts: CONNECTING and CONNECTED each show a long toast, and all other states are
        // ignored.
        if(state == NetworkInfo.State.CONNECTING){
           Toast.makeText(_context,_context.getResources().getString(R.string.text_wifi_connect),Toast.LENGTH_LONG).show();
        }
        else if(state == NetworkInfo.State.CONNECTED){
           Toast.makeText(_context,_context.getResources().getString(R.string.text_oper_finish),Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public void onClick(View v) {
        // Every button closes the dialog; btn_cancel needs nothing else.
        dialog.dismiss();
        if(v.getId() == R.id.btn_cancel_save){
            if( onCallbackListion!= null) {
                // Forgetting is delegated to the listener before any disconnect happens.
                onCallbackListion.onForgetPssCallback(result);
            }
            // Disconnects the network id that WifiHelper reports, only when the shown network is
            // the one currently connected.
            if(isDisconnection) {
                wifiHelper.disconnectionConfiguration(wifiHelper.getNetworkId());
            }
        }
        else if(v.getId() == R.id.btn_conn){
            // The same button disconnects a connected network or asks the listener to connect an
            // unconnected one, per the flag set in showConnectWifi.
            if(isDisconnection) {
                wifiHelper.disconnectionConfiguration(wifiHelper.getNetworkId());
            }
            else{
                if( onCallbackListion!= null) {
                    onCallbackListion.onConnectCallback(result);
                }
            }
        }
    }

    /**
     * Implemented by the caller to do the actual connect and forget work for the ScanResult that
     * was shown.
     */
    public interface OnCallbackListion{
        public void onConnectCallback(ScanResult result);
        public void onForgetPssCallback(ScanResult result);
    }
    private OnCallbackListion onCallbackListion ;
    public void setOnCallbackListion(OnCallbackListion listion){
        onCallbackListion = listion;
    }
}
