/*
 * Result wrapping an OSSBaseModelData with url, file key, bucket, date, a nullable Long expire,
 * grant_type and uid.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class OSSBaseModel extends PadCloudWebServiceResult {
    public OSSBaseModelData Data;
    public static class OSSBaseModelData implements Serializable {
        public String url;
        public String file_key;
        public String bucket;
        public String date;
        public Long expire;
        public String grant_type;
        public String uid;
    }
}
