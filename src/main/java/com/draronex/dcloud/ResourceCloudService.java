/*
 * Asks the service for the latest resource description of a code. The code goes out as the single
 * form field "code" to profile/latestres through the inherited doInvoke, and StateResult<String>
 * hands the description back as raw JSON text.
 */
package com.draronex.dcloud;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.StateResult;

import java.util.HashMap;
import java.util.Map;

public class ResourceCloudService extends StateCloudService {
    public ResourceCloudService(String serviceUri) {
        super(serviceUri);
    }

    /**
     * 检测指定code对应最新的资源文件描述
     *
     * @param code           文件编码
     * @param connectTimeout 连接超时时间
     * @param readTimeout    读取超时时间
     * @return 返回StateResult<String>，Data对应最新的文件描述JSON
     */
    public StateResult<String> checkLatestResource(String code, int connectTimeout, int readTimeout) {
        Map<String, String> urlParams = new HashMap<>();
        urlParams.put("code", code);
        // Uses the overload without DES, so the reply is parsed as plain JSON; null means there
        // was no reply or a failure.
        return doInvoke("profile/latestres", urlParams, new TypeReference<StateResult<String>>() {
        }, connectTimeout, readTimeout);
    }

    @Override
    protected String getTestServiceUri() {
        return "http://203.0.113.10:7034/";
    }
}
