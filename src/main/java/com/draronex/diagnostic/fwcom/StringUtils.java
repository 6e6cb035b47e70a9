/*
 * Null-tolerant string tests: each method returns false when either argument is null, and
 * otherwise delegates to the matching String method.
 */
package com.draronex.diagnostic.fwcom;

import java.util.Locale;

public class StringUtils {

    public static boolean startWith(String source, String prefix) {
        if (source == null) {
            return false;
        }
        if (prefix == null) {
            return false;
        }
        // An empty prefix matches any non-null source, so startWith("abc", "") is true.
        return source.startsWith(prefix);
    }

    public static boolean startWithIgnoreCase(String source, String prefix) {
        if (source == null) {
            return false;
        }
        if (prefix == null) {
            return false;
        }
        // Both sides are lower-cased with Locale.ENGLISH so the result does not depend on the
        // device locale; ("Hello", "HE") gives true.
        return source.toLowerCase(Locale.ENGLISH).startsWith(prefix.toLowerCase(Locale.ENGLISH));
    }

    /**
     * Unlike Objects.equals, two nulls compare as false here.
     */
    public static boolean equals(String source, String other) {
        if (source == null) {
            return false;
        }
        if (other == null) {
            return false;
        }
        return source.equals(other);
    }

    public static boolean equalsIgnoreCase(String source, String other) {
        if (source == null) {
            return false;
        }
        if (other == null) {
            return false;
        }
        return source.equalsIgnoreCase(other);
    }

    public static boolean contains(String source, String part) {
        if (source == null) {
            return false;
        }
        if (part == null) {
            return false;
        }
        return source.contains(part);
    }

    public static boolean containsIgnoreCase(String source, String part) {
        if (source == null) {
            return false;
        }
        if (part == null) {
            return false;
        }
        // Lower-cased with Locale.ENGLISH for the same locale-independence as startWithIgnoreCase;
        // ("ABCdef", "cD") gives true.
        return source.toLowerCase(Locale.ENGLISH).contains(part.toLowerCase(Locale.ENGLISH));
    }
}
