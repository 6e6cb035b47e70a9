/*
 * Request naming Bucket, Key, Region and Params, plus the inherited session fields.
 */
package com.draronex.dcloud.models;

public class GetAuthFileParameter extends PadCloudWebServiceParameter {
    public String Bucket;
    public String Key;
    public String Region;
    public String Params;
}
