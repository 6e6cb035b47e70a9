/*
 * Lists the standby-timeout choices from SleepTimeModel, marks the one in effect, and applies the
 * choice the user taps. The value in effect comes from the "sleeptime" entry kept by
 * DocumentHelper; when that entry is empty, the system screen-off timeout is used instead. On
 * Android 6.0 and later, a tap without write-settings access opens the system grant screen, and
 * sleepTimeModel holds the tapped item until onActivityResult applies it. Applying a choice means
 * calling setDormant, saving the id and redrawing the list.
 */
package com.draronex.xsettings.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.draronex.xsettings.R;
import com.draronex.xsettings.adapter.CommonAdapter;
import com.draronex.xsettings.adapter.ViewHolder;
import com.draronex.xsettings.common.DocumentHelper;
import com.draronex.xsettings.model.SleepTimeModel;

import java.util.ArrayList;

public class ShowTimeActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    ListView lv_time;
    DocumentHelper helper;
    CommonAdapter<SleepTimeModel> mAdapter = null;
    ArrayList<SleepTimeModel> mList = null;
    /**
     * Holds the selection that waits for the write-settings grant. Each tap sets it, and
     * onActivityResult reads it back.
     */
    SleepTimeModel sleepTimeModel = null;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 1;

    @Override
    protected void OnCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_show_time);
        helper = new DocumentHelper(this);
        setTitle(GetString(R.string.text_standby_time));
    }

    @Override
    protected void Init() {
        lv_time = (ListView) findViewById(R.id.lv_time);
        lv_time.setOnItemClickListener(this);
    }

    @Override
    protected void Loding() {
        mList = SleepTimeModel.getList(this);
        mAdapter = new CommonAdapter<SleepTimeModel>(this, R.layout.layout_lang_item, mList) {
            @Override
            protected void convert(ViewHolder holder, SleepTimeModel item, int position) {
                // This is re-read on every row bind, so the check mark follows the last saved id
                // after notifyDataSetChanged. Values saved by this class are the decimal text of
                // an int, so parseInt accepts them.
                String time = helper.read("sleeptime");
                int id = 0;
                if (!TextUtils.isEmpty(time)) {
                    id = Integer.parseInt(time);
                } else {//获取系统当前的休眠时间
                    try {
                        // The system value is the screen-off timeout in milliseconds, compared
                        // as-is with item ids. If it can't be read, id stays 0, and no row is
                        // checked unless an item's id is 0.
                        id = android.provider.Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
                    } catch (Exception e) {
                    }
                }
                // Rows are recycled, so the mark is hidden first and shown only on the matching
                // row.
                holder.getView(R.id.img_lang_is_check).setVisibility(View.INVISIBLE);
                holder.setText(R.id.lab_lang, item.showText, 18);
                if (id == item.id) {
                    holder.getView(R.id.img_lang_is_check).setVisibility(View.VISIBLE);
                }
            }
        };
        lv_time.setAdapter(mAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        sleepTimeModel = mAdapter.getItem(position);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!android.provider.Settings.System.canWrite(context)) {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
            } else {
                setDormant(sleepTimeModel.id);
                // Saves the id's decimal text, which convert parses back to pick the checked row.
                helper.save("sleeptime", "" + sleepTimeModel.id);
                mAdapter.notifyDataSetChanged();
            }
        } else {
            setDormant(sleepTimeModel.id);
            helper.save("sleeptime", "" + sleepTimeModel.id);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The decision rests on canWrite, not on resultCode. If access was granted, the
                // held selection is applied just as a direct tap would apply it; otherwise only a
                // toast is shown.
                if (android.provider.Settings.System.canWrite(getApplicationContext())) {
                    setDormant(sleepTimeModel.id);
                    helper.save("sleeptime", "" + sleepTimeModel.id);
                    mAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.text_permission_refuse), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
