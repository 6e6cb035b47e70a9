/*
 * Base activity that applies the user's culture setting as the app locale before super.onCreate,
 * so resources loaded afterwards use it. It also turns off the open transition and lays the window
 * out full screen.
 */
package com.draronex.appcore.recyclerview.activity;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.draronex.appcore.ApplicationContext;
import com.draronex.diagnostic.fwcom.CommonUtils;
import com.draronex.settings.ApplicationProfileStorage;

import java.util.Locale;

public class BaseActivity extends AppCompatActivity {
    protected ApplicationContext applicationContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(0, 0);
        this.applicationContext = ApplicationContext.getApplicationContext();
        updateLocal();
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
        CommonUtils.setFullScreenWindowLayoutInDisplayCutoutII(getWindow());
    }

    /**
     * Reads the culture from the application context's environment settings when they exist,
     * otherwise from the profile loaded from storage.
     */
    public String getCulture(){
        String culture = "";
        if (applicationContext != null && applicationContext.getEnvironmentBuilder()!=null){
            culture = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().
                    getCulture();
        }else {
            culture = ApplicationProfileStorage.load(this,true).getUserProfile().getCulture();
        }

        return culture;
    }
    /**
     * Maps a culture string to a Locale. An empty culture becomes "en". With a dash, region cn
     * selects simplified Chinese, hk or tw selects traditional Chinese, and any other region keeps
     * only the language, so "fr-CA" gives fr. Without a dash, the string is used as the language,
     * except that "br" becomes Portuguese (Brazil) on API 21 and up.
     */
    public void updateLocal() {

        String culture = getCulture();
        if (TextUtils.isEmpty(culture)) {
            culture = "en";
        }
        Locale locale;
        // indexOf > 0 requires text before the dash, so a culture starting with "-" takes the
        // no-dash branch.
        if (culture.indexOf("-") > 0) {
            String[] cultures = culture.split("-");
            switch (cultures[1].toLowerCase()) {
                case "cn":
                    locale = Locale.SIMPLIFIED_CHINESE;
                    break;
                case "hk":
                    locale = Locale.TRADITIONAL_CHINESE;
                    break;
                case "tw":
                    locale = Locale.TRADITIONAL_CHINESE;
                    break;
                default:
                    locale = new Locale(cultures[0].toLowerCase());
                    break;
            }
        } else {
            locale = new Locale(culture.toLowerCase());
            if (culture.equals("br") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                locale = new Locale.Builder().setLanguage("pt").setRegion("BR").build();
            }
        }
        // Sets both the JVM default and the resource configuration, so later string lookups follow
        // the chosen locale.
        Locale.setDefault(locale);
        Configuration configuration = getResources().getConfiguration();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        configuration.locale = locale;
        getResources().updateConfiguration(configuration, displayMetrics);
    }
}
