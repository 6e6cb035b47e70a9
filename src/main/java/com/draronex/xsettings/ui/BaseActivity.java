/*
 * Provides a base activity whose onCreate runs a fixed sequence: initCustomProfile, registration
 * with ActivityCollector, locale selection, the subclass's OnCreate, the back-button listener,
 * then Init and Loding. Subclasses must set a layout containing view_img_left in OnCreate, because
 * the listener is attached right after it. Helpers write the screen-off timeout, set the system
 * clock through AlarmManager, and read assets as UTF-8 text.
 */
package com.draronex.xsettings.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.draronex.xsettings.R;
import com.draronex.xsettings.common.ActivityCollector;
import com.draronex.xsettings.common.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Locale;

public abstract class BaseActivity extends Activity {


    protected abstract void OnCreate(Bundle savedInstanceState);

    protected abstract void Init();

    protected abstract void Loding();

    protected void onFinish() {
    }

    /**
     * Runs first in onCreate, before the language is read, so a subclass can prepare state
     * beforehand.
     */
    protected void initCustomProfile() {
    }

    protected Context context = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initCustomProfile();
        context = this;
        ActivityCollector.addActivity(this);
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // A profile's language wins when one exists; otherwise the device language code is used. A
        // device in en hits the en case, while zh matches no case and reaches the default.
        String language = Constants.getModelProfile() != null ? Constants.getModelProfile().language : configuration.locale.getLanguage();
        switch (language) {
            case "zh-CN":
                configuration.locale = Locale.SIMPLIFIED_CHINESE;
                break;
            case "zh-TW":
                configuration.locale = Locale.TRADITIONAL_CHINESE;
                break;
            case "en":
                configuration.locale = Locale.ENGLISH;
                break;
            case "ja":
                configuration.locale = Locale.JAPANESE;
                break;
            case "ko":
                configuration.locale = Locale.KOREAN;
                break;
            case "fr":
                configuration.locale = Locale.CANADA_FRENCH;
                break;
            case "de":
                configuration.locale = Locale.GERMANY;
                break;
            case "it":
                configuration.locale = Locale.ITALY;
                break;
            default:
                // Other codes become a Locale built from the upper-cased code, e.g. es gives new
                // Locale("ES").
                configuration.locale = new Locale(language.toUpperCase());
                break;
        }
        // The configuration is applied before OnCreate so the layout and strings the subclass
        // loads use the chosen locale.
        resources.updateConfiguration(configuration, displayMetrics);
        OnCreate(savedInstanceState);
        // This lookup needs the subclass layout already set; a click runs onFinish before finish,
        // so subclasses can act while the activity is still open.
        findViewById(R.id.view_img_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFinish();
                finish();
            }
        });
        Init();
        Loding();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 142 finishes every activity registered with ActivityCollector and still passes
        // the event on to the default handling.
        if (142 == keyCode) {
            ActivityCollector.finishAll();
        }
        return super.onKeyDown(keyCode, event);
    }

    public void setDormant(int time) {
        // A time of 0 is written as -1, and other values are written as given in milliseconds,
        // e.g. 30000 for 30 seconds; any exception is ignored.
        try {
            if (time == 0) {
                time = -1;
            }
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,
                    time);
            Uri uri = Settings.System.getUriFor(Settings.System.SCREEN_OFF_TIMEOUT);
            getContentResolver().notifyChange(uri, null);
        } catch (Exception ex) {

        }
    }

    /**
     * month is Calendar's zero-based month, so 0 is January; the current hour, minute and second
     * are kept.
     */
    public void setSysDate(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DATE, day);
        // Instants whose epoch seconds reach Integer.MAX_VALUE are skipped without any error.
        long when = c.getTimeInMillis();
        //when / 1000 when 值需小于 Interger.MAX_VALUE
        if (when / 1000 < Integer.MAX_VALUE) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarmManager.setTime(when);
        }
    }

    /**
     * Keeps today's date and sets the given hourOfDay (0 to 23) and minute, zeroing seconds and
     * milliseconds.
     */
    public void setSysTime(int hourOfDay, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hourOfDay); //小时
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long when = c.getTimeInMillis();
        if (when / 1000 < Integer.MAX_VALUE) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarmManager.setTime(when);
        }
    }

    /**
     * Requires lab_text_title in the current layout, so call it only after setContentView.
     */
    protected void setTitle(String Name) {
        TextView lab_text_title = (TextView) findViewById(R.id.lab_text_title);
        lab_text_title.setText(Name);
    }

    public String GetString(int id) {
        return getResources().getString(id);
    }

    /**
     * Returns an empty string if the asset cannot be opened; the text is read by the InputStream
     * overload below.
     */
    public String ReadAssets(String name) {
        String str = "";
        try {
            str = getString(this.getAssets().open(name));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Reads UTF-8 line by line and appends a newline after each line, so text a then b gives a,
     * newline, b, newline even with no final newline; all three streams are closed in finally.
     */
    public String getString(InputStream inputStream) {
        InputStreamReader inputStreamReader = null;
        try {
            inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        BufferedReader reader = new BufferedReader(inputStreamReader);
        StringBuffer sb = new StringBuffer("");
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                reader.close();
                inputStreamReader.close();
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
