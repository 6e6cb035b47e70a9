package com.draronex.dcloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.dcloud.models.ReportDiagnoseRecordServiceParameter;

import java.util.HashMap;
import java.util.Map;

/**
 * Diagnosis records for the A30UK partner's data service.
 */
public class A30UKCloudService extends CloudService {
    public A30UKCloudService(String cloudServiceUri) {
        super(cloudServiceUri);
    }

    /**
     * Posts the record as JSON, with the sending application's package name and version added.
     * True when the service answers 200 or 201.
     */
    public boolean reportDiagnoseRecordNew(ReportDiagnoseRecordServiceParameter param, String appName, String appVersion) {
        JSONObject record = (JSONObject) JSON.toJSON(param);
        record.put("AppName", appName);
        record.put("AppVersion", appVersion);
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json;charset=UTF-8");
        try {
            return RemoteServiceProxy.httpPostA30UKLog(fetchServiceUri("diagnosis"), record.toJSONString(), headers, 10 * 1000, 10 * 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected String getTestServiceUri() {
        return "http://203.0.113.30:8080/public/data/1/";
    }
}
