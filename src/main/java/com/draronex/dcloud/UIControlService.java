/*
 * Fetches UI control information by passing a GetUIInfoParameter to the inherited
 * NetPadCloudService doInvoke under the "GetDeviceInfo" method name and decoding an
 * OperatingResult of UIResult; the override supplies the test-environment service address.
 */
package com.draronex.dcloud;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.GetUIInfoParameter;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.UIResult;

/**
 * ui控件
 */
public class UIControlService extends NetPadCloudService {
    public UIControlService(String cloudServiceUri) {
        super(cloudServiceUri);
    }

    public OperatingResult<UIResult> getUIControlInfo(GetUIInfoParameter param) {
        return doInvoke("GetDeviceInfo", param, new TypeReference<OperatingResult<UIResult>>() {
        }, 0, 0);
    }

    @Override
    protected String getTestServiceUri() {
        return "http://203.0.113.20:7001/UpgradeService.asmx/";
    }
}
