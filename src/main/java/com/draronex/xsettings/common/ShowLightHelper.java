/*
 * Static helpers for screen brightness: they read and write the system brightness and its
 * automatic mode through Settings.System, and set a per-window brightness on an Activity. System
 * writes affect the whole device and need permission to write system settings, while the window
 * value only affects that Activity.
 */
package com.draronex.xsettings.common;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.view.WindowManager;

public class ShowLightHelper {

    /*
    *   是否自动调节亮度
    * */
    public static boolean isAutoBrightness(Context context){
        ContentResolver resolver = context.getContentResolver();
        boolean automicBrightness = false;
        try {
            // A missing setting is logged and reported as not automatic.
            automicBrightness = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE)
                    == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return automicBrightness;
    }

    /*
    *   亮度模式
    *
    * */
    public static void setScreenManualMode(Context context) {
        ContentResolver resolver = context.getContentResolver();
        try {
            int mode = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE);
            // Writes only when the mode is automatic, so an already manual mode is left untouched.
            if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();

        }
    }

    /*
    *   获取亮度
    * */
    public static int getScreenBrightness(Context context) {
        // Returns 0 if the value cannot be read.
        int screenBrightness = 0;
        ContentResolver resolver = context.getContentResolver();
        try {
            screenBrightness = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return screenBrightness;
    }

    /*
    *   设置亮度
    * */
    public static void setBrightness(Activity context, int brightness) {
        WindowManager.LayoutParams params = context.getWindow().getAttributes();
        // Scales a 0–255 value to the window's 0–1 range; for example, 128 gives about 0.502 and
        // 255 gives 1.0.
        params.screenBrightness =  Float.valueOf(brightness) * (1f / 255f);
        context.getWindow().setAttributes(params);
    }

    public static boolean autoBrightness(Context context, boolean bool) {
        // 1 and 0 are the system's automatic and manual mode values; the return value is putInt's
        // success flag.
        int value = bool ? 1 : 0;
        return  Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, value);
    }

    public  static  void saveBrightness(Context context,int value) {

        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, value);
    }

}
