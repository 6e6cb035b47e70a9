/*
 * Uploads local files to object storage in two steps: it first asks the cloud service for
 * direct-upload parameters, then posts the file as a form built from those values. getDirectParam
 * calls the login/getOssDirectParam action through the inherited doInvoke. uploadFile calls
 * getDirectParam again on every upload, so each upload makes two requests.
 */
package com.draronex.dcloud;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.OssDirectParamResult;
import com.draronex.dcloud.models.StateResult;
import com.draronex.diagnostic.fwcom.net.HttpHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * OSS 對象存儲服務
 */
public class OSSCloudService extends StateCloudService {

    public OSSCloudService(String cloudServiceUri) {
        super(cloudServiceUri);
    }

    public StateResult<OssDirectParamResult> getDirectParam() {
        return doInvoke("login/getOssDirectParam", new TypeReference<StateResult<OssDirectParamResult>>() {
        }, 0, 0);
    }

    /**
     * 上傳文件到OSS
     *
     * @param ossObjectKey OSS對像鍵
     * @param filePath     本地文件路徑
     * @param ossUrl       OSS URL
     * @return 上傳是否成功
     */
    public boolean uploadFile(String ossObjectKey, String filePath, String ossUrl) {
        StateResult<OssDirectParamResult> directParamInfo = getDirectParam();
        // A code of zero or below counts as success. A null result or a positive code returns
        // false without attempting the upload.
        if (directParamInfo != null && directParamInfo.code <= 0) {
            HashMap<String, String> postParams = new HashMap<>();
            postParams.put("key", ossObjectKey);
            postParams.put("policy", directParamInfo.data.policy);
            postParams.put("OSSAccessKeyId", directParamInfo.data.OSSAccessKeyId);
            postParams.put("success_action_status", "200");
            postParams.put("signature", directParamInfo.data.signature);
            String fileName = ossObjectKey;
            // The form file name is the part after the last slash, so "logs/a.txt" gives "a.txt".
            // A key with no slash, or whose only slash is at index 0, is used whole.
            int slash = ossObjectKey.lastIndexOf('/');
            if (slash > 0) {
                fileName = ossObjectKey.substring(slash + 1);
            }
            try {
                HttpHelper.uploadFile(filePath, ossUrl, postParams, fileName);
            } catch (HttpHelper.HttpException e) {
                e.printStackTrace();
                return false;
            } finally {
                postParams.clear();
            }
            return true;
        }
        return false;
    }

    @Override
    protected String getTestServiceUri() {
        return "http://203.0.113.136:9101/";
    }
}
