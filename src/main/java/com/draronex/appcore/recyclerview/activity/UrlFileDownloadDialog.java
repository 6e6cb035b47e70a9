package com.draronex.appcore.recyclerview.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.draronex.appcore.R;
import com.draronex.diagnostic.fwcom.DeviceCompat;

public class UrlFileDownloadDialog implements View.OnClickListener {
	Context context;
	View view = null;
	AlertDialog dialog = null;
	TextView labTitle;
	ProgressBar pb_progress;
	Button save,btcancel;
	EditText downloadUrl;
	UrlInputResult inputResult;
	
	public interface UrlInputResult {
		void startToDownload(String url);
	}
		
	public UrlFileDownloadDialog(Context context) {
		dialog = new AlertDialog.Builder(context).create();
		this.context = context;
		view = LayoutInflater.from(context).inflate(R.layout.url_download_dialog_layout,  null);
		dialog.setCancelable(false);

		labTitle = (TextView) view.findViewById(R.id.labTitle);
		pb_progress = (ProgressBar) view.findViewById(R.id.pb_progress);
		save = (Button) view.findViewById(R.id.save);
		btcancel = (Button) view.findViewById(R.id.btcancel);
		downloadUrl = (EditText) view.findViewById(R.id.et_file_rename);
		labTitle.setText(R.string.txt_url_download);
		view.setOnClickListener(v -> {
			InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 2);
		});
		save.setOnClickListener(this);
		btcancel.setOnClickListener(this);
		// Places the cursor after any text already in the field.
		if(!TextUtils.isEmpty(downloadUrl.getText())) {
			downloadUrl.setSelection(downloadUrl.getText().length());
		}
	}
	
	@Override
	public void onClick(View v) {
		dismissAlert();
		if(v.getId() == R.id.save) {
			String input = downloadUrl.getText().toString().trim();
			if(TextUtils.isEmpty(input)) {
				Toast.makeText(context, R.string.history_empty, Toast.LENGTH_SHORT).show();
				return;
			}
			if(input.startsWith("http://") || input.startsWith("https://")){
				dismissAlert();
				if (this.inputResult != null) {
					this.inputResult.startToDownload(input);
				}
			}
		}else {
			dismissAlert();
		}
	}

	public void setInputResult(UrlInputResult inputResult) {
		this.inputResult = inputResult;
	}

	/**
	 * Updates the bar whether or not the dialog is still showing.
	 */
	public void setDownloadProgress(int progress){
		pb_progress.setProgress(progress);
	}

	/**
	 * False when there is no dialog, otherwise whether the dialog is on screen.
	 */
	public boolean isShow() {
		if (this.dialog != null) {
			return this.dialog.isShowing();
		} else {
			return false;
		}
	}

	public void show() {
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(view);
		WindowManager.LayoutParams wl = window.getAttributes();
		// The width is two thirds of the screen width, for example 720 pixels on a 1080-pixel-wide
		// screen.
		wl.width = DeviceCompat.ScreenWidth * 2 / 3;
		wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
		wl.gravity = Gravity.CENTER;
		wl.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
		wl.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		window.setAttributes(wl);
	}
	
	public void dismissAlert() {
		if(dialog != null) {
			dialog.dismiss();
		}
	}
}
