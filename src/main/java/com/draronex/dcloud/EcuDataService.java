/*
 * Talks to the ECU data sharing service over HttpHelper with its own 10 s connect and 30 s read
 * timeouts. The query calls build a GET URL from the operation name and the parameter's query
 * string in invokeGet, while userScore and checkUpload post a JSON body through postJson. Each
 * reply text goes through the inherited parseResponseResult into a StateResult of the asked type,
 * and the methods print the exceptions they catch and return null.
 */
package com.draronex.dcloud;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.CheckUploadParameter;
import com.draronex.dcloud.models.GetUploadUrlResult;
import com.draronex.dcloud.models.ListFileParameter;
import com.draronex.dcloud.models.ListFileResult;
import com.draronex.dcloud.models.ReqUploadUrlParmeter;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.UploadFileParmeter;
import com.draronex.dcloud.models.UserScoreParameter;
import com.draronex.dcloud.models.UserScoreResult;
import com.draronex.diagnostic.fwcom.net.HttpHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * ECU数据共享服务 (ECUData): listing, upload and download bookkeeping and scoring of shared ECU
 * data files. Queries go as GET with the parameter's query string, JSON bodies as POST.
 */
public class EcuDataService extends StateCloudService {
    private static final int CONNECT_TIMEOUT = 10 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;

    public EcuDataService(String cloudServiceUri) {
        super(cloudServiceUri);
    }

    public StateResult<GetUploadUrlResult> getUploadUrl(ReqUploadUrlParmeter parameter) {
        return invokeGet("getUploadUrl", parameter.toHttpGetParameter(), new TypeReference<StateResult<GetUploadUrlResult>>() {
        });
    }

    /**
     * Tells the service that a file reached the storage.
     */
    public StateResult<String> uploadFile(UploadFileParmeter.PostUploadFileParmeter parameter) {
        return invokeGet("uploadFile", parameter.toHttpGetParameter(), new TypeReference<StateResult<String>>() {
        });
    }

    public StateResult<ListFileResult> listFile(ListFileParameter parameter) {
        return invokeGet("listFile", parameter.toHttpGetParameter(), new TypeReference<StateResult<ListFileResult>>() {
        });
    }

    /**
     * Tells the service that the file at keyPath was downloaded.
     */
    public StateResult<String> downloadFile(String keyPath) {
        try {
            // The key path is URL-encoded so that it travels as one query value, e.g. "a b/c.bin"
            // becomes "url=a+b%2Fc.bin".
            return invokeGet("downloadFile", "url=" + URLEncoder.encode(keyPath, "UTF-8"), new TypeReference<StateResult<String>>() {
            });
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this only turns the checked exception
            // into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    public StateResult<UserScoreResult> userScore(UserScoreParameter parameter) {
        try {
            // A failure in the post or in parsing is printed and gives null, so callers check for
            // null before reading code or data.
            return parseResponseResult(postJson("userScore", JSON.toJSONString(parameter)), new TypeReference<StateResult<UserScoreResult>>() {
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * data maps each asked object name to whether it is already on the service.
     */
    public StateResult<Map<String, Boolean>> checkUpload(CheckUploadParameter parameter) throws HttpHelper.HttpException {
        try {
            // The body is the parameter's own JSON text from toJsonHttpGetParameter, not
            // fastjson's serialization of the object as in userScore.
            return parseResponseResult(postJson("checkUpload", parameter.toJsonHttpGetParameter()), new TypeReference<StateResult<Map<String, Boolean>>>() {
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private <T> StateResult<T> invokeGet(String serviceMethod, String query, TypeReference<StateResult<T>> typeReference) {
        String url = fetchServiceUri(serviceMethod);
        if (!TextUtils.isEmpty(query)) {
            url += "?" + query;
        }
        try {
            return parseResponseResult(HttpHelper.httpString(url, "GET", null, null, CONNECT_TIMEOUT, READ_TIMEOUT), typeReference);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unlike invokeGet, this catches nothing, so each caller decides what a network error turns
     * into.
     */
    private String postJson(String serviceMethod, String json) throws HttpHelper.HttpException, IOException {
        return HttpHelper.httpString(fetchServiceUri(serviceMethod), "POST", "application/json;charset=UTF-8", json, CONNECT_TIMEOUT, READ_TIMEOUT);
    }

    @Override
    protected String getTestServiceUri() {
        return "http://203.0.113.10:9101/ECUData/";
    }
}
