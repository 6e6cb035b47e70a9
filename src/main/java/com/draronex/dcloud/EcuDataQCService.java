/*
 * Lists QC01 ECU data files by routing one request through the inherited CallService: getECUList
 * copies the session from the caller's parameter, names the QC file service and its
 * "/ecu_file/list" path, and sends the parameter's query string as the content.
 */
package com.draronex.dcloud;

import android.text.TextUtils;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.CallServiceParameter;
import com.draronex.dcloud.models.ECUDataListResult;
import com.draronex.dcloud.models.ListQCFileParameter;
import com.draronex.dcloud.models.OperatingResult;

/**
 * ECU数据文件列表 for the QC01 edition, fetched through CallService from the QC file service.
 */
public class EcuDataQCService extends NetPadCloudAuthService {
    public EcuDataQCService(String cloudServiceUri) {
        super(cloudServiceUri);
    }

    public OperatingResult<ECUDataListResult> getECUList(ListQCFileParameter parameter) {
        CallServiceParameter param = new CallServiceParameter();
        param.SessionID = parameter.SessionID;
        param.ServiceName = "draronex.net.qcfile";
        param.Invoke = "/ecu_file/list";
        // A blank ContentType on the parameter falls back to the URL-encoded form type.
        param.ContentType = TextUtils.isEmpty(parameter.ContentType) ? "application/x-www-form-urlencoded; charset=UTF-8" : parameter.ContentType;
        param.Content = parameter.toHttpGetParameter();
        return CallService(param, new TypeReference<OperatingResult<ECUDataListResult>>() {
        });
    }
}
