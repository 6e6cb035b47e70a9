/*
 * Pairs a PackageCode with a Version; GetUpdateListParameter.compare matches these through
 * isContain.
 */
package com.draronex.dcloud.models;

public class PackVersion {
    public String PackageCode;
    public String Version;
}
