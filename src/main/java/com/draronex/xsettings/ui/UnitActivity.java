/*
 * Lists the unit choices from the model profile and marks the current one. On a tap, it stores the
 * choice in the profile and broadcasts it under the unit_change action with a "unit" extra. Loding
 * must build the adapter before a click arrives, since onItemClick refreshes the list through it.
 */
package com.draronex.xsettings.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.draronex.xsettings.R;
import com.draronex.xsettings.adapter.CommonAdapter;
import com.draronex.xsettings.adapter.ViewHolder;
import com.draronex.xsettings.common.Constants;

import java.util.List;

/**
 * 单位
 */
public class UnitActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    ListView lv_listUnit;
    List<String> items;
    CommonAdapter<String> adapter = null;

    @Override
    protected void OnCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_unit);
        items = Constants.getModelProfile().units;
        setTitle(GetString(R.string.lab_text_unit));
    }

    @Override
    protected void Init() {
        lv_listUnit = (ListView) findViewById(R.id.lv_listUnit);
        lv_listUnit.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        String text = items.get(i);
        // The profile is updated before the refresh, so convert sees the new unit when it re-binds
        // rows.
        Constants.getModelProfile().unit = text;
        Intent intent = new Intent("com.draronex.xsettings.action.unit_change");
        intent.putExtra("unit",text);
        sendBroadcast(intent);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void Loding() {
        adapter = new CommonAdapter<String>(this, R.layout.layout_list_unit_item, items) {
            @Override
            protected void convert(ViewHolder holder, String item, int position) {
                // A null or empty unit falls back to the first item, so that row is checked by
                // default. convert runs only for existing rows, so items is not empty here.
                String cu = Constants.getModelProfile().unit;
                if (TextUtils.isEmpty(cu)) {
                    cu = items.get(0);
                }
                // Labels match case-insensitively; any item other than Metric or British gets the
                // American label.
                if (item.equalsIgnoreCase("Metric")) {
                    holder.setText(R.id.lab_unit, getString(R.string.lab_unit_metric));
                } else if (item.equalsIgnoreCase("British")) {
                    holder.setText(R.id.lab_unit, getString(R.string.lab_unit_british));
                } else {
                    holder.setText(R.id.lab_unit, getString(R.string.lab_unit_american));
                }
                holder.getView(R.id.img_check).setVisibility(View.INVISIBLE);
                // The check also ignores case, so a saved "metric" still marks the "Metric" row.
                if (!TextUtils.isEmpty(cu) && cu.equalsIgnoreCase(item)) {
                    holder.getView(R.id.img_check).setVisibility(View.VISIBLE);
                } else {
                    holder.getView(R.id.img_check).setVisibility(View.INVISIBLE);
                }
            }
        };
        lv_listUnit.setAdapter(adapter);
    }
}
