/*
 * Dialog for either adding a Wi-Fi network by SSID, password and cipher, or entering the password
 * for a scanned network. showAddWifi and showConnectWifi set isAdd and show the same inflated
 * view. The OK button then either builds and adds a configuration through WifiHelper, or stores
 * the password in SharedUtil's temporary file under the network's BSSID and hands it to the
 * registered listener. When Callback later reports CONNECTED to that same BSSID, the password is
 * copied to the other SharedUtil file and the dialog closes.
 */
package com.draronex.xsettings.common;

import android.app.AlertDialog;
import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.draronex.xsettings.R;
import com.draronex.xsettings.toolkit.SharedUtil;

public class CustomWifiDialog implements View.OnClickListener, RadioGroup.OnCheckedChangeListener,WifiHelper.IWifiConnectState {
    Context _context =null;
    /**
     * Selects the branch onClick takes: true adds a typed network, false connects to the
     * ScanResult given to showConnectWifi.
     */
    boolean isAdd  = true;
    View _viewMain =null;
    AlertDialog dialog =null;
    EditText et_ssid =null;
    EditText et_pwd =null;
    RadioGroup rg_wifi = null;
    DocumentHelper helper = null;
    WifiHelper wifiHelper = null;
    /**
     * Id of the checked radio button, updated by onCheckedChanged. It defaults to the no-cipher
     * button, so an untouched group yields NONE.
     */
    int cipher =  R.id.rb_emp;
    /**
     * Cleared after the first matching CONNECTED event. While it stays false, later events for the
     * same BSSID do not repeat the copy, toast and dismiss.
     */
    boolean awaitingConnect = true;
    String TAG = "CustomWifiDialog";
    String _ssid = "";
    ScanResult result = null;

    public CustomWifiDialog(Context context){
        _context = context;
        _viewMain = LayoutInflater.from(context).inflate(R.layout.layout_wifi_dialog,null);

        et_ssid = _viewMain.findViewById(R.id.et_ssid);
        et_pwd = _viewMain.findViewById(R.id.et_pwd);
        rg_wifi = _viewMain.findViewById(R.id.rg_wifi);
        helper = new DocumentHelper(context);
        wifiHelper = new WifiHelper(context);
        _viewMain.findViewById(R.id.btn_ok).setOnClickListener(this);
        _viewMain.findViewById(R.id.btn_cancel).setOnClickListener(this);

        rg_wifi.setOnCheckedChangeListener(this);

        AlertDialog.Builder builder =new AlertDialog.Builder(context);
        builder.setView(_viewMain);
        dialog = builder.create();
    }

    public void showAddWifi(){
        isAdd = true;
        show();
    }

    private void show(){
        if(!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Switches to connect mode: the dialog is titled with the scan's SSID, and the SSID label,
     * field and cipher group are hidden, so only the password is entered.
     */
    public void showConnectWifi(ScanResult result){
        _ssid = result.SSID;
        isAdd = false;
        this.result = result;
        TextView tvSsid = _viewMain.findViewById(R.id.lab_wifi_title);
        tvSsid.setText(_ssid);
        _viewMain.findViewById(R.id.lab_ssid_name).setVisibility(View.GONE);
        et_ssid.setVisibility(View.GONE);
        rg_wifi.setVisibility(View.GONE);
        show();
    }

    @Override
    public void Callback(NetworkInfo.State state) {
        if(state == NetworkInfo.State.CONNECTED){
            WifiManager wifiManager = (WifiManager)_context.getSystemService(Context.WIFI_SERVICE);
           String bssid = wifiManager.getConnectionInfo().getBSSID();
           // Only a non-null BSSID other than the all-zero one goes on to be compared with the
           // scanned network's BSSID.
           if(bssid != null && !"00:00:00:00:00:00".equals(bssid)){
               if(awaitingConnect && bssid.equals(result.BSSID )) {
                  // move the password from the temporary store to the saved one once connected
                  String passWord =   SharedUtil.get().setContext(_context).setTempFile().getWifiPass(bssid) ;
                   Log.d(TAG, "Callback: "+bssid+" , "+result.BSSID + " ,"+result.SSID);
                   // An empty temporary entry is not copied, so the saved file keeps whatever it
                   // already held for this BSSID.
                   if(!passWord.isEmpty()){
                       SharedUtil.get().setContext(_context).setDifFile().setWifiPass(bssid,passWord);
                   }
                    String s = _context.getResources().getString(R.string.text_oper_finish);
                    Toast.makeText(_context, s, Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                    awaitingConnect  = false;
                }
           }
        }
    }


    public interface OnCallbackListener{
        public void onConnCallback( ScanResult result,String ssid, String pwd);
    }
    private OnCallbackListener onCallbackListener ;
    public void setOnCallbackListener(OnCallbackListener listener){
        onCallbackListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Both buttons close the dialog first; cancel does nothing more.
        dialog.dismiss();
        if(v.getId() == R.id.btn_ok){
            // Maps radio id to cipher: rb_emp gives NONE, rb_wep gives WEP, rb_wpa gives WPA2, and
            // any other id leaves NONE. The result is only used in add mode.
            WifiHelper.WifiCipherType cipherType = WifiHelper.WifiCipherType.NONE;

            if(cipher == R.id.rb_emp){
                cipherType = WifiHelper.WifiCipherType.NONE;
            }
            else if(cipher == R.id.rb_wep){
                cipherType = WifiHelper.WifiCipherType.WEP;
            }
            else if(cipher == R.id.rb_wpa){
                cipherType = WifiHelper.WifiCipherType.WPA2;
            }
            if(!isAdd){
                String pwd = et_pwd.getText().toString();
                // The password is staged in the temporary file keyed by BSSID. Callback moves it
                // to the saved file only after a connect to that BSSID is reported.
                SharedUtil.get().setContext(_context).setTempFile().setWifiPass(result.BSSID,pwd);
                if( onCallbackListener!= null) {
                    onCallbackListener.onConnCallback(result, _ssid, pwd);
                }
            }else {
                String ssid = et_ssid.getText().toString();
                String pwd = et_pwd.getText().toString();
                // An empty SSID stops here with an error toast; an empty password is still
                // accepted.
                if (TextUtils.isEmpty(ssid)) {
                    String s =_context.getResources().getString(R.string.text_show_error);
                    Toast.makeText(_context, s, Toast.LENGTH_SHORT).show();
                    return;
                }
                WifiConfiguration wifiConfig = wifiHelper.createWifiConfiguration(ssid, pwd, cipherType);
                int netIndex = wifiHelper.addNetWork(wifiConfig);
                // Only a return of -255 is treated as failure; any other value, including other
                // negatives, shows the success toast.
                if (netIndex == -255) {
                    String s = _context.getResources().getString(R.string.text_add_error);
                    Toast.makeText(_context, s, Toast.LENGTH_SHORT).show();
                } else {
                    String s = _context.getResources().getString(R.string.text_add_ok);

                    Toast.makeText(_context, s, Toast.LENGTH_SHORT).show();
                }
            }
        }


    }

    @Override
    public void onCheckedChanged(RadioGroup group, int index) {
        cipher = index;
    }

    /**
     * Prefills the password field; its text is read only when OK is pressed.
     */
    public void setPass(String pass) {
        et_pwd.setText(pass);
    }
}
