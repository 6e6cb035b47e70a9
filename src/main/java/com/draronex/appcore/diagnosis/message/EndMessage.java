/*
 * Serializable message carrying a report id, an error code with its text, and a package name with
 * its display name.
 */
package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

public class EndMessage implements Serializable {
    public int reportId;
    public int errorCode;
    public String errorText;
    /**
     * Starts as an empty SimplePackage, so its fields can be set without creating it first.
     */
    public SimplePackage data = new SimplePackage();

    public static class SimplePackage implements Serializable {
        public String packageName;
        public String showName;
    }
}
