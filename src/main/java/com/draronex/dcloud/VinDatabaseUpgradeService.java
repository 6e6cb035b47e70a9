/*
 * Asks the "latestres" endpoint for the latest version of two resources, identified by the codes
 * "VINCODE_RC" and "VSEARCH_DB". Each method wraps a small JSON request in a "parameters" entry
 * encrypted by the inherited DES helper. It then calls doInvoke with two 10 * 1000 (10000) values
 * and DES encryption, decoding a StateResult of VinDatabaseVersionResult.
 */
package com.draronex.dcloud;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.VinDatabaseVersionResult;

import java.util.HashMap;
import java.util.Map;

/**
 * vin码数据库更新服务
 */
public class VinDatabaseUpgradeService extends StateCloudService {
    public VinDatabaseUpgradeService(String cloudServiceUri) {
        super(cloudServiceUri);
    }

    public StateResult<VinDatabaseVersionResult> checkNewVersion() {
        Map<String, String> mValues = new HashMap<>();
        // The request JSON is encrypted before it goes into the map, and doInvoke is given
        // CloudServiceEncryption.DES for the same call.
        mValues.put("parameters", getDESEncryptRequestParameterString("{\"code\":\"VINCODE_RC\"}"));
        StateResult<VinDatabaseVersionResult> result = doInvoke("latestres", mValues, new TypeReference<StateResult<VinDatabaseVersionResult>>() {
        }, 10 * 1000, 10 * 1000, CloudServiceEncryption.DES);
        mValues.clear();
        return result;
    }

    /**
     * Differs from checkNewVersion only in the resource code it sends.
     */
    public StateResult<VinDatabaseVersionResult> checkVehicleDBVersion() {
        Map<String, String> mValues = new HashMap<>();
        mValues.put("parameters", getDESEncryptRequestParameterString("{\"code\":\"VSEARCH_DB\"}"));
        StateResult<VinDatabaseVersionResult> result = doInvoke("latestres", mValues, new TypeReference<StateResult<VinDatabaseVersionResult>>() {
        }, 10 * 1000, 10 * 1000, CloudServiceEncryption.DES);
        mValues.clear();
        return result;
    }

    @Override
    protected String getTestServiceUri() {
        return "http://product.example/vsearch/";//测试服务器
    }
}
