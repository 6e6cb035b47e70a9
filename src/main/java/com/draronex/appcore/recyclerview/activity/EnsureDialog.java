/*
 * Shows a non-cancelable confirm dialog with OK and Cancel buttons from a custom layout. Both
 * buttons dismiss it, and OK first calls the listener set through setOnClickListener. Nothing
 * appears until showDia is called, which installs the view and sizes the window.
 */
package com.draronex.appcore.recyclerview.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.draronex.appcore.R;
import com.draronex.diagnostic.fwcom.DeviceCompat;

public class EnsureDialog implements View.OnClickListener{
	View view = null;
	AlertDialog dialog = null;
	Activity context;
	View.OnClickListener listener;
	TextView labTitle, labContent;
	Button btnOk,btncancel;

	
	public EnsureDialog(Activity activity) {
		context = activity;
		dialog = new AlertDialog.Builder(context).create();
		view = LayoutInflater.from(context).inflate(R.layout.ensure_dialog_layout,  null);
		dialog.setCancelable(false);

		labTitle = (TextView) view.findViewById(R.id.labTitle);
		labContent = (TextView) view.findViewById(R.id.labContent);
		btnOk = (Button) view.findViewById(R.id.btnok);
		btncancel = (Button) view.findViewById(R.id.btncancel);
		btnOk.setOnClickListener(this);
		btncancel.setOnClickListener(this);
	}
	
	public void setOnClickListener(View.OnClickListener listener2) {
		this.listener = listener2;
	}
	
	public void setTitle(String title) {
		labTitle.setText(title);
	}
	
	/**
	 * Turns literal backslash-n and backslash-r sequences into real line breaks, so "a\\nb" shows
	 * on two lines. Null or empty text is set unchanged.
	 */
	public void setContent(String strContent) {
		if(!TextUtils.isEmpty(strContent)) {
			strContent = strContent.replace("\\n", "\n");
			strContent = strContent.replace("\\r", "\r");
		}
		labContent.setText(strContent);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The listener runs before dismissal and receives the OK button view.
		if (id == R.id.btnok) {
			if(listener != null) {
				listener.onClick(v);
			}
			
			dialog.dismiss();
		} else if (id == R.id.btncancel) {
			dialog.dismiss();
			
		}
	}
	
	public void showDia() {
		dialog.show();
		// The custom view is set on the window after show(), and the window attributes are applied
		// last.
		Window window = dialog.getWindow();
		window.setContentView(view);

		WindowManager.LayoutParams wl = window.getAttributes();
		
		// The width is three fifths of the screen width, for example 648 pixels on a
		// 1080-pixel-wide screen.
		wl.width = DeviceCompat.ScreenWidth * 3 / 5;
		wl.height = WindowManager.LayoutParams.WRAP_CONTENT;

		wl.gravity = Gravity.CENTER;
		

		wl.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
		wl.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;

		window.setAttributes(wl);
	}
}
