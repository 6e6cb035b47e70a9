package com.draronex.dcloud;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.CallServiceParameter;
import com.draronex.dcloud.models.IBMBindResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.StateResult;

import java.util.List;

/**
 * IBM (IDM) 绑定配置: which diagnostic package each IDM maps to.
 */
public class IBMConfigService extends NetPadCloudAuthService {
    public IBMConfigService(String cloudServiceUri) {
        super(cloudServiceUri);
    }

    /**
     * The caller fills SessionID, CultureInfo and Content; this names the service.
     */
    public OperatingResult<StateResult<List<IBMBindResult>>> getBindIBMConfig(CallServiceParameter parameter) {
        parameter.ContentType = "application/x-www-form-urlencoded; charset=UTF-8";
        parameter.Invoke = "/ibm_config/bind";
        parameter.ServiceName = "draronex.net.ibmconfig";
        return CallService(parameter, new TypeReference<OperatingResult<StateResult<List<IBMBindResult>>>>() {
        });
    }
}
