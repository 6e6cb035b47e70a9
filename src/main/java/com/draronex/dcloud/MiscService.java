package com.draronex.dcloud;

import com.alibaba.fastjson.JSON;
import com.draronex.dcloud.models.ExpertLoginTypeParameter;
import com.draronex.dcloud.models.ExpertLoginTypeServiceResult;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.net.HttpHelper;
import com.draronex.settings.ApplicationSettings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Small single-call services: the expert permission login, the SGMW (Baojun) online data service
 * and the online DTC lookup. Each returns the service's reply as it came, or null on failure.
 */
public final class MiscService {
    private static final String EXPERT_LOGIN_URI = "https://expert-api.example/permission/login";
    private static final String SGMW_SERVICE_URI = "https://sgmw-api.example/diag/";
    private static final int TIMEOUT = 15 * 1000;

    private MiscService() {
    }

    /**
     * The result's data is "true" and msg the expert type when the login is accepted; on any
     * failure the result keeps its defaults (code 10001, data "false").
     */
    public static ExpertLoginTypeServiceResult doPermissionLogin(ExpertLoginTypeParameter parameter) {
        String response = postJson(EXPERT_LOGIN_URI, parameter.toJsonString());
        try {
            ExpertLoginTypeServiceResult result = JSON.parseObject(response, ExpertLoginTypeServiceResult.class);
            if (result != null) {
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ExpertLoginTypeServiceResult();
    }

    public static String getSGWMDataByVIN(String json) {
        return postJson(SGMW_SERVICE_URI + "getSGWMDataByVIN", json);
    }

    public static String getRefreshData(String json) {
        return postJson(SGMW_SERVICE_URI + "getRefreshData", json);
    }

    /**
     * Looks a trouble code up at the profile's online DTC address.
     */
    public static String getDtcOnline(String brand, String ecu, String dtc, String lang) {
        String uri = ApplicationSettings.getInstance(ContextHolder.getContext()).getModelProfile().getDtcOnlineServiceUri();
        try {
            String content = "brand=" + encode(brand) + "&ecu=" + encode(ecu) + "&dtcValue=" + encode(dtc) + "&lang=" + encode(lang);
            return HttpHelper.httpString(CloudAddress.rewrite(uri), "POST", "application/x-www-form-urlencoded;charset=utf-8", content, TIMEOUT, TIMEOUT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String postJson(String uri, String json) {
        try {
            return HttpHelper.httpString(CloudAddress.rewrite(uri), "POST", "application/json;charset=UTF-8", json, TIMEOUT, TIMEOUT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return value == null ? "" : URLEncoder.encode(value, "UTF-8");
    }
}
