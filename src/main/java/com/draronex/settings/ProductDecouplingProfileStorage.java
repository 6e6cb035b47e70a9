/*
 * For a culture, reports which of a list of function names the stored decoupling configuration
 * supports, as one byte per name, 1 for supported and 0 otherwise. The configuration is an
 * encrypted JSON list read lazily into a static cache. saveDiagnosticDecouplingProfile replaces
 * that cache after a successful write, and clearProfileCache drops it.
 */
package com.draronex.settings;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.RemoteServiceProxy;
import com.draronex.dcloud.models.DiagnosticDecouplingResult;
import com.draronex.diagnostic.fs.ProfileFileManager;
import com.draronex.diagnostic.fwcom.ArrayUtil;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.File;
import java.util.List;

public class ProductDecouplingProfileStorage {
    private static final String JUDGE_FUNC_SUPPORT = "JUDGEFUNCSUPPORT";
    private static final String DEFAULT_LANG = "default";

    /**
     * 诊断配置文件
     */
    private static List<DiagnosticDecouplingResult> diagnosticDecouplingProfile;

    /**
     * Result positions match functions. An entry whose lang equals culture and has codes wins;
     * otherwise the last default entry seen before the loop stops supplies them. For example,
     * functions [X, JUDGEFUNCSUPPORT] with codes [X] gives [1, 1], and with no codes at all gives
     * [0, 0].
     */
    public synchronized static byte[] isDiagnosticSupportFunction(String culture, String[] functions) {
        List<DiagnosticDecouplingResult> configs = getDiagnosticDecouplingProfile();
        byte[] result = new byte[functions.length];
        if (configs == null || configs.size() == 0) {
            for (int i = 0; i < functions.length; i++)
                result[i] = 0;
            return result;
        }

        String[] defaultFunctions = null;
        String[] functionCodes = null;
        for (DiagnosticDecouplingResult config : configs) {
            if (culture.equals(config.lang)) {
                functionCodes = config.functionCodes;
                if (functionCodes != null && functionCodes.length > 0)
                    break;
            }

            if (config.lang.equals(DEFAULT_LANG))
                defaultFunctions = config.functionCodes;
        }
        if (functionCodes == null || functionCodes.length == 0)
            functionCodes = defaultFunctions;
        if (functionCodes == null || functionCodes.length == 0) {
            for (int i = 0; i < functions.length; i++)
                result[i] = 0;
            return result;
        }
        for (int i = 0; i < functions.length; i++) {
            // JUDGEFUNCSUPPORT is reported as supported whenever some codes were found, without
            // needing to be listed among them.
            result[i] = isSupportConstantsFunction(functions[i]) ? (byte) 1 : (ArrayUtil.contains(functionCodes, functions[i]) ? (byte) 1 : (byte) 0);
        }
        return result;
    }

    private static boolean isSupportConstantsFunction(String functionName) {
        return JUDGE_FUNC_SUPPORT.equals(functionName);
    }

    /**
     * Gets diagnostic decoupling Profile
     *
     * @return the diagnostic decoupling Profile
     */
    private synchronized static List<DiagnosticDecouplingResult> getDiagnosticDecouplingProfile() {
        // A cached list is returned without reading the file; a missing, empty or undecryptable
        // file is not cached, so the next call retries it.
        if (diagnosticDecouplingProfile != null)
            return diagnosticDecouplingProfile;
        try {
            final String profileFile = ProfileFileManager.getDecouplingConfigAbsoluteFile(ContextHolder.getContext());
            String text = FileUtils.readAllText(new File(profileFile), "UTF-8");
            if (TextUtils.isEmpty(text)) {
                return null;
            }
            text = RemoteServiceProxy.desDecrypt(text);
            if (TextUtils.isEmpty(text))
                return null;
            diagnosticDecouplingProfile = JSON.parseObject(text, new TypeReference<List<DiagnosticDecouplingResult>>() {
            });
            return diagnosticDecouplingProfile;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 保存诊断功能解耦结果
     *
     * @param result 诊断功能解耦结果
     * @return
     */
    public synchronized static boolean saveDiagnosticDecouplingProfile(List<DiagnosticDecouplingResult> result) {
        // A null list counts as success and leaves the cache unchanged.
        if (result == null)
            return true;

        try {
            final String file = ProfileFileManager.getDecouplingConfigAbsoluteFile(ContextHolder.getContext());
            String content = JSON.toJSONString(result);
            content = RemoteServiceProxy.desEncrypt(content);
            if (TextUtils.isEmpty(content))
                return false;
            boolean saveState = FileUtils.writeFile(file, content, false, "UTF-8");
            if (saveState) {
                // After a successful write the cache holds the caller's list object itself, not a
                // copy.
                diagnosticDecouplingProfile = result;
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public synchronized static void clearProfileCache() {
        if (diagnosticDecouplingProfile != null) {
            diagnosticDecouplingProfile.clear();
            diagnosticDecouplingProfile = null;
        }
    }
}
