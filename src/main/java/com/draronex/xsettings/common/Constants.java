/*
 * Holds app-wide keys, broadcast action names and defaults, and builds a single ModelProfile once
 * from optional caller overrides. Until initCustomModelProfile has run, getModelProfile returns
 * null.
 */
package com.draronex.xsettings.common;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.xsettings.model.ModelProfile;

import java.util.Map;

public class Constants {

    public static final String KEY_LANGUAGE = "KEY_LANGUAGE";
    public static final String KEY_CURRENT_LANGUAGE = "language";
    public static final String KEY_CURRENT_UNIT = "unit";
    public static final String KEY_CURRENT_Bluetooth = "bluetooth";
    public static final int KEY_SETTING_UI_DESTORY_CODE = 9568;
    public static final String KEY_LANGUAGE_FILENAME = "languages.plist";
    public static final String KEY_SETTING_UI_DESTORY_NAME = "DraroNexTechaPP";
    public static final String LANGUAGE = "zh-CN";
    /**
     * JSON object from language code to display name, used when no language list is passed in.
     */
    public static final String LANGUAGE_LIST = "{\"zh-CN\":\"\u7b80\u4f53\u4e2d\u6587\",\"zh-TW\":\"\u7e41\u9ad4\u4e2d\u6587\",\"ar\":\"\u0639\u0631\u0628\u064a\",\"de\":\"Deutsch\",\"en\":\"English\",\"es\":\"Espa\u00f1ol\",\"fi\":\"Suomi\",\"fr\":\"Fran\u00e7ais\",\"it\":\"Italiano\",\"ja\":\"\u65e5\u672c\u8a9e\",\"ko\":\"\ud55c\uad6d\uc5b4\",\"ru\":\"P\u0443\u0441\u0441\u043a\u0438\u0439\",\"pl\": \"Polski\",\"pt\":\"Portugu\u00eas\",\"vn\":\"Ti\u1ebfng Vi\u1ec7t\"}";

    public static final String UNIT = "Metric";
    /**
     * Default unit list as a JSON string array; its first entry matches UNIT.
     */
    public static final String UNIT_LIST = "[\"Metric\",\"British\",\"American\"]";
    public static final String ACTION_LANGUAGE_CHANGE = "com.draronex.xsettings.action.language_change";
    public static final String ACTION_BLUETOOTH_CHANGE = "com.draronex.xsettings.action.bluetooth_change";
    public static final String ACTION_UNIT_CHANGE = "com.draronex.xsettings.action.unit_change";

    /**
     * Public and mutable, unlike the other string constants; starts empty.
     */
    public static String UI_VERSION_NAME = "";
    private static ModelProfile MODEL_PROFILE;
    public static void initCustomModelProfile(String language_list, String unit_list, String language, String unit) {
        // First call wins: once the profile is built, later calls change nothing, even with
        // different arguments.
        if (MODEL_PROFILE != null) return;
        MODEL_PROFILE = new ModelProfile();
        // Each argument that is null or empty falls back to its built-in default.
        if (!TextUtils.isEmpty(language_list)) {
            MODEL_PROFILE.languages = JSON.parseObject(language_list, new TypeReference<Map<String, String>>() {
            });
        } else {
            MODEL_PROFILE.languages = JSON.parseObject(LANGUAGE_LIST, new TypeReference<Map<String, String>>() {
            });
        }
        if (!TextUtils.isEmpty(unit_list)) {
            MODEL_PROFILE.units = JSON.parseArray(unit_list, String.class);
        } else {
            MODEL_PROFILE.units = JSON.parseArray(UNIT_LIST, String.class);
        }
        if (!TextUtils.isEmpty(language)) {
            // Codes starting with "zh" keep their region; other codes drop everything after the
            // first hyphen: "zh-TW" stays "zh-TW", "en-US" becomes "en", "fr" stays "fr".
            MODEL_PROFILE.language = language.startsWith("zh") ? language : (language.contains("-") ? (language.split("-"))[0] : language);
        } else {
            MODEL_PROFILE.language = LANGUAGE;
        }
        if (!TextUtils.isEmpty(unit)) {
            MODEL_PROFILE.unit = unit;
        } else {
            MODEL_PROFILE.unit = UNIT;
        }
    }



    public static final ModelProfile getModelProfile() {
        return MODEL_PROFILE;
    }


}
