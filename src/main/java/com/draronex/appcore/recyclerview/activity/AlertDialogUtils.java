/*
 * Non-cancelable dialog for entering a minimum and a maximum value. Each field has a
 * MaxMinTextWatcher that undoes keystrokes breaking the number pattern. OK checks that both fields
 * are filled, parse as floats and have min below max, then passes the two strings to InputResult
 * and dismisses. Cancel only dismisses. show() must be called to attach the inflated layout.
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
import android.widget.TextView;
import android.widget.Toast;

import com.draronex.appcore.R;

import java.util.regex.Pattern;

public class AlertDialogUtils implements View.OnClickListener {
    View view = null;
    AlertDialog dialog = null;
    Context context;
    TextView labTitle;
    EditText et_maxValue;
    EditText et_minValue;
    InputResult inputResult;

    public AlertDialogUtils(Context context) {
        this.context = context;
        dialog = new AlertDialog.Builder(context).create();
        // Inflated with no parent; the view becomes the window content only in show().
        view = LayoutInflater.from(context).inflate(R.layout.dialog_layout, null);
        dialog.setCancelable(false);
        labTitle = view.findViewById(R.id.labTitle);
        // Tapping the dialog background outside the fields hides the soft keyboard.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
        et_maxValue = view.findViewById(R.id.et_maxValue);
        et_maxValue.addTextChangedListener(new MaxMinTextWatcher(et_maxValue));
        et_minValue = view.findViewById(R.id.et_minValue);
        et_minValue.addTextChangedListener(new MaxMinTextWatcher(et_minValue));
        // Emptying the fields fires the watchers, but they delete nothing because the length is
        // zero.
        clearValue();

        view.findViewById(R.id.cancel).setOnClickListener(this);
        view.findViewById(R.id.btnok).setOnClickListener(this);
    }

    public void setValue(float minValue, float maxValue) {
        // Uses Float's string form, so 10 becomes "10.0".
        et_minValue.setText("" + minValue);
        et_maxValue.setText("" + maxValue);
    }


    public void clearValue() {
        et_minValue.setText("");
        et_maxValue.setText("");
    }

    public void setValue(String minValue,String maxValue) {
        et_minValue.setText(minValue);
        et_maxValue.setText(maxValue);
    }

    public void setTitle(String title) {
        labTitle.setText(title);
    }

    @Override
    public void onClick(View view) {

        // Any click other than cancel is handled as OK.
        if (view.getId() == R.id.cancel) {
            dialog.dismiss();
        } else {
            String str_minValue = et_minValue.getText().toString();
            String str_maxValue = et_maxValue.getText().toString();
            if (TextUtils.isEmpty(str_minValue) || TextUtils.isEmpty(str_maxValue)) {
                Toast.makeText(context, R.string.toast_min_max_empty, Toast.LENGTH_SHORT).show();
                return;
            }
            float min_float;
            float max_float;
            try {
                min_float = Float.parseFloat(str_minValue);
                max_float = Float.parseFloat(str_maxValue);
                // Strings containing a dot are replaced by their Float form, so "5." becomes "5.0"
                // and "3.50" becomes "3.5". Strings without a dot, such as "-3", are passed on as
                // typed.
                if (str_minValue.indexOf(".") > -1) {
                    str_minValue = String.valueOf(min_float);
                }
                if (str_maxValue.indexOf(".") > -1) {
                    str_maxValue = String.valueOf(max_float);
                }
            }catch (Exception e){
                Toast.makeText(context, R.string.toast_min_max_check, Toast.LENGTH_SHORT).show();
                return;
            }


            // Equal or reversed bounds are rejected, so min 5 with max 5 shows the check toast.
            int result = Float.compare(Float.parseFloat(str_minValue), Float.parseFloat(str_maxValue));
            if (result >= 0) {
                Toast.makeText(context, R.string.toast_min_max_check, Toast.LENGTH_SHORT).show();
                return;
            }

            if (inputResult != null) {
                inputResult.onResult(str_minValue, str_maxValue);
            }
            dialog.dismiss();

        }
    }

    public void setInputResult(InputResult inputResult) {
        this.inputResult = inputResult;
    }


    /**
     * Keeps a field matching isOnlyPointNumber by deleting the character just before the cursor
     * whenever an edit breaks the pattern.
     */
    public static class MaxMinTextWatcher implements TextWatcher {
        private EditText editText;

        public MaxMinTextWatcher(EditText editText) {
            this.editText = editText;
        }

        /**
         * Blocks re-entry, because setText inside afterTextChanged fires this watcher again.
         */
        private boolean canUpdate = true;

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (canUpdate) {
                canUpdate = false;
                int selectionStart = editText.getSelectionStart();
                int selectionEnd = editText.getSelectionEnd();

                String num = editText.getText().toString();
                if (!isOnlyPointNumber(num)) {
                    if (editable.length() > 0) {
                        // Removes from one before the cursor to the selection end. Typing 5 after
                        // "12.34" leaves the cursor at 6, so 5..6 is deleted and "12.34" is
                        // restored.
                        editable.delete(selectionStart - 1, selectionEnd);
                        editText.setText(editable);
                        editText.setSelection(editable.length());
                    }
                }
                canUpdate = true;
            }
        }

        public static boolean isOnlyPointNumber(String number) {
            // Optional minus, at least one digit, an optional dot and up to two decimals: "12."
            // and "-3.25" pass, while ".5" and "1.234" fail.
            return Pattern.compile("^-?\\d+\\.?\\d{0,2}$").matcher(number).matches();
        }
    }



    public interface InputResult {
        void onResult(String min, String max);
    }

    public boolean isShow() {
        return dialog != null && dialog.isShowing();
    }

    public void show() {
        dialog.show();
        // The window exists only after dialog.show(), so the content view and attributes are set
        // afterwards.
        Window window = dialog.getWindow();
        window.setContentView(view);
        WindowManager.LayoutParams lf = window.getAttributes();
        lf.softInputMode=WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
        // Assigning rather than OR-ing leaves dim-behind as the only window flag.
        lf.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(lf);
    }


}
