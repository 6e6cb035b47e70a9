/*
 * Top-level settings menu: it reads the caller's culture and unit extras into Constants, lists
 * eight entries, and opens the matching screen when one is tapped. A receiver registered in
 * OnCreate and removed in onDestroy recreates the activity when LanguageActivity broadcasts a
 * language change, so the labels reload in the new locale. Leaving with the back key sets a result
 * code for the caller before the activity finishes.
 */
package com.draronex.xsettings.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.draronex.xsettings.R;
import com.draronex.xsettings.adapter.CommonAdapter;
import com.draronex.xsettings.adapter.ViewHolder;
import com.draronex.xsettings.common.Constants;
import com.draronex.xsettings.model.MainItem;

import java.util.ArrayList;
import java.util.List;

public class MainSettingActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    ListView lv_list_main = null;
    CommonAdapter<MainItem> adapter = null;

    @Override
    protected void OnCreate(Bundle savedInstanceState) {
        // Registered before the layout is set and unregistered in onDestroy, so language changes
        // are caught for the activity's whole life.
        registerLanguageBroadcast();
        setContentView(R.layout.activity_main_setting);
    }

    @Override
    protected void initCustomProfile() {
        // Any of these five extras may be absent, in which case getStringExtra yields null and
        // that null is passed on to Constants.
        String Cultures = getIntent().getStringExtra("Cultures");
        String UnitList =getIntent().getStringExtra("UnitList");
        String culture=getIntent().getStringExtra("Culture");
        String unit=getIntent().getStringExtra("Unit");
        String UiVerName=getIntent().getStringExtra("UiVerName");
        Constants.initCustomModelProfile(Cultures,UnitList,culture,unit);
        Constants.UI_VERSION_NAME=UiVerName;
    }

    @Override
    protected void Init() {
        lv_list_main = findViewById(R.id.lv_list_main);
        lv_list_main.setOnItemClickListener(this);
        setTitle(GetString(R.string.lab_text_setting));
    }

    @Override
    protected void Loding() {
        // The order of additions sets the display order; onItemClick tells rows apart by drawable
        // id rather than by position, so reordering needs no change there.
        List<MainItem> mMainItem = new ArrayList<>();
        mMainItem.add(new MainItem(R.drawable.img_main_language,GetString(R.string.lab_text_language)));
        mMainItem.add(new MainItem(R.drawable.img_main_unit,GetString(R.string.lab_text_unit)));
        mMainItem.add(new MainItem(R.drawable.img_main_bluetooth,GetString(R.string.lab_text_bluetooth)));
        mMainItem.add(new MainItem(R.drawable.img_main_wireless_network,GetString(R.string.lab_text_wireless_network)));
        mMainItem.add(new MainItem(R.drawable.img_main_wshow_lumin,GetString(R.string.lab_text_show_lumin)));
        mMainItem.add(new MainItem(R.drawable.img_main_time,GetString(R.string.text_date_time_title)));
        mMainItem.add(new MainItem(R.drawable.img_main_setting,GetString(R.string.lab_text_other_setting)));
        mMainItem.add(new MainItem(R.drawable.img_mian_about,GetString(R.string.lab_text_about)));
        adapter = new CommonAdapter<MainItem>(this,R.layout.layout_lv_main_item,mMainItem) {
            @Override
            protected void convert(ViewHolder holder, MainItem t, int position) {
                holder.setImageResource(R.id.view_img_item_logo,t.img);
                holder.setText(R.id.lab_text_item_title,t.ShowName);
            }
        };
        lv_list_main.setAdapter(adapter);
    }
    private void registerLanguageBroadcast(){
        IntentFilter filter=new IntentFilter();
        filter.addAction("com.draronex.xsettings.action.language_change");
        registerReceiver(broadcastReceiver,filter);
    }

    private void unregisterLanguageBroadcast(){
        unregisterReceiver(broadcastReceiver);
    }
    private BroadcastReceiver broadcastReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.draronex.xsettings.action.language_change")){
                // recreate() rebuilds the activity, so every label is read from resources again in
                // the new locale.
                recreate();
            }
        }
    };

    @Override
    public void onBackPressed() {
        // onFinish runs before super.onBackPressed, so setResult is in place before the activity
        // finishes and the caller receives it.
        onFinish();
        super.onBackPressed();
    }

    @Override
    protected void onFinish() {
        super.onFinish();
        Intent intent = new Intent();
        // Both the extra and the result code carry KEY_SETTING_UI_DESTORY_CODE (0x2560, 9568 in decimal).
        intent.putExtra("DraroNexTechaPP", Constants.KEY_SETTING_UI_DESTORY_CODE);
        setResult(Constants.KEY_SETTING_UI_DESTORY_CODE, intent);
    }

    @Override
    protected void onDestroy() {
        unregisterLanguageBroadcast();
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each row has its own drawable, so the id picks the target; the date row opens the system
        // date settings rather than a screen of this app.
        MainItem item = adapter.getItem(position);
        if(item.img==R.drawable.img_main_language){//语言设置
            startActivity(new Intent(this,LanguageActivity.class));
        } else if (item.img == R.drawable.img_main_unit) {//单位设置
            startActivity(new Intent(this,UnitActivity.class));
        } else if (item.img == R.drawable.img_main_bluetooth) {//蓝牙设置
            startActivity(new Intent(this, BluetoothActivity.class));
        } else if (item.img == R.drawable.img_main_wireless_network) {//无线网设置
            startActivity(new Intent(this, WifiActivity.class));
        } else if (item.img == R.drawable.img_main_wshow_lumin){//待机亮度
            startActivity(new Intent(this, StandbyShowActivity.class));
        } else if (item.img == R.drawable.img_main_time){//时间设置
            startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
        } else if (item.img == R.drawable.img_main_setting){//其他设置
            startActivity(new Intent(this, OtherActivity.class));
        }else if (item.img == R.drawable.img_mian_about){//关于
            startActivity(new Intent(this, AboutActivity.class));
        }
    }
}
