/*
 * Non-cancelable confirmation dialog that shows the data-stream export directory. Confirming calls
 * DialogOnClickListener, and either button closes the dialog.
 */
package com.draronex.appcore.recyclerview.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.draronex.appcore.R;
import com.draronex.diagnostic.fs.DataStreamRecordFileManager;
import com.draronex.diagnostic.fwcom.ContextHolder;

public class ConfirmDialog implements View.OnClickListener{
    View view = null;
    AlertDialog dialog = null;
    Context context;
    TextView labPath;
    DialogOnClickListener onClickListener;
    public  void setOnClickListener(DialogOnClickListener onClickListener){
        this.onClickListener = onClickListener;
    }

    public ConfirmDialog(Context c){
        this.context = c;
        dialog = new AlertDialog.Builder(this.context).create();
        view = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_layout,null);
        dialog.setCancelable(false);
        init();
    }
    private void init(){
        labPath = view.findViewById(R.id.labPath);
        view.findViewById(R.id.btnCancel).setOnClickListener(this);
        view.findViewById(R.id.btnOk).setOnClickListener(this);
        // The path is read once at construction, so a later directory change is not reflected
        // while this instance lives.
        String path = DataStreamRecordFileManager.getExternalStorageDataStreamExportDir(ContextHolder.getContext());
        labPath.setText(path);
    }

    public void show() {
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(view);
    }

    @Override
    public void onClick(View view) {
        // Any click other than cancel counts as confirm; the listener runs before the dialog is
        // dismissed.
        if (view.getId() != R.id.btnCancel){
            if (onClickListener != null) {
                onClickListener.onConfirmClick();
            }
        }
        dialog.dismiss();
    }

    public interface DialogOnClickListener{
        void onConfirmClick();
    }
}
