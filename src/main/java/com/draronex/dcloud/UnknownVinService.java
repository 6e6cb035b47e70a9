/*
 * Reports a VIN that the local database did not recognise. reportUnknownVin fills the caller's
 * CallServiceParameter with a form content type, the "/autovin_log/add" invoke path, the service
 * name and a form body, then passes it to the inherited CallService.
 */
package com.draronex.dcloud;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.CallServiceParameter;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.ReportUnknownVinResult;
import com.draronex.dcloud.models.StateResult;

/**
 * UnknowVin上报
 */

public class UnknownVinService extends NetPadCloudAuthService {
    public UnknownVinService(String cloudServiceUri) {
        super(cloudServiceUri);
    }

    public OperatingResult<StateResult<ReportUnknownVinResult>> reportUnknownVin(CallServiceParameter authParameter, String sno, String vin, String localVinDbVersion) {
        // The caller's parameter object is changed in place, so its four fields keep these values
        // after the call returns.
        authParameter.ContentType = "application/x-www-form-urlencoded; charset=UTF-8";
        authParameter.Invoke = "/autovin_log/add";
        authParameter.ServiceName = "draronex.net.autovin";
        // Values are joined as given; e.g. sno "A1", vin "V2" and version "3" give
        // "sno=A1&vin=V2&ver=3".
        authParameter.Content = "sno=" + sno + "&vin=" + vin + "&ver=" + localVinDbVersion;
        return this.CallService(authParameter, new TypeReference<OperatingResult<StateResult<ReportUnknownVinResult>>>() {
        });
    }
}
