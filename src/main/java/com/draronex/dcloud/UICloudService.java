/*
 * Wraps two device-side cloud calls on top of the inherited StateCloudService plumbing. checkUI
 * copies the five fields of a CheckUIParameter into a string map and hands it to the inherited
 * doInvoke under the "dev/ui" path with the three timeouts the caller gives, decoding a
 * StateResult of UIVersionModel. activateAccount instead posts a prebuilt parameter string to
 * "dev/actacc" through RemoteServiceProxy and parses the UTF-8 reply itself. getTestServiceUri
 * overrides the inherited test-environment address.
 */
package com.draronex.dcloud;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.AccountActivateParameter;
import com.draronex.dcloud.models.CheckUIParameter;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.UIVersionModel;

import java.util.HashMap;
import java.util.Map;

/**
 * Ui版本检查
 */

public class UICloudService extends StateCloudService {
    public UICloudService(String cloudServiceUri) {
        super(cloudServiceUri);
    }

    public StateResult<UIVersionModel> checkUI(CheckUIParameter parameter, int connectTimeOut, int readTimeOut, int writeTimeOut) {
        Map<String, String> mValues = new HashMap<>();
        mValues.put("characters", parameter.characters);
        mValues.put("hwid", parameter.hwid);
        mValues.put("model", parameter.model);
        mValues.put("osv", parameter.osv);
        mValues.put("sno", parameter.sno);

        StateResult<UIVersionModel> result = doInvoke("dev/ui", mValues, new TypeReference<StateResult<UIVersionModel>>() {
        }, connectTimeOut, readTimeOut, writeTimeOut);
        // The map is cleared only after doInvoke has returned, so the request still sees all five
        // entries; the map is local, so clearing it affects nothing else.
        mValues.clear();
        return result;
    }

    public StateResult<String> activateAccount(AccountActivateParameter parameter) {
        try {
            byte[] buffer = RemoteServiceProxy.postServiceMethod(fetchServiceUri("dev/actacc"), parameter.getActivateParameterString(), RemoteServiceProxy.getNewPwd());
            // A null or empty reply, like any exception caught below, ends in a null return, so
            // callers must check for null and not just for a failed state.
            if (buffer != null && buffer.length > 0) {
                String content = new String(buffer, "utf-8");
                return parseResponseResult(content, new TypeReference<StateResult<String>>() {
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected String getTestServiceUri() {
        return "http://203.0.113.10:7034/";//测试环境
    }
}
