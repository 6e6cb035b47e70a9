package com.draronex.diagnostic.fwcom;

import java.lang.reflect.Method;

/**
 * Reads Android system properties (android.os.SystemProperties, which apps can only reach by
 * reflection).
 */
public class SystemPropertiesAgent {
    /**
     * The property's value, or the default when it is unset or cannot be read.
     */
    public static String getString(String key, String defaultValue) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }
}
