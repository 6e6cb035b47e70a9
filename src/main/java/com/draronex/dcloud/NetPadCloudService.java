package com.draronex.dcloud;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.OperatingResult;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the pad cloud web services (AuthService.asmx, UpgradeService.asmx). An operation is
 * the service address plus the operation name, called by a form POST whose single field
 * "parameters" holds the request JSON; the reply is an OperatingResult in JSON.
 */
public abstract class NetPadCloudService extends CloudService {
    /**
     * Name of the form field that carries the request.
     */
    public static final String PARAMETERS_NAME = "parameters";

    protected NetPadCloudService(String cloudServiceUri) {
        super(cloudServiceUri);
    }

    /**
     * Prepares a request JSON for the form field: '+' becomes [ADD] (the service restores it),
     * then the text is URL-encoded as UTF-8, so '&' and '=' inside values survive.
     */
    public static String getRequestParameterString(String parameter) {
        if (TextUtils.isEmpty(parameter)) {
            return parameter;
        }
        try {
            return URLEncoder.encode(Utils.replacePlus(parameter), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Calls one operation. A String parameter is sent as it is (callers prepare it with
     * getRequestParameterString); any other parameter is serialized to JSON and prepared here;
     * null sends no field. Returns null when the call fails or the reply is empty.
     */
    protected <TResult> OperatingResult<TResult> doInvoke(String serviceMethod, Object parameter, TypeReference<OperatingResult<TResult>> typeReference, int connectionTimeout, int readTimeout) {
        Map<String, String> postParams = new HashMap<>();
        if (parameter instanceof String) {
            postParams.put(PARAMETERS_NAME, (String) parameter);
        } else if (parameter != null) {
            postParams.put(PARAMETERS_NAME, getRequestParameterString(JSON.toJSONString(parameter)));
        }
        try {
            String responseData = RemoteServiceProxy.postWebService(fetchServiceUri(serviceMethod), postParams, connectionTimeout, readTimeout);
            return parseResponseResult(responseData, typeReference);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            postParams.clear();
        }
        return null;
    }

    protected <T> OperatingResult<T> parseResponseResult(String responseData, TypeReference<OperatingResult<T>> typeReference) {
        if (TextUtils.isEmpty(responseData)) {
            return null;
        }
        return JSON.parseObject(responseData, typeReference);
    }
}
