/*
 * Shows a two-group expandable list of Bluetooth devices and a toggle that starts or stops
 * scanning. Group 0 holds bonded devices, read from the adapter when a scan starts or moved there
 * after a successful bond. Group 1 holds unbonded devices, reported one at a time through Callback
 * while BluetoothHelper scans. mMap, bluLvAdapter and mUsefilterList are rebuilt together by
 * initblu and shared by the toggle, the scan callback and the click handlers. The registered
 * receiver keeps the toggle in step with the adapter's on/off state and rebuilds the list when
 * Bluetooth comes on; Init reads adapter, so OnCreate must have run first.
 */
package com.draronex.xsettings.ui;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.draronex.xsettings.R;
import com.draronex.xsettings.common.BluLvAdapter;
import com.draronex.xsettings.common.BluetoothHelper;
import com.draronex.xsettings.common.DocumentHelper;
import com.draronex.xsettings.common.LoadingDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class BluetoothActivity extends BaseActivity implements BluetoothHelper.BluetoothCallback {

    ExpandableListView lv_blulist = null;
    CheckBox bt_open = null;
    /**
     * Addresses already handled by Callback during the current scan; a device reported again with
     * the same address is ignored.
     */
    ArrayList<String>mUsefilterList = new ArrayList<>();
    DocumentHelper helper = null;
    BluetoothHelper btHelper = null;
    /**
     * Backing data for bluLvAdapter; null until initblu first runs, which is why the toggle-off
     * path checks bluLvAdapter before clearing it.
     */
    HashMap<String,ArrayList<BluetoothDevice>>mMap = null;
    BluLvAdapter bluLvAdapter = null;
    BluetoothDevice selectDevice = null;
    TextView lab_open = null;
    /**
     * Posts the delayed scan start after Bluetooth is enabled; onDestroy clears its queue so no
     * scan starts after the screen is gone.
     */
    private Handler handler = null;
    BluetoothAdapter adapter = null;
    LoadingDialog dialog = null;
    @Override
    protected void OnCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_bluetooth);
        adapter=BluetoothAdapter.getDefaultAdapter();
        helper = new DocumentHelper(this);
        btHelper = new BluetoothHelper(this);
        handler=new Handler();
        setTitle(GetString(R.string.lab_text_bluetooth));
        dialog = new LoadingDialog(this);
        // Registered here and unregistered in onDestroy, so the receiver spans the activity's
        // lifetime.
        registerBluetoothReceiver();
    }

    /**
     * On API 19 (KitKat) and below, clears the private mButtonDrawable field of CompoundButton,
     * CheckBox's superclass, by reflection so bt_open draws no check glyph; any reflection failure
     * only prints a stack trace and the box keeps its default look.
     */
    private void setCheckBox() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            try {
                Field mButtonDrawableField = CheckBox.class.getSuperclass().getDeclaredField("mButtonDrawable");
                mButtonDrawableField.setAccessible(true);
                mButtonDrawableField.set(bt_open, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void Init() {
        lab_open = findViewById(R.id.lab_open);
        lv_blulist=findViewById(R.id.lv_blulist);
        bt_open = findViewById(R.id.bt_open);
        // The toggle starts out mirroring whether the adapter is already enabled, so Loding below
        // scans only when Bluetooth is on.
        bt_open.setButtonDrawable(null);
        bt_open.setChecked(adapter.isEnabled());
        setCheckBox();

        // Returning true consumes group clicks, so the two groups expanded in initblu can't be
        // collapsed by tapping their headers.
        lv_blulist.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
        lv_blulist.setOnItemLongClickListener(onItemLongClickListener);
        lv_blulist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, final int groupPosition, final int childPosition, long id) {
                final BluetoothDevice device = (BluetoothDevice) bluLvAdapter.getChild(groupPosition, childPosition);
                // Unbonded devices start pairing; a bonded device is only recorded as the chosen
                // one.
                if (device.getBondState() == device.BOND_NONE) { //group=1
                    btHelper.createBond(device, new BluetoothHelper.IBindDevice() {
                        @Override
                        public void Callback(String mac, int result) {
                            if (result == 0) {
                                Toast.makeText(BluetoothActivity.this, BluetoothActivity.this.getResources().getString(R.string.text_show_error), Toast.LENGTH_SHORT).show();
                            } else if (result == 1) {
                                Toast.makeText(BluetoothActivity.this, getResources().getString(R.string.text_bind_ing), Toast.LENGTH_LONG).show();
                            } else if (result == 2) {
                                    Toast.makeText(BluetoothActivity.this,getResources().getString(R.string.text_pd_ti),Toast.LENGTH_LONG).show();
                                    bluLvAdapter.DeleteItem(groupPosition, childPosition);//配对成功后移出原分组，再加入分组0
                                    bluLvAdapter.add_Child_data(0,device);
                                    // The paired address is stored under the "bluetooth" key, the
                                    // same key unpairDevice removes.
                                    helper.save("bluetooth", device.getAddress());
                                    bluLvAdapter.notifyDataSetChanged();
                                    Intent intent=new Intent("com.draronex.xsettings.action.bluetooth_change");
                                    sendBroadcast(intent);
                            }
                        }
                    });
                } else if(device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    // Tapping an already bonded device replaces the stored address without any
                    // pairing step.
                    helper.save("bluetooth", device.getAddress());
                    bluLvAdapter.notifyDataSetChanged();
                }
                // Returning false leaves the child click unconsumed.
                return false;
            }
        });

        bt_open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isChecked already holds the new state here, because a CheckBox toggles itself
                // before its click listener runs.
                if (bt_open.isChecked()) {
                    show();
                    initblu();
                }  else {
                    show();
                    btHelper.stopScan();
                    btHelper.close();
                    if(bluLvAdapter!=null){
                        mMap.clear();
                        bluLvAdapter.notifyDataSetChanged();
                    }
                    if (mUsefilterList!=null){
                        mUsefilterList.clear();
                    }
                }
            }
        });
        Loding();
    }
    //解除蓝牙配对
    private void unpairDevice(BluetoothDevice device,int groupPosition,int childPosition) {
        try {
            Method m = device.getClass()
                    .getMethod("removeBond", (Class[]) null);
            m.setAccessible(true);
            m.invoke(device, (Object[]) null);
            helper.remove("bluetooth");
            bluLvAdapter.DeleteItem(groupPosition,childPosition);
        } catch (Exception e) {
            Log.e("ble",e.toString());
        }
    }

    @Override
    protected void onDestroy() {
        // Drops a pending delayed startScan, if any.
        handler.removeCallbacksAndMessages(null);
        btHelper.stopScan();
        super.onDestroy();
        unregisterBluetoothReceiver();
    }

    private void registerBluetoothReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // onReceive acts only on ACTION_STATE_CHANGED, so intents with the two actions added here
        // match no branch there.
        filter.addAction("android.bluetooth.BluetoothAdapter.STATE_OFF");
        filter.addAction("android.bluetooth.BluetoothAdapter.STATE_ON");
        registerReceiver(bluetoothRecei, filter);
    }

    private  void unregisterBluetoothReceiver(){
        unregisterReceiver(bluetoothRecei);
    }

    @Override
    protected void Loding() {
        if (!bt_open.isChecked()){
            return;
        }
        initblu();//初始化蓝牙list
    }

    /**
     * Shows the loading dialog only if it isn't already visible, so repeated calls don't stack.
     */
    private void show() {
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }
    private void close() {
        if (dialog != null) {
            dialog.close();
        }
    }
    /**
     * Builds an empty two-group list. If Bluetooth is off, it asks the adapter to enable it and
     * starts scanning 5000 ms later; if enable() returns false, the dialog is dismissed and a
     * failure toast is shown with no scan. If Bluetooth is on, bonded devices go into group 0 and
     * scanning starts at once.
     */
    private void initblu(){
        // Each call rebuilds the map and adapter, dropping rows from any earlier scan.
        // mUsefilterList is reset here too, so the new scan lists every device again.
        mUsefilterList.clear();
        mMap = new HashMap<>();
        mMap.put(getString(R.string.text_usable_device),new ArrayList<BluetoothDevice>());
        mMap.put(getString(R.string.text_pair_device),new ArrayList<BluetoothDevice>());
        bluLvAdapter = new BluLvAdapter(this,mMap);
        lv_blulist.setAdapter(bluLvAdapter);
        // Both groups start expanded, and the group click listener keeps them that way.
        lv_blulist.expandGroup(0);
        lv_blulist.expandGroup(1);
        //判断蓝牙开，关
        if (!adapter.isEnabled()){
            if(adapter.enable()) {//打开蓝牙
                //延时5S去扫描，蓝牙需要开启的时间不一定
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btHelper.startScan(BluetoothActivity.this);
                    }
                },5000);
            }else{
                close();
                Toast.makeText(this,R.string.text_open_failed,Toast.LENGTH_SHORT).show();
            }
        }else{
            //先加入已配对的设备，再开始扫描
            for (BluetoothDevice bondedDevice : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
                bluLvAdapter.add_Child_data(0, bondedDevice);
           }
            btHelper.startScan(BluetoothActivity.this);
        }
    }
    @Override
    public void Callback(BluetoothDevice device) {
        if (mUsefilterList.contains(device.getAddress())){
            return;
        }else{
            Log.d("--blu--",device.getName()+":"+device.getAddress());
            mUsefilterList.add(device.getAddress());
            if (device.getBondState() == device.BOND_NONE) { //group=1
                bluLvAdapter.add_Child_data(1, device);
            }else{
                close();
            }
        }
    }
    //蓝牙配对解除
    private AdapterView.OnItemLongClickListener onItemLongClickListener  = new AdapterView.OnItemLongClickListener(){
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Converts the flat list position to a packed group/child position; a group header row
            // yields childPosition -1.
            long packedPosition=lv_blulist.getExpandableListPosition(position);
            final int groupPosition= ExpandableListView.getPackedPositionGroup(packedPosition);
            final int childPosition=ExpandableListView.getPackedPositionChild(packedPosition);
            // Only children of group 0, the bonded devices, offer unpairing; the long click is
            // consumed in every case.
            if (childPosition != -1 && groupPosition == 0 ) {
                AlertDialog .Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getString(R.string.lab_text_bluetooth));
                builder.setMessage(R.string.lab_text_bluetooth_pairing_cancel);
                builder.setPositiveButton(getString(R.string.btn_wifi_ok_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The device is looked up when OK is pressed, using the positions captured
                        // at long-click time.
                        final BluetoothDevice device = (BluetoothDevice) bluLvAdapter.getChild(groupPosition, childPosition);
                        unpairDevice(device,groupPosition,childPosition);
                    }
                });
                builder.setNegativeButton(getString(R.string.btn_wifi_no_text),null);
                builder.show();
            }
            return true;
        }
    };

    BroadcastReceiver bluetoothRecei = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionStr=intent.getAction();
            if(actionStr.equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
                // getIntExtra defaults to 0, which is neither STATE_ON nor STATE_OFF, so a missing
                // extra or an intermediate state such as turning on changes nothing.
                int stateInt=intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,0);
                switch(stateInt){
                    case BluetoothAdapter.STATE_ON:
                        bt_open.setChecked(true);
                        close();
                        // Rebuilds the list and scans, since the toggle was just checked.
                        Loding();
                        break ;
                    case BluetoothAdapter.STATE_OFF:
                        // Dismisses any dialog left by the toggle-off path, unchecks the toggle
                        // and stops the helper's search.
                        close();
                        bt_open.setChecked(false);
                        if (btHelper!=null){
                            btHelper.stopSearch();
                        }
                        break ;
                }
            }
        }
    };

    /**
     * Dismisses the loading dialog only when it is currently showing.
     */
    Runnable closeDialogRunnable = new Runnable() {
        @Override
        public void run() {
            if (dialog.isShowing()){
                close();
            }
        }
    };
}
