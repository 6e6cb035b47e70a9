/*
 * One page of a listing: marker, maxKeys and nextMarker, the parent path, an ObjectSummary array
 * and a CommonPrefixes array.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class ListFileResult implements Serializable {
    public String marker;
    public Integer maxKeys;
    public String nextMarker;
    public String parent_abs_path;

    /**
     * objectSummaries
     * localExists：是否存在本地
     */
    public ObjectSummary[] objectSummaries;

    /**
     * Per-entry metadata. Every numeric and flag field uses a wrapper type, so a value missing
     * from the response stays null instead of 0 or false.
     */
    public static class ObjectSummary implements Serializable {
        public String name;
        public String parent_abs_path;
        public String url;
        public Integer use_count;
        public Integer download_count;
        public String lastModified;
        public Boolean localExists;
        public String md5;
        public Long size;
        public Double score;
    }
    // commonPrefixes
    public CommonPrefixes[] commonPrefixes;
    /**
     * Like ObjectSummary, this nested class implements Serializable.
     */
    public static class CommonPrefixes implements Serializable {
        /**
         * Carries only identity and location (id, name, parent path, url) with no size or
         * checksum.
         */
        public String id;
        public String name;
        public String parent_abs_path;
        public String url;
    }
}
