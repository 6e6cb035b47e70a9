package com.draronex.dcloud;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.StateResult;

import java.util.Map;

/**
 * 邮件发送服务: the service mails the text fields and attachments to the given addresses.
 */
public class EmailCloudService extends StateCloudService {
    public EmailCloudService(String cloudServiceUri) {
        super(cloudServiceUri);
    }

    /**
     * values are the text fields of the multipart form, attachments the files (may be null).
     * True when the service answers code 0.
     */
    public boolean sendEmail(Map<String, String> values, Map<String, String> attachments) {
        StateResult<Object> result = doInvoke("email/send", values, attachments, new TypeReference<StateResult<Object>>() {
        }, 0, 0);
        return result != null && result.code == 0;
    }

    @Override
    protected String getTestServiceUri() {
        return "http://203.0.113.10:9103/";
    }
}
