/*
 * Display-settings screen with a 0–255 brightness slider and a row showing the current standby
 * timeout, which opens ShowTimeActivity. Each slider change goes through allowModifySettings. That
 * method writes the brightness through ShowLightHelper at once when settings may be written;
 * otherwise it first sends the user to the system write-settings screen, or to a prompt that leads
 * there. The tracking flag, set by the slider's drag callbacks, holds back that check until a drag
 * ends. On return from ShowTimeActivity, the timeout label is refreshed from the "sleeptime" entry
 * that both screens share through DocumentHelper.
 */
package com.draronex.xsettings.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.draronex.xsettings.R;
import com.draronex.xsettings.common.DocumentHelper;
import com.draronex.xsettings.common.ShowLightHelper;
import com.draronex.xsettings.model.SleepTimeModel;

import java.util.ArrayList;

/**
 * 屏幕亮度
 */
public class StandbyShowActivity extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Request code used to open ShowTimeActivity and checked in onActivityResult.
     */
    private static final int key_set_time_res = 100;
    /**
     * Request code for the write-settings screen opened from the prompt dialog; only that path
     * reports back to onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 1000;
    SeekBar seekBar = null;
    TextView lab_standy_time;
    LinearLayout layout_time;
    DocumentHelper helper = null;
    private boolean tracking = false;

    @Override
    protected void OnCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_standby_show);
        helper = new DocumentHelper(this);
        setTitle(GetString(R.string.lab_text_show_lumin));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void Init() {
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        lab_standy_time = (TextView) findViewById(R.id.lab_standy_time);
        // A saved id of -1 or Integer.MAX_VALUE shows the "never" label, and any other id shows
        // the matching item's text. An id with no matching item leaves the label as laid out.
        String content = helper.read("sleeptime");
        if (!TextUtils.isEmpty(content)) {
            int sleepTimeID = Integer.parseInt(content);
            if (sleepTimeID == -1 || sleepTimeID == Integer.MAX_VALUE) {
                lab_standy_time.setText(getResources().getString(R.string.lab_never_text));
            } else {
                SleepTimeModel _model = getSleepTime(sleepTimeID);
                if (_model != null) {
                    lab_standy_time.setText(_model.showText);
                }
            }
        } else {
            try {
                // With no saved id, the system screen-off timeout is looked up against the same
                // item ids; a missing setting is only logged.
                int time = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
                if (time == Integer.MAX_VALUE) {
                    lab_standy_time.setText(getResources().getString(R.string.lab_never_text));
                } else {
                    SleepTimeModel _model = getSleepTime(time);
                    if (_model != null) {
                        lab_standy_time.setText(_model.showText);
                    }
                }
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }
        // The maximum of 255 matches the system brightness range of 0 to 255. Progress is set
        // before the listener is attached, so this initial position does not trigger a write.
        seekBar.setMax(255);
        seekBar.setProgress(ShowLightHelper.getScreenBrightness(this));
        seekBar.setOnSeekBarChangeListener(this);
        layout_time = (LinearLayout) findViewById(R.id.layout_time);
        LinearLayout fl_parent = (LinearLayout) findViewById(R.id.fl_parent);
        // Lets a touch anywhere in the parent layout drive the slider, as long as it lies within
        // 500 px above or below the slider's hit rectangle. Touches farther away are not consumed.
        fl_parent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Rect r = new Rect();
                seekBar.getHitRect(r);//获取seekbar的点击区域
                if (event.getY() < (r.top - 500) || event.getY() > (r.bottom + 500)) {
                    return false;
                }
                // The rebuilt event is pinned to the slider's vertical centre, and x is made
                // relative to its left edge and clamped to its width. With r.left 40 and a width
                // of 600, a touch at x 20 becomes 0 (the minimum end), and a touch at x 700
                // becomes 600 (the maximum end).
                float y = (r.top + r.height() / 2);
                float x = event.getX() - r.left;
                if (x < 0) {
                    x = 0;
                } else if (x > r.width()) {
                    x = r.width();
                }
                //重新合成事件
                MotionEvent ev = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(), x, y, event.getMetaState());
                boolean handled = seekBar.onTouchEvent(ev);
                // The copy from obtain is recycled after use; the original event stays with the
                // caller.
                ev.recycle();
                return handled;
            }
        });
    }

    private void allowModifySettings() {
        // Covers versions before 6.0 and holders of the coarse-location permission. Without write
        // access, it opens the write-settings screen in a new task, which reports no result here,
        // so brightness is written only on a later slider change.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.System.canWrite(context)) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + context.getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else {
                    ModifySettingsScreenBrightness();
                }
            } else {
                ModifySettingsScreenBrightness();
            }
        } else {
            // Otherwise, without write access, a dialog that can't be cancelled either shows a
            // refusal toast or opens the write-settings screen. That screen's result is handled in
            // onActivityResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.System.canWrite(this)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
                    builder.setTitle(getString(R.string.dialog_title_open_perm));
                    builder.setMessage(getString(R.string.dialog_mes_open_perm));
                    builder.setNegativeButton(R.string.refused, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Toast.makeText(StandbyShowActivity.this, R.string.tip_refused, Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.setPositiveButton(getString(R.string.goto_open), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                    Uri.parse("package:" + StandbyShowActivity.this.getPackageName()));
                            StandbyShowActivity.this.startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        }
                    });
                    builder.setCancelable(false);//设置提示框不可取消
                    builder.show();
                } else {
                    ModifySettingsScreenBrightness();
                }
            }
        }
    }

    /**
     * 修改系统亮度
     */
    private void ModifySettingsScreenBrightness() {
        ShowLightHelper.setScreenManualMode(this);
        // Reads the slider at call time, so a write delayed by the permission screen applies the
        // bar's latest position.
        ShowLightHelper.saveBrightness(this, seekBar.getProgress());
    }

    /**
     * 根据时长查找对应的休眠时间项，找不到时返回null
     */
    private SleepTimeModel getSleepTime(int time) {
        // Builds the list anew on each call and scans it in order, so if ids repeat, the first
        // match wins.
        SleepTimeModel _model = null;
        ArrayList<SleepTimeModel> list = SleepTimeModel.getList(this);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id == time) {
                _model = list.get(i);
                break;
            }
        }
        return _model;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (android.provider.Settings.System.canWrite(getApplicationContext())) {
                    ModifySettingsScreenBrightness();
                } else {
                    Toast.makeText(this, getString(R.string.tip_refused), Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == key_set_time_res) {
            // Runs for any result code and re-reads the entry that ShowTimeActivity saves each
            // time a choice is applied. An empty entry, or an id with no item, leaves the label
            // unchanged.
            String content = helper.read("sleeptime");
            if (!TextUtils.isEmpty(content)) {
                int sleepTimeID = Integer.parseInt(content);
                SleepTimeModel model = getSleepTime(sleepTimeID);
                if (model != null) {
                    lab_standy_time.setText(model.showText);
                }
            }
        }
    }

    @Override
    protected void Loding() {
        layout_time.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.layout_time) {
            Intent intent = new Intent(this, ShowTimeActivity.class);
            startActivityForResult(intent, key_set_time_res);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 100 leads straight to the brightness write; any other code shows the
        // refusal toast.
        if (requestCode == 100) {
            ModifySettingsScreenBrightness();
        } else {
            Toast.makeText(this, getResources().getString(R.string.text_permission_refuse), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress changes go through the permission check; while dragging without write access,
        // the check waits until the drag ends.
        if (!tracking || Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this)) {
            allowModifySettings();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        tracking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Clears the flag and runs the check once for the final position. This is where the prompt
        // or grant screen appears after a drag without write access.
        tracking = false;
        allowModifySettings();
    }
}
