/*
 * Shows nearby Wi-Fi networks in a list, switches Wi-Fi on and off, and connects to a chosen
 * network. Init builds the progress dialog, footer row and adapter, registers two receivers, and
 * starts a scan whose results arrive in Callback. The toggle asks WifiHelper to change state, and
 * the state broadcast then calls openWifi or closeWifi; openWifi fills the list through Loding and
 * getWifiList. Network-state broadcasts store the latest NetworkInfo, which the adapter reads to
 * mark the connected row. Tapping a row checks DocumentHelper for an SSID saved under that BSSID
 * and opens either the forget dialog or the password dialog.
 */
package com.draronex.xsettings.ui;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.draronex.xsettings.R;
import com.draronex.xsettings.adapter.CommonAdapter;
import com.draronex.xsettings.adapter.ViewHolder;
import com.draronex.xsettings.common.CustomWifiDialog;
import com.draronex.xsettings.common.CustomWifiForgetDialog;
import com.draronex.xsettings.common.DocumentHelper;
import com.draronex.xsettings.common.WifiHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WifiActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        WifiHelper.WifiScanCallback, View.OnLongClickListener, View.OnClickListener,
        CustomWifiDialog.OnCallbackListener, CustomWifiForgetDialog.OnCallbackListion
{

    ListView bt_list=null;
    DocumentHelper helper=null;
    WifiHelper wifiHelper=null;
    /**
     * Backing list for the rows; Callback reads its data to avoid adding a network twice.
     */
    CommonAdapter<ScanResult> mAdapter=null;
    /**
     * Shown while Wi-Fi is switching or a connection is starting, and dismissed through
     * dialogDismiss once a broadcast arrives.
     */
    private ProgressDialog dialog;
    ImageView bt_open=null;
    /**
     * calculateSignalLevel(level, 5) returns 0 to 4, so this table needs exactly five icons, one
     * for each level.
     */
    private final int[] wifi_xh= {R.drawable.img_wifi_0,
            R.drawable.img_wifi_1,
            R.drawable.img_wifi_2,
            R.drawable.img_wifi_3,
            R.drawable.img_wifi_4};
    /**
     * Mirrors the Wi-Fi state last reported by the broadcast; the toggle click reads it to choose
     * open or close, and Loding loads only while it is true.
     */
    private boolean isChecked=false;

    private CustomWifiDialog customWifiDialog;
    private CustomWifiForgetDialog customWifiForgetDialog;
    /**
     * Latest state from NETWORK_STATE_CHANGED_ACTION; convert compares each row against it.
     */
    private NetworkInfo networkInfo;
    private TextView mLabFooter=null;
    /**
     * A single static toast is reused so that a new message replaces the text on screen rather
     * than queueing; onDestroy cancels it and clears it.
     */
    private static Toast mToast;
    /**
     * Creates the two helpers that Init, the receivers and the click handlers all depend on.
     */
    @Override
    protected void OnCreate(Bundle savedInstanceState)
    {
        setContentView(R.layout.activity_wifi);
        helper=new DocumentHelper(this);
        wifiHelper=new WifiHelper(this);
        setTitle(GetString(R.string.lab_text_wireless_network));
    }
    //广播监听wifi变化消息--------------------------------------------------------------------------
    BroadcastReceiver wifiBroadcast=new BroadcastReceiver()

    {
        // Handles only the Wi-Fi state and network state actions; the other registered actions
        // reach here but are only logged.
        @Override
        public void onReceive(Context context, Intent intent)

        {
            String action = intent.getAction();
            Log.i("--wifi--", "广播 action:" + action);
            //wifi状态开关状态关闭开启消息
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action))
            {
                // A missing extra gives -1, which matches no case and is ignored.
                int wifi_state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
                Log.i("WIFI状态", "wifiState:" + wifi_state);
                switch (wifi_state)
                {
                    case WifiManager.WIFI_STATE_DISABLED:
                        closeWifi();
                        break;
                    // The transitional states do nothing, so the progress dialog stays up until
                    // DISABLED or ENABLED arrives.
                    case WifiManager.WIFI_STATE_DISABLING:
                        break;
                    case WifiManager.WIFI_STATE_ENABLING:
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        openWifi();
                        break;
                    case WifiManager.WIFI_STATE_UNKNOWN:
                        dialogDismiss();
                        break;
                }
            }
            //wifi状态连接消息
            else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action))
            {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (networkInfo != null)
                {
                    // Broadcasts whose extra info is "0x" are dropped entirely, with no toast and
                    // no list refresh.
                    if (!"0x".equals(networkInfo.getExtraInfo()))
                    {
                        // A connection counts only with a real SSID; the toast then reports
                        // success or that the network is unavailable.
                        if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED) && !"<unknown ssid>".equals(networkInfo.getExtraInfo()))
                        {
                            if (networkInfo.isAvailable())
                                showToast(networkInfo.getExtraInfo(), R.string.wifi_pss_succeed);
                            else
                                showToast(networkInfo.getExtraInfo(), R.string.wifi_unavailable);
                        }
                        else if (networkInfo.getState().equals(NetworkInfo.State.DISCONNECTED))
                        {
                            // On disconnect, the SSID shown comes from the helper's current
                            // connection info, not from the broadcast.
                            WifiInfo info = wifiHelper.getWifiConnectionInfo();
                            if (!"0x".equals(info.getSSID()))
                                showToast(info.getSSID(), R.string.wifi_disconnected);
                        }
                        // Runs for every state, connecting included, so the connected marker and
                        // the progress dialog follow each change.
                        setItem(networkInfo);
                    }
                }
            }
        }
    };
    //注册广播------------------------------------------------------------------------
    private void registerWifiReceiver() {
        IntentFilter filter= new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        // Paired with unregisterReceiver in onDestroy; both receivers must stay registered for the
        // activity's whole life.
        registerReceiver(wifiBroadcast,filter);
    }
    //广播
    BroadcastReceiver sleepBroadcast = new BroadcastReceiver() {
        String SCREEN_ON = "android.intent.action.SCREEN_ON";
        String SCREEN_OFF = "android.intent.action.SCREEN_OFF";

        @Override
        public void onReceive(Context context, Intent intent) {
            // While this activity is alive, the helper disconnects when the screen turns off and
            // reconnects to its stored network id when the screen turns on.
            if (SCREEN_ON.equals(intent.getAction())) {
                //开屏
                if (wifiHelper != null)
                    wifiHelper.connetionConfiguration(wifiHelper.getNetworkId());

            } else if (SCREEN_OFF.equals(intent.getAction())) {
                //锁屏
                if (wifiHelper != null)
                    wifiHelper.disconnect();
            }
        }
    };

    private void registerSleepReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SCREEN_ON");
        filter.addAction("android.intent.action.SCREEN_OFF");
        //锁屏或开屏广播
        registerReceiver(sleepBroadcast, filter);
    }
    /**
     * The message comes only from the string resource; the shared toast is created once and then
     * has its text replaced.
     */
    private void showToast(String ssid,int resID) {
        String text =  getResources().getString(resID);
        if (mToast==null)
            mToast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        mToast.setText(text);
        mToast.show();
    }

    /**
     * Storing the info before notifyDataSetChanged makes convert rerun on visible rows with the
     * new connection state.
     */
    private void setItem(NetworkInfo info) {
        networkInfo=info;
        dialogDismiss();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Runs after the broadcast reports DISABLED: it updates the flag and icon, empties the list
     * and closes the progress dialog.
     */
    private void closeWifi()
    {
        isChecked=false;
        bt_open.setImageResource(R.drawable.img_switch_open);
        mAdapter.clear();
        dialogDismiss();
    }
    /**
     * Runs after ENABLED: it sets the flag before Loding, because Loding does nothing while the
     * flag is false.
     */
    private void openWifi()
    {
        isChecked=true;
        bt_open.setImageResource(R.drawable.img_switch_close);
        Loding();
    }
    private void dialogDismiss()
    {
        if(dialog!=null&&dialog.isShowing())
            dialog.dismiss();
    }
    @Override
    protected void Init()
    {
        dialog=new ProgressDialog(this);
        // Back cannot dismiss the dialog; the neutral button is the user's only way out if no
        // broadcast arrives.
        dialog.setCancelable(false);
        dialog.setButton(ProgressDialog.BUTTON_NEUTRAL,getResources().getString(R.string.btn_wifi_no_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The footer is added as selectable, so a tap on it reaches onItemClick with id -1, the id
        // ListView gives footer rows.
        final View footer = LayoutInflater.from(this).inflate(R.layout.layout_footer, null);
        mLabFooter = (TextView) footer.findViewById(R.id.lab_footer);
        mLabFooter.setText(getResources().getString(R.string.lab_footer_text));
        bt_open=(ImageView)findViewById(R.id.bt_open);
        bt_list =(ListView)findViewById(R.id.bt_list);
        bt_list.addFooterView(footer,null,true);
        bt_open.setOnClickListener(this);

            mAdapter = new CommonAdapter<ScanResult>(this, R.layout.layout_wifi_item
                    , new ArrayList<ScanResult>()) {
                @Override
                protected void convert(ViewHolder holder, ScanResult item, int position) {
                    holder.setText(R.id.lab_wifi_name, item.SSID);
                    // For example, an RSSI of -50 dBm is at or above the top threshold and gives
                    // level 4, so wifi_xh[4] is shown, while -100 dBm or lower gives level 0.
                    int level = WifiManager.calculateSignalLevel(item.level, 5);
                    int resId = wifi_xh[level];
                    holder.getView(R.id.img_xh).setBackgroundResource(resId);
                    Log.d("--le--","level"+resId);
                    WifiInfo info = wifiHelper.getWifiConnectionInfo();
                    Log.d("--wifi--",item.SSID+"---"+info.toString());
                    if(networkInfo!=null){
                        // The extra info holds the SSID in double quotes, so the scan SSID is
                        // quoted before comparing; every other branch hides the marker so recycled
                        // rows do not keep an old one.
                        if(("\""+item.SSID+"\"").equals(networkInfo.getExtraInfo()))
                        {
                            if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED))
                                holder.getView(R.id.lab_wifi_mac).setVisibility(View.VISIBLE);
                            else
                                holder.getView(R.id.lab_wifi_mac).setVisibility(View.GONE);
                        }else
                            holder.getView(R.id.lab_wifi_mac).setVisibility(View.GONE);
                    }else
                        holder.getView(R.id.lab_wifi_mac).setVisibility(View.GONE);
                }
            };

            bt_list.setAdapter(mAdapter);
            bt_list.setOnItemClickListener(this);
            bt_list.setOnLongClickListener(this);

        // Receivers are registered before the scan starts; startScan reports to this activity's
        // Callback.
        registerWifiReceiver();
        registerSleepReceiver();
        wifiHelper.startScan(this);
    }
    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves the long press unconsumed.
        return false;
    }
    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.lab_footer) {
            if (customWifiDialog == null)
                customWifiDialog = new CustomWifiDialog(WifiActivity.this);
            customWifiDialog.showAddWifi();
        }
        else if(view.getId()==R.id.bt_open)
        {
            // The list is cleared at once and refilled only when the broadcast confirms ENABLED;
            // the dialog message is chosen from the state before the switch.
            mAdapter.clear();
            if(!isChecked)
            {
                dialog.setMessage(getResources().getString(R.string.loding_mesg_open));
                wifiHelper.openWifi();
            }else
            {
                dialog.setMessage(getResources().getString(R.string.loding_mesg_close));
                wifiHelper.closeWifi();
            }
            dialog.show();
        }
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops the helper, unregisters both receivers and clears the static toast so that it does
        // not outlive this activity.
        wifiHelper.finish();
        this.unregisterReceiver(wifiBroadcast);
        this.unregisterReceiver(sleepBroadcast);
        if(mToast!=null)
            mToast.cancel();
        mToast=null;
    }

    @Override
    protected  void Loding()
    {
        if(isChecked) {
            // On API 23 and above, scan results require coarse location; request code 100 is
            // matched in onRequestPermissionsResult.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
                if(context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED)
                    ((Activity) context).requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}/*需要判断的权限*/, 100);
                else
                    getWifiList();
            } else
                getWifiList();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode==100) {
            // If permission is denied, the user sees a toast and the progress dialog is closed,
            // because the list cannot load.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                getWifiList();
            else {
                Toast.makeText(WifiActivity.this, getResources().getString(R.string.text_permission_refuse), Toast.LENGTH_SHORT).show();
                dialogDismiss();
            }
        }
    }

    private void getWifiList()
    {
        List<ScanResult> list= wifiHelper.getWifiList();
        // Hidden networks with an empty SSID are removed through the iterator, which allows
        // removal during the loop, before the list reaches the adapter.
        Iterator<ScanResult> iterator = list.iterator();
        while(iterator.hasNext())
        {
            if(TextUtils.isEmpty(iterator.next().SSID))
                iterator.remove();
        }
        mAdapter.AddItem(list);
        dialogDismiss();
    }
    //wifi自动刷新
    @Override
    public void Callback(List<ScanResult> list)
    {
        Log.d("--wifi--","执行回调...");
        // Merges each scan result, keyed by SSID plus BSSID; for example, with data [A/11] a
        // result B/22 misses at j = 0, which is the last index, so it is appended, while A/11
        // breaks out and is skipped.
        if(list!=null) {
            for (int i = 0; i < list.size(); i++) {
                ScanResult item = list.get(i);
                String name = item.SSID + item.BSSID;
                List<ScanResult> data = mAdapter.getData();
                if (data.size() > 0) {
                    for (int j = 0; j < data.size(); j++) {
                        ScanResult listed = data.get(j);
                        String listedName = listed.SSID + listed.BSSID;
                        Log.d("--wifi--", listedName);
                        if (listedName.equals(name))
                            break;
                        if (j == data.size() - 1) {
                            if(!TextUtils.isEmpty(item.SSID))
                                mAdapter.AddItem(item);
                        }
                    }
                } else {
                    mAdapter.AddItem(item);
                }
            }
        }
    }
    //手动连接------------------------------------------------------------------
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        //用户添加Wi-Fi
        if(id==-1){
            new CustomWifiDialog(WifiActivity.this).showAddWifi();
        }
        else {
            final ScanResult item = mAdapter.getItem(position);
            // An SSID saved under this BSSID that matches the scanned SSID means the network was
            // joined before, so the forget or connect dialog opens instead of the password dialog.
            String pss_ssid = helper.read(getKeyMac("wifissid", item.BSSID));
            Log.i("--wifi--", "onCallback: " + pss_ssid+item.BSSID);
            boolean noSavedSsid = TextUtils.isEmpty(pss_ssid) || pss_ssid.isEmpty() || pss_ssid.trim() == "";
            if(item.SSID.equals(pss_ssid)&&!noSavedSsid)
            {
                if(customWifiForgetDialog==null)
                    customWifiForgetDialog=new CustomWifiForgetDialog(this);
                customWifiForgetDialog.setOnCallbackListion(this);
                customWifiForgetDialog.showConnectWifi(item);
            }else
                onConnectCallback(item);
        }
    }
    //Wi-Fi输入密码连接回调-------------------------------------------------------------
    @Override
    public void onConnCallback(ScanResult item, String ssid,String pss) {
        // The security type comes from the scan result; only when the connection starts are the
        // SSID and password saved under this BSSID, and setItem later closes the progress dialog.
        boolean connectStarted=wifiHelper.addNetWorkAndConnect(ssid,pss,WifiHelper.getType(item));
        if(connectStarted)
        {
            dialog.setMessage(getResources().getString(R.string.text_wifi_connect));
            dialog.show();
            helper.save(getKeyMac("wifissid",item.BSSID),ssid);
            helper.save(getKeyMac("wifipwd",item.BSSID),pss);
        }else
        {
            showToast(ssid,R.string.wifi_pss_error);
            Log.i("--wifi--", "onCallback: 输入密码有误。");
        }
    }
    //忘记WIFI回调检测是否连接过wifi--------------------------------------------------------
    @Override
    public void onConnectCallback(ScanResult item) {
        // The dialog is reused, and the password is prefilled only if the SSID saved for this
        // BSSID still matches the scanned SSID.
        if(customWifiDialog==null)
            customWifiDialog=new CustomWifiDialog(WifiActivity.this);
        customWifiDialog.setOnCallbackListener(this);
        customWifiDialog.showConnectWifi(item);
        String pwd="";
        String ssid=helper.read(getKeyMac("wifissid",item.BSSID));
        if(ssid.equals(item.SSID))
            pwd=helper.read(getKeyMac("wifipwd",item.BSSID));
        customWifiDialog.setPass(pwd);
    }
    //忘记密码回调删除保存记录------------------------------------------------------------
    @Override
    public void onForgetPssCallback(ScanResult item) {
        // Removing both keys makes the next tap skip the forget dialog and open an empty password
        // prompt.
        helper.remove(getKeyMac("wifissid",item.BSSID));
        helper.remove(getKeyMac("wifipwd",item.BSSID));
    }

    /**
     * Builds the storage key, so "wifissid" with "AA:BB:CC:DD:EE:FF" gives "wifissidAABBCCDDEEFF";
     * a null or empty MAC gives the bare key, which is then shared by all such networks.
     */
    private String getKeyMac(String key,String mac)
    {
        return !TextUtils.isEmpty(mac)&&mac.trim()!=""?key+mac.trim().replace(":",""):key;
    }

}
