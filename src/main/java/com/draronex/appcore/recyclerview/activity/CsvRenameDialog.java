/*
 * Non-cancelable dialog for naming a CSV file, prefilled with the given name without ".csv". The
 * inputControl button first switches the field into edit mode and afterwards clears it. Save and
 * btnok both reject an empty name and pass it to CSVNameInputResult as save or preview.
 */
package com.draronex.appcore.recyclerview.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.draronex.appcore.R;

public class CsvRenameDialog implements View.OnClickListener {
    View view = null;
    AlertDialog dialog = null;
    Context context;
    TextView labTitle;
    EditText et_file_rename;
    CSVNameInputResult inputResult;
    ImageView inputControl;
    /**
     * Starts false and becomes true on the first inputControl tap; nothing sets it back.
     */
    boolean editable = false;


    public CsvRenameDialog(Context context, String fileName) {
        this.context = context;
        dialog = new AlertDialog.Builder(context).create();
        view = LayoutInflater.from(context).inflate(R.layout.csv_rename_dialog_layout, null);
        dialog.setCancelable(false);
        labTitle = view.findViewById(R.id.labTitle);
        inputControl=view.findViewById(R.id.inputControl);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
        et_file_rename = view.findViewById(R.id.et_file_rename);
        et_file_rename.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // In edit mode the icon shows edit for empty text and delete otherwise. Before
                // edit mode the ternary always yields the edit icon.
                if(CsvRenameDialog.this.editable){
                    setInputControlImage(TextUtils.isEmpty(editable.toString())?R.mipmap.icon_edit:R.mipmap.icon_delete_input);
                }else{
                    setInputControlImage(CsvRenameDialog.this.editable?R.mipmap.icon_delete_input:R.mipmap.icon_edit);
                }
            }
        });
  inputControl.setOnClickListener(this);
        // Every ".csv" occurrence is removed, so "log.csv" shows as "log". This setText fires the
        // watcher while editable is false, so the edit icon appears.
        et_file_rename.setText(fileName.replace(".csv", ""));
        view.findViewById(R.id.save).setOnClickListener(this);
        view.findViewById(R.id.btnok).setOnClickListener(this);
        // Puts the cursor after the prefilled name.
        if (!TextUtils.isEmpty(et_file_rename.getText())) {
            et_file_rename.setSelection(et_file_rename.getText().length());
        }
    }


    /** Shows the image on inputControl and the word that says what its next tap does. */
    private void setInputControlImage(int imageId) {
        inputControl.setImageResource(imageId);
        ((TextView) view.findViewById(R.id.tv_input_control_word)).setText(imageId == R.mipmap.icon_delete_input ? R.string.ds_btn_clear : R.string.ds_btn_edit);
    }

    public void setValue(String name) {
        et_file_rename.setText(name);
    }

    public void setTitle(String title) {
        labTitle.setText(title);
    }

    @Override
    public void onClick(View view) {

        // Save dismisses before calling back, whereas preview calls back first and dismisses
        // after.
        if (view.getId() == R.id.save) {
            String mString_et_file_rename = et_file_rename.getText().toString();
            if(TextUtils.isEmpty(mString_et_file_rename)){
                Toast.makeText(context, R.string.history_empty, Toast.LENGTH_SHORT).show();
                return;
            }
            dialog.dismiss();
            if (inputResult != null) {
                inputResult.save(mString_et_file_rename);
            }
            return;
        }

        // The first tap enables the field, enters edit mode and moves the cursor to the end. Later
        // taps empty the text, which the watcher turns into the edit icon.
        if(view.getId()==R.id.inputControl){

            if(editable){
                et_file_rename.setText("");
            }else{
                et_file_rename.setEnabled(true);
                editable=true;
                setInputControlImage(R.mipmap.icon_delete_input);
                String mString_et_file_rename = et_file_rename.getText().toString();
                if(!TextUtils.isEmpty(mString_et_file_rename)){
                    et_file_rename.setSelection(mString_et_file_rename.length());
                }
            }
        }else {
            String mString_et_file_rename = et_file_rename.getText().toString();
            if(TextUtils.isEmpty(mString_et_file_rename)){
                Toast.makeText(context, R.string.history_empty, Toast.LENGTH_SHORT).show();
                return;
            }

            if (inputResult != null) {
                inputResult.preview(mString_et_file_rename);
            }
            dialog.dismiss();
        }
    }

    public void setInputResult(CSVNameInputResult inputResult) {
        this.inputResult = inputResult;
    }

    public boolean isShow(){
        return dialog!=null && dialog.isShowing();
    }

    /**
     * Sets the content view after show() because the window is only ready then. The soft keyboard
     * is forced visible, and dim-behind replaces the other window flags.
     */
    public void show() {
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(view);
        WindowManager.LayoutParams lf = window.getAttributes();
        lf.softInputMode=WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
        lf.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(lf);
    }
    public interface CSVNameInputResult {
        void save(String name);
        void preview(String name);
    }
}
