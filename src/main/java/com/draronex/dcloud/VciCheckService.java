/*
 * Fetches remote VCI version information. getVciRemoteVersionInfo builds the POST body from the
 * VersionParameter and posts it through RemoteServiceProxy to the address picked by getServiceUri.
 * It then parses the UTF-8 reply with fastjson into a VCIVersionResult.
 */
package com.draronex.dcloud;

import com.alibaba.fastjson.JSON;
import com.draronex.dcloud.models.VCIVersionResult;
import com.draronex.dcloud.models.VersionParameter;

/**
 * VCI版本信息
 */
public class VciCheckService extends NetPadCloudService {

    public VciCheckService(String cloudServiceUri) {
        super(cloudServiceUri);
    }

    private String getServiceUri() {
        // In test mode the full test address, which already ends in the dev/vci path, replaces the
        // fetched "dev/vci" address.
        if (isTest()) {
            return getTestServiceUri();
        }

        return fetchServiceUri("dev/vci");
    }

    public VCIVersionResult getVciRemoteVersionInfo(VersionParameter vciRequestParameter) {
        try {
            String request = vciRequestParameter.BuilderRequestPost();
            byte[] buffer = RemoteServiceProxy.postServiceMethod(getServiceUri(), request, RemoteServiceProxy.getNewPwd());
            // A null or empty response and any exception both end in a null return.
            if (buffer != null && buffer.length > 0) {
                String content = new String(buffer, "utf-8");
                //解析
                return JSON.parseObject(content, VCIVersionResult.class);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    @Override
    protected String getTestServiceUri() {
        return "http://203.0.113.20:7034/dev/vci";//测试环境
    }
}
