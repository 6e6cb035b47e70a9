package com.draronex.diagnostic.fwcom;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Typed access to one SharedPreferences file of the application context. getInstance() is the
 * default file; setFileName(name) hands back the helper of that file, so
 * getInstance().setFileName("Version").get(...) reads "Version" while a plain
 * getInstance().get(...) still reads the default file.
 */
public class SharedPreferencesHelper {
    private static final String DEFAULT_FILE_NAME = "SharedPreferencesHelper";
    private static final Map<String, SharedPreferencesHelper> HELPERS = new ConcurrentHashMap<>();

    private final String fileName;

    private SharedPreferencesHelper(String fileName) {
        this.fileName = fileName;
    }

    public static SharedPreferencesHelper getInstance() {
        return HELPERS.computeIfAbsent(DEFAULT_FILE_NAME, SharedPreferencesHelper::new);
    }

    public SharedPreferencesHelper setFileName(String fileName) {
        return HELPERS.computeIfAbsent(fileName, SharedPreferencesHelper::new);
    }

    private SharedPreferences preferences() {
        return ContextHolder.getContext().getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    /**
     * The stored value, typed like the default (String, Boolean, Integer, Long or Float). A missing
     * key gives the default; a value stored with another type is converted through its text, and
     * gives the default when that fails.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key, T defaultValue) {
        Object value = preferences().getAll().get(key);
        if (value == null) {
            return defaultValue;
        }
        if (defaultValue == null || defaultValue.getClass().isInstance(value)) {
            return (T) value;
        }
        String text = String.valueOf(value);
        try {
            if (defaultValue instanceof String) {
                return (T) text;
            } else if (defaultValue instanceof Boolean) {
                return (T) Boolean.valueOf(text);
            } else if (defaultValue instanceof Integer) {
                return (T) Integer.valueOf(text);
            } else if (defaultValue instanceof Long) {
                return (T) Long.valueOf(text);
            } else if (defaultValue instanceof Float) {
                return (T) Float.valueOf(text);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    /**
     * Stores a String, Boolean, Integer, Long or Float; any other value is stored as its text, and
     * null removes the key.
     */
    public void put(String key, Object value) {
        SharedPreferences.Editor editor = preferences().edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, value.toString());
        }
        editor.apply();
    }
}
