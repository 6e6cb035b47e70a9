/*
 * Shows the date and time rows from SystemTimeModel and lets the user pick a new value for the
 * tapped row through CustomDialog, writing the formatted result back into that row's text. On
 * Android 6.0 and later without SET_TIME, a tap first requests that permission. is_update_date
 * records whether the tapped row was the date row or the time row, so onRequestPermissionsResult
 * can open the matching dialog. mPosition holds the tapped row for both paths and for the dialog
 * callbacks.
 */
package com.draronex.xsettings.ui;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.draronex.xsettings.R;
import com.draronex.xsettings.adapter.CommonAdapter;
import com.draronex.xsettings.adapter.ViewHolder;
import com.draronex.xsettings.common.CustomDialog;
import com.draronex.xsettings.common.IDateCallback;
import com.draronex.xsettings.common.ITimeCallback;
import com.draronex.xsettings.model.SystemTimeModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 系统时间
 */
public class SystemTimeActivity extends BaseActivity {
    ListView lv_list = null;
    List<SystemTimeModel> mList = null;
    /**
     * Index of the last tapped row. Dialog callbacks read it when they fire, so they update
     * whichever row is current at that moment.
     */
    int mPosition = 0;
    CommonAdapter<SystemTimeModel> adapter = null;
    /**
     * True for the date row and false for the time row; it carries that choice across the
     * permission request.
     */
    boolean is_update_date = false;

    @Override
    protected void OnCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_system_time);
        setTitle(GetString(R.string.text_date_time_title));
    }

    @Override
    protected void Init() {
        lv_list = (ListView) findViewById(R.id.lv_list);
    }

    @Override
    protected void Loding() {
        mList = SystemTimeModel.getList(this);
        // Each row shows only item.Text, so a picked value appears by changing Text and calling
        // notifyDataSetChanged.
        adapter = new CommonAdapter<SystemTimeModel>(this, R.layout.layout_system_time_item, mList) {
            @Override
            protected void convert(ViewHolder holder, SystemTimeModel item, int position) {
                holder.setText(R.id.lab_time, item.Text);
            }
        };
        lv_list.setAdapter(adapter);
        lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                mPosition = position;
                // This is the class's own no-argument onClick, not a View listener.
                onClick();
            }
        });
    }

    public void onClick() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(Manifest.permission.SET_TIME) != PackageManager.PERMISSION_GRANTED) {
                // Rows whose id is neither id_date nor id_time leave the flag as it was.
                if (mList.get(mPosition).id == SystemTimeModel.id_date) {
                    is_update_date = true;
                } else if (SystemTimeModel.id_time == mList.get(mPosition).id) {
                    is_update_date = false;
                }
                ((Activity) context).requestPermissions(new String[]{Manifest.permission.SET_TIME}, 100);
            } else {
                click();
            }
        } else {
            click();
        }
    }

    private void click() {
        // Only the id_date and id_time rows open a dialog; a tap on any other row changes nothing.
        if (mList.get(mPosition).id == SystemTimeModel.id_date) {
            is_update_date = true;
            CustomDialog dialog = new CustomDialog(this);
            dialog.showCalendar2(new IDateCallback() {
                @Override
                public void callback(Date date) {
                    // A fixed pattern with an English locale keeps the digits ASCII whatever the
                    // device language, and month and day are zero-padded to two digits.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                    mList.get(mPosition).Text = sdf.format(date);
                    adapter.notifyDataSetChanged();
                }
            });
        } else if (SystemTimeModel.id_time == mList.get(mPosition).id) {
            is_update_date = false;
            CustomDialog dialog = new CustomDialog(this);
            dialog.showTime(new ITimeCallback() {
                @Override
                public void callback(int hour, int min) {
                    // Zero-padded: hour 9, minute 5 gives "09:05".
                    mList.get(mPosition).Text = String.format(Locale.ENGLISH, "%02d:%02d", hour, min);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For request 100, the dialog is chosen by is_update_date alone; any other request code
        // shows the refusal toast.
        if (requestCode == 100) {
            if (is_update_date) {
                CustomDialog dialog = new CustomDialog(this);
                // This path uses showCalendar, while the direct path uses showCalendar2; both
                // callbacks format the date the same way.
                dialog.showCalendar(new IDateCallback() {
                    @Override
                    public void callback(Date date) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                        mList.get(mPosition).Text = sdf.format(date);
                        adapter.notifyDataSetChanged();
                    }
                });
            } else {
                CustomDialog dialog = new CustomDialog(this);
                dialog.showTime(new ITimeCallback() {
                    @Override
                    public void callback(int hour, int min) {
                        // Zero-padded: hour 9, minute 5 gives "09:05", as in the direct path.
                        String h = "";
                        if (hour < 10) {
                            h = "0" + hour;
                        } else {
                            h = "" + hour;
                        }
                        String m = "";
                        if (min < 10) {
                            m = "0" + min;
                        } else {
                            m = "" + min;
                        }
                        mList.get(mPosition).Text = h + ":" + m;
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.text_permission_refuse), Toast.LENGTH_SHORT).show();
        }
    }
}
