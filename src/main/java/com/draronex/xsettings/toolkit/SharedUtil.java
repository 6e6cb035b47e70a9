/*
 * Wraps SharedPreferences in one lazily created shared instance whose setters return it for
 * chaining. A caller must call setContext, then setDifFile or setTempFile to pick one of two
 * preference files, before any read or write, because sp starts null. The file last picked stays
 * in use for every later caller of get().
 */
package com.draronex.xsettings.toolkit;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class SharedUtil {
    private Context context;
    private SharedPreferences sp;
    private static SharedUtil sharedUtil;

    /**
     * @return 返回SharedUtils实例
     */
    public static SharedUtil get() {
        if (sharedUtil == null) {
            sharedUtil = new SharedUtil();
        }
        return sharedUtil;
    }

    /**
     * 设置Context
     *
     * @return 返回SharedUtils实例
     */
    public SharedUtil setContext(Context context) {
        this.context = context;
        return sharedUtil;
    }


    private static final String FILE_NAME = "Share_data";
    private static final String FILE_NAME_TEMP = "Temp_share_data";


    /**
     * @return 返回SharedUtils实例
     */

    public SharedUtil setDifFile() {
        sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return sharedUtil;
    }


    public SharedUtil setTempFile() {
        sp = context.getSharedPreferences(FILE_NAME_TEMP, Context.MODE_PRIVATE);
        return sharedUtil;
    }

    /**
     * Stores the string under key with a synchronous commit and returns whether it was written.
     */
    public boolean setWifiPass(String key, String data) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, data);
        // 提交更改,判断是否提交成功
        return editor.commit();
    }


    /**
     * @param key 对应的键值
     * @return 返回SharedPreferences值
     */
    public String getWifiPass(String key) {
        // A missing key returns an empty string, so it looks the same as a stored empty value.
        return sp.getString(key, "");
    }

    public void remove(String key) {
        sp.edit().remove(key).commit();
    }

    /**
     * Removes every key from the currently selected file only.
     */
    public void clear(Context context) {
        sp.edit().clear().commit();

    }

    public boolean contains(String key) {
        return sp.contains(key);
    }

    public Map<String, ?> getAll() {
        return sp.getAll();
    }
}
