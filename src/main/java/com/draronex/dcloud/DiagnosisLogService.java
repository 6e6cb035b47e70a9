/*
 * Sends one diagnosis log: upload turns the log bean into a map of strings and passes it to the
 * inherited doInvoke under "log/upload", whose reply is parsed as StateResult<Boolean>; with the
 * test switch on, the base address is the one below.
 */
package com.draronex.dcloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.DiagnosisLog;
import com.draronex.dcloud.models.StateResult;

import java.util.HashMap;
import java.util.Map;

/**
 * 诊断日志上传服务
 */
public class DiagnosisLogService extends StateCloudService {
    public DiagnosisLogService(String cloudServiceUri) {
        super(cloudServiceUri);
    }

    /**
     * Posts the log's fields as a form, one field each (null fields left out); data is true when
     * the service stored it.
     */
    public StateResult<Boolean> upload(DiagnosisLog log) {
        Map<String, String> values = new HashMap<>();
        JSONObject fields = (JSONObject) JSON.toJSON(log);
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            // Null properties are left out rather than sent as the text "null", which
            // String.valueOf would give; a number such as 3 is sent as "3".
            if (field.getValue() != null) {
                values.put(field.getKey(), String.valueOf(field.getValue()));
            }
        }
        StateResult<Boolean> result = doInvoke("log/upload", values, new TypeReference<StateResult<Boolean>>() {
        }, 0, 0);
        values.clear();
        return result;
    }

    @Override
    protected String getTestServiceUri() {
        return "http://203.0.113.10:9102/";
    }
}
