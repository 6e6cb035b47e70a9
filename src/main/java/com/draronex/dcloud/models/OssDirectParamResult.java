/*
 * Four string fields for a direct upload: access key id, policy, policy text and signature.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class OssDirectParamResult implements Serializable {

    public String OSSAccessKeyId;
    public String policy;
    // 签名前的字符串
    public String policyText;
    public String signature;

}
