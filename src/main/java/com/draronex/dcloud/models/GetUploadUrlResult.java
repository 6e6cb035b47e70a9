/*
 * Upload target description: bucket name, region, key, an integer type and serial number.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class GetUploadUrlResult implements Serializable {
    public String bucketName;

    public String region;

    public String key;

    public int type;

    public String sno;
}
