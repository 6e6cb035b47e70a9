/*
 * Holds a language code and its display string, and checks whether the code is zh-CN or zh-TW
 * ignoring case; a null or empty code matches neither.
 */
package com.draronex.xsettings.model;

import android.text.TextUtils;

public class LanguageModel {
    public String key;
    public String string;
    public LanguageModel(){}
    public LanguageModel(String key, String string) {
        this.key = key;
        this.string = string;
    }

    public boolean isZhCN() {
        return !TextUtils.isEmpty(key) && key.equalsIgnoreCase("zh-CN");
    }

    public boolean isZhTW() {
        return !TextUtils.isEmpty(key) && key.equalsIgnoreCase("zh-TW");
    }
}
