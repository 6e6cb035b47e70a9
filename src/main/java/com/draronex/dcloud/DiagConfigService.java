package com.draronex.dcloud;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.CallServiceParameter;
import com.draronex.dcloud.models.ClientConfig;
import com.draronex.dcloud.models.DiagConfigModel;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.StringServiceParameter;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;

import java.util.List;

/**
 * 诊断配置: the per-device client configuration and the packages to delete or hide.
 */
public class DiagConfigService extends NetPadCloudAuthService {
    public DiagConfigService(String cloudServiceUri) {
        super(cloudServiceUri);
    }

    /**
     * The client configuration of this device, asked for by its serial number.
     */
    public OperatingResult<ClientConfig> getClientConfig() {
        StringServiceParameter param = new StringServiceParameter();
        param.String = DeviceCompat.getSerialNo(ContextHolder.getContext());
        return doInvoke("GetClientConfig", param, new TypeReference<OperatingResult<ClientConfig>>() {
        }, 0, 0);
    }

    /**
     * The caller fills SessionID, CultureInfo and Content ("sn=..."); this names the service.
     */
    public OperatingResult<StateResult<List<DiagConfigModel>>> getConfigOper(CallServiceParameter parameter) {
        parameter.ContentType = "application/x-www-form-urlencoded; charset=UTF-8";
        parameter.Invoke = "/diag_config/oper";
        parameter.ServiceName = "draronex.net.diagconfig";
        return CallService(parameter, new TypeReference<OperatingResult<StateResult<List<DiagConfigModel>>>>() {
        });
    }
}
