package com.draronex.dcloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.OperatingResult;

import java.util.HashMap;
import java.util.Map;

/**
 * 维修资料 (repair material) calls of the upgrade web service: the control list, the plans of a
 * model, and the material account login.
 */
public class ECNMaterialService extends NetPadCloudService {
    public ECNMaterialService(String cloudServiceUri) {
        super(cloudServiceUri);
    }

    public OperatingResult<Object> getUIControlInfo() {
        return doInvoke("GetUIControlInfo", null, new TypeReference<OperatingResult<Object>>() {
        }, 0, 0);
    }

    public OperatingResult<Object> getPlanModelInfo(String language, String brandId, String modelId) {
        Map<String, String> param = new HashMap<>();
        param.put("Language", language);
        param.put("BrandId", brandId);
        param.put("ModelId", modelId);
        return doInvoke("GetPlanModelInfo", param, new TypeReference<OperatingResult<Object>>() {
        }, 0, 0);
    }

    /**
     * Returns the reply as it came (a JSON object whose "code" is "0" on success), or null when
     * the call failed.
     */
    public String getLoginInfo(String name, String pwd, String sno) {
        Map<String, String> param = new HashMap<>();
        param.put("UserName", name);
        param.put("Password", pwd);
        param.put("SerialNo", sno);
        Map<String, String> postParams = new HashMap<>();
        postParams.put(PARAMETERS_NAME, getRequestParameterString(JSON.toJSONString(param)));
        try {
            return RemoteServiceProxy.postWebService(fetchServiceUri("GetLoginInfo"), postParams, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected String getTestServiceUri() {
        return "http://203.0.113.2:7001/UpgradeService.asmx/";
    }
}
