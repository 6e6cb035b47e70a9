/*
 * Lists the extra settings from OtherModel and acts on a tap. The clear-cache row clears caches at
 * once and shows a toast. The reset row opens a confirm dialog whose buttons report back to
 * onClick. The dialog field is shared between these: it is set when the reset row is tapped and
 * dismissed by either button.
 */
package com.draronex.xsettings.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.draronex.xsettings.R;
import com.draronex.xsettings.adapter.CommonAdapter;
import com.draronex.xsettings.adapter.ViewHolder;
import com.draronex.xsettings.common.DataCleanManager;
import com.draronex.xsettings.common.OtherModel;

import java.util.List;

public class OtherActivity extends BaseActivity implements View.OnClickListener {

    AlertDialog dialog = null;
    ListView lv_list = null;
    List<OtherModel> mList = null;
    @Override
    protected void OnCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_other);
    }

    @Override
    protected void Init() {
        lv_list = findViewById(R.id.lv_list);
        setTitle(GetString(R.string.lab_text_other_setting));
    }

    @Override
    protected void Loding() {
        mList = OtherModel.getList(this);
        CommonAdapter<OtherModel> adapter = new CommonAdapter<OtherModel>(this,R.layout.layout_other_item, mList) {
            @Override
            protected void convert(ViewHolder holder, OtherModel item, int position) {
                holder.setImageResource(R.id.img_icon,item.img);
                holder.setText(R.id.lab_text,item.text);
            }
        };
        lv_list.setAdapter(adapter);
        lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // mList is the same list handed to the adapter, so the click position indexes it
                // directly.
                OtherModel mode = mList.get(position);
                if (mode.id == OtherModel.id_clear){//清除缓存
                    DataCleanManager.clearAllCache(context);
                    Toast.makeText(context,getResources().getString(R.string.text_clear_result),Toast.LENGTH_SHORT).show();
                } else if (mode.id == OtherModel.id_reset){//出厂设置
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    // Buttons in the inflated layout use this activity as their listener, so their
                    // clicks reach onClick below.
                    View v = LayoutInflater.from(context).inflate(R.layout.layout_reset_dialog, null);
                    v.findViewById(R.id.btn_ok).setOnClickListener(OtherActivity.this);
                    v.findViewById(R.id.btn_cancel).setOnClickListener(OtherActivity.this);
                    builder.setView(v);
                    dialog = builder.create();
                    dialog.show();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // OK dismisses the dialog and broadcasts the MASTER_CLEAR action with the external storage
        // wipe flag set; cancel only dismisses. dialog is set whenever these buttons can be
        // tapped, because they exist only inside the dialog created above.
        if (v.getId() == R.id.btn_ok){
            dialog.dismiss();
            Intent intent=new Intent("android.intent.action.MASTER_CLEAR");
            intent.putExtra("android.intent.extra.WIPE_EXTERNAL_STORAGE", true);
            sendBroadcast(intent);
        } else if (v.getId() == R.id.btn_cancel){
            dialog.dismiss();
        }
    }
}
