/*
 * Keeps one SPUtils per preferences file name in a shared map, so getInstance with the same name
 * hands back the same object. Every read or write looks the file up again through ContextHolder's
 * context. Writes use apply, so later reads in the process see them at once while the disk write
 * happens in the background.
 */
package com.draronex.diagnostic.fwcom;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * String values in a named SharedPreferences file of the application context.
 */
public class SPUtils {
    private static final String DEFAULT_NAME = "spUtils";
    private static final Map<String, SPUtils> INSTANCES = new ConcurrentHashMap<>();

    private final String name;

    private SPUtils(String name) {
        this.name = name;
    }

    public static SPUtils getInstance() {
        return getInstance(DEFAULT_NAME);
    }

    public static SPUtils getInstance(String name) {
        // On a ConcurrentHashMap, computeIfAbsent makes threads that ask for the same name at the
        // same time share one instance.
        return INSTANCES.computeIfAbsent(name, SPUtils::new);
    }

    /**
     * The lookup is not cached, so ContextHolder must hold a context before the first get, put or
     * clear.
     */
    private SharedPreferences preferences() {
        return ContextHolder.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public void put(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public void clear() {
        preferences().edit().clear().apply();
    }
}
