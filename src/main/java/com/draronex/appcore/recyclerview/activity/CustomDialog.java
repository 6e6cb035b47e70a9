/*
 * Message dialog built in show(Activity) from a title and content set beforehand; setting them
 * later does not change a dialog already shown. It is sized against the screen and has one OK
 * button that dismisses the dialog and then forwards the click to the optional listener.
 */
package com.draronex.appcore.recyclerview.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.draronex.appcore.R;
import com.draronex.diagnostic.fwcom.DeviceCompat;

public class CustomDialog implements View.OnClickListener {
    View view = null;
    AlertDialog dialog = null;
    Activity context;
    TextView labTitle;
    TextView labContent;
    Button btnOk;
    View.OnClickListener listener;

    private String title;
    private  String strContent;

    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    public CustomDialog() {

    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Turns literal backslash-n and backslash-r sequences into real line breaks, so the characters
     * a, backslash, n, b display as two lines.
     */
    public void setContent(String content) {
        if (!TextUtils.isEmpty(content)) {
            content = content.replace("\\n", "\n").replace("\\r", "\r");
        }
        this.strContent = content;
    }

    public void show(Activity c) {

        // Skips showing on a missing, finishing or destroyed activity, whose window can no longer
        // host a dialog.
        if (c == null || c.isFinishing() || c.isDestroyed()) {
            return;
        }

        this.context = c;
        dialog = new AlertDialog.Builder(this.context).create();
        view = LayoutInflater.from(context).inflate(R.layout.custom_dialog_layout, null);
        dialog.setCancelable(false);
        labTitle = view.findViewById(R.id.labTitle);
        labContent = view.findViewById(R.id.labContent);
        labContent.setText(strContent);
        labTitle.setText(title);
        btnOk = view.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(this);

        if (null == dialog) {
            return;
        }

        dialog.show();

        DisplayMetrics display = new DisplayMetrics();
        this.context.getWindowManager().getDefaultDisplay().getMetrics(display);
        // Width is half the screen and height is 35% of it. Screens at most 552 px tall get 45%,
        // and when DeviceCompat.isF500Series() is true 55% overrides both. A 1080 px tall screen
        // gives a height of 378.
        int width = display.widthPixels / 2;
        int height = (int) (display.heightPixels * 0.35f);

        if (display.heightPixels <= 552) {
            height = (int) (display.heightPixels * 0.45f);
        }
        if (DeviceCompat.isF500Series()) {
            height = (int) (display.heightPixels * 0.55f);
        }


        // setLayout is applied after dialog.show(), once the window exists.
        dialog.getWindow().setLayout(width, height);

        dialog.getWindow().setContentView(view);
    }

    @Override
    public void onClick(View view) {
        // The listener receives the OK button view after the dialog has closed.
        dialog.dismiss();
        if (listener != null) {
            listener.onClick(view);
        }
    }

}
