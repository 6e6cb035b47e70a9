/*
 * Keeps a per-culture map from diagnostic package id to an operation string (delete, expire or
 * hide) received from the cloud, and uses it to prune local vehicle menu trees and remote package
 * lists. syncClientConfig fetches a ClientConfig. saveClientConfig skips that config when its MD5
 * matches the stored CCVersion; otherwise it replaces the culture codes in the CCCulture
 * preferences and the encrypted package-operation file. getDiagPkgConfigs loads that file lazily
 * into a static culture-keyed cache, which saveDiagPkgConfigs replaces after a successful write
 * and clearClientConfigCache drops. A listener, when given, is called after the package operations
 * are cleared or rewritten.
 */
package com.draronex.settings;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.DiagConfigService;
import com.draronex.dcloud.RemoteServiceProxy;
import com.draronex.dcloud.models.ClientConfig;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.UpdateSoftWithSecurity;
import com.draronex.diagnostic.fs.ProfileFileManager;
import com.draronex.diagnostic.fwcom.ArrayUtil;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.SPUtils;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageManager;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode;
import com.draronex.settings.listener.ClientConfigChangedListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 云空间客户端配置文件
 *
 */
public class ClientConfigStorage {

    //删除操作
    private static final String OPER_TYPE_DELETE = "delete";
    //过期操作
    private static final String OPER_TYPE_EXPIRE = "expire";
    //隐藏操作
    private static final String OPER_TYPE_HIDE = "hide";

    /**
     * Log tag shared by every message written here.
     */
    public static final String TAG = "-CC-";

    /**
     * <culture, <packageId, operation>>
     */
    private static Map<String, Map<String, String>> mDiagPkgConfigCache;

    /**
     * 判断是否需要删除
     *
     * @param operType
     * @return
     */
    public static boolean isPkgNeedToDelete(String operType) {
        // TextUtils.equals accepts null, so a missing operation matches none of the three checks
        // instead of throwing.
        return TextUtils.equals(operType, OPER_TYPE_DELETE);
    }

    /**
     * 判断是否需要隐藏
     *
     * @param operType
     * @return
     */
    public static boolean isPkgNeedToHide(String operType) {
        return TextUtils.equals(operType, OPER_TYPE_HIDE);
    }

    /**
     * 判断是否需要置过期
     *
     * @param operType
     * @return
     */
    public static boolean isPkgExpire(String operType) {
        return TextUtils.equals(operType, OPER_TYPE_EXPIRE);
    }

    /**
     * 获取需要隐藏、删除或置过期的诊断包id列表
     *
     * @param culture 当前语言
     * @return
     */
    private static List<String> getRequiredPkgIds4RebuildVehicleNode(String culture) {
        // A package marked with any of the three operations qualifies, so a hidden package leaves
        // the menus just as a deleted or expired one does; for example {A: hide, B: other} yields
        // [A].
        Map<String, String> suptMenuConfig = getDiagPkgConfigs(culture);
        List<String> resList = new ArrayList<>();
        // Returns null rather than an empty list when the culture has no configuration, and
        // callers check for both.
        if (ArrayUtil.isMapNullOrEmpty(suptMenuConfig)) {
            return null;
        }

        for (Map.Entry<String, String> item : suptMenuConfig.entrySet()) {
            if (isPkgNeedToDelete(item.getValue()) || isPkgNeedToHide(item.getValue())
                    || isPkgExpire(item.getValue())) {
                resList.add(item.getKey());
            }
        }

        Log.i(TAG, "-----rebuild vehicle node required pkgIds: " + resList.size());

        return resList;
    }

    /**
     * 遍历车型节点，并根据客户端配置过滤相应节点
     * 1. 如果客户端配置诊断包是删除操作，则在车型节点里将其删除。比如删除车款/序列号/诊断包。
     * 2. 如果客户端配置诊断包是隐藏操作，则在车型节点里将其删除。比如隐藏车款/序列号/诊断包。
     * 3. 如果客户端配置诊断包是过期操作，则在车型节点里将其删除。
     *
     * @param vehicleNode 车型节点根节点
     * @param culture 当前语言
     */
    public static void rebuildVehicleNodeByClientConfig(DiagnosticPackageMenuNode vehicleNode, String culture) {
        if (vehicleNode == null) {
            return;
        }

        // Returns before touching the tree when no package of this culture needs pruning.
        List<String> pkgIds = getRequiredPkgIds4RebuildVehicleNode(culture);
        if (ArrayUtil.isArrayNullOrEmpty(pkgIds)) {
            return;
        }

        // Each listed id is looked up in the tree; ids that are absent, or nodes without a parent,
        // are skipped.
        for (String pkgId : pkgIds) {
            DiagnosticPackageMenuNode pNode = DiagnosticPackageManager.getPackageNodeFromNode(vehicleNode, pkgId);
            if (pNode == null) {
                continue;
            }
            DiagnosticPackageMenuNode pSerialNoNode = pNode.getParent();
            if (pSerialNoNode == null) {
                continue;
            }
            // The package node is detached from its parent's child list.
            pSerialNoNode.getChildren().remove(pNode);

            //尽可能修剪节点，避免出现独立截断的节点。
            if (pSerialNoNode.getChildren().size() == 0) {
                try {
                    // When the parent becomes empty it is removed from its own parent, one level
                    // only; a missing grandparent throws, the exception is caught, and the empty
                    // node stays in place.
                    pSerialNoNode.getParent().getChildren().remove(pSerialNoNode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 根据客户端配置移除需要删除或已过期的远程诊断包
     *
     * @param opResult
     * @param culture
     */
    public static void rebuildRemoteDiagnosticPackages(OperatingResult<List<UpdateSoftWithSecurity>> opResult, String culture) {
        // Nothing is done for a null, failed or empty result.
        if (opResult == null || !opResult.isSuccess() || ArrayUtil.isArrayNullOrEmpty(opResult.Result)) {
            return;
        }

        final Map<String, String> suptMenuConfig = getDiagPkgConfigs(culture);
        if (ArrayUtil.isMapNullOrEmpty(suptMenuConfig)) {
            return;
        }

        // An explicit Iterator lets entries be removed from Result while looping, which a for-each
        // loop would reject with ConcurrentModificationException.
        Iterator<UpdateSoftWithSecurity> iterator = opResult.Result.iterator();
        while (iterator.hasNext()) {
            UpdateSoftWithSecurity softWithSecurity = iterator.next();
            if (softWithSecurity == null) {
                continue;
            }
            // Packages are matched by CodeNo. Only delete and expire remove an entry, so hidden
            // packages stay in the remote list even though rebuildVehicleNodeByClientConfig drops
            // them from menus.
            String operType = suptMenuConfig.get(softWithSecurity.CodeNo);
            if (!TextUtils.isEmpty(operType)) {
                if (isPkgNeedToDelete(operType) || isPkgExpire(operType)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * 获取指定语言的诊断包Id和操作映射关系
     *
     * @param culture 当前语言
     * @return
     */
    public synchronized static Map<String, String> getDiagPkgConfigs(String culture) {
        try {
            // The file is read only while the cache is null; if it is missing or empty the cache
            // stays null and the next call reads it again.
            if (mDiagPkgConfigCache == null) {

                String configFile = ProfileFileManager.getClientConfigFile(ContextHolder.getContext());
                File file = new File(configFile);
                if (file.exists() && file.isFile()) {
                    final String text = FileUtils.readAllText(new File(configFile), "UTF-8");

                    if (!TextUtils.isEmpty(text)) {
                        // The whole file is decrypted and parsed into the culture-keyed map; a
                        // decryption or parse failure is caught below and yields null.
                        mDiagPkgConfigCache = JSON.parseObject(RemoteServiceProxy.desDecrypt(text), new TypeReference<Map<String, Map<String, String>>>() {
                        });
                    }
                }
                Log.i(TAG, "-----local pkg config load completed.");
            }

            // A null or empty culture yields null even when the cache is loaded.
            if (mDiagPkgConfigCache == null || TextUtils.isEmpty(culture)) {
                return null;
            }

            Map<String, String> result = mDiagPkgConfigCache.get(culture);
            if (ArrayUtil.isMapNullOrEmpty(result)) {
                Log.i(TAG, "-----local pkg config for " + culture + " is null.");
            } else {
                Log.i(TAG, "-----local pkg config for " + culture + " size " + result.size());
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 保存诊断包Id和操作映射关系
     * <p>
     * 客户端配置文件格式示例：
     * {
     * "enUS":{
     * "ACCESSDNXY01":"hide",
     * "ACCESSDNXY02":"expire"
     * },
     * "madMG":{
     * "ACCESSDNXY01":"hide",
     * "ACCESSDNXY02":"expire"
     * }
     *
     * @param clientConfig            客户端配置
     * @param configChangedListener 配置改变后的回调
     * @return
     */
    public synchronized static boolean saveDiagPkgConfigs(ClientConfig clientConfig,
                                             ClientConfigChangedListener configChangedListener) {
        String configFile = ProfileFileManager.getClientConfigFile(ContextHolder.getContext());

        // A null config or an empty package list is treated as a wipe: cache and file are removed
        // and true is returned, so saveClientConfig records the new version.
        if (clientConfig == null || ArrayUtil.isArrayNullOrEmpty(clientConfig.diagPkgConfigs)) {
            mDiagPkgConfigCache = null;
            FileUtils.deleteFile(
                    ProfileFileManager.getClientConfigFile(ContextHolder.getContext()));

            if (configChangedListener != null) {
                configChangedListener.onPkgConfigChanged();
            }

            Log.i(TAG, "-----client config empty, clear local pkg config.");
            return true;
        }

        try {
            final Map<String, Map<String, String>> map = new HashMap<>();
            for (ClientConfig.DiagPkgConfig diagPkgConfig : clientConfig.diagPkgConfigs) {
                // Entries without a culture or operations, and operations lacking an id or type,
                // are dropped; a later duplicate id within one culture overwrites the earlier
                // type.
                if (diagPkgConfig != null && !TextUtils.isEmpty(diagPkgConfig.supportCulture)
                        && !ArrayUtil.isArrayNullOrEmpty(diagPkgConfig.diagPkgOpers)) {
                    Map<String, String> tempMap = new HashMap<>();

                    for (ClientConfig.DiagPkgConfig.DiagPkgOper oper : diagPkgConfig.diagPkgOpers) {
                        if (oper != null && !TextUtils.isEmpty(oper.pkgId)
                                && !TextUtils.isEmpty(oper.operType)) {
                            tempMap.put(oper.pkgId, oper.operType);
                        }
                    }

                    if (tempMap.size() != 0) {
                        // Culture keys go through MiscUtils.fixCulture, so getDiagPkgConfigs finds
                        // them only under that converted form, and two entries that map to the
                        // same key leave only the later one.
                        map.put(MiscUtils.fixCulture(diagPkgConfig.supportCulture), tempMap);
                    }
                }
            }

            if (map.size() <= 0) { // 如果服务器返回的内容本地解析后，发现无效，则直接删除本地配置信息。
                mDiagPkgConfigCache = null;
                FileUtils.deleteFile(
                        ProfileFileManager.getClientConfigFile(ContextHolder.getContext()));

                if (configChangedListener != null) {
                    configChangedListener.onPkgConfigChanged();
                }

                Log.i(TAG, "-----client config invalid, clear local pkg config.");
                // Returning false here stops saveClientConfig from storing the new version, so the
                // same config is processed again on the next sync.
                return false;
            }

            String strCfgJson = JSON.toJSONString(map);
            if (TextUtils.isEmpty(strCfgJson)) {
                return false;
            }

            // The map is encrypted with desEncrypt before writing, the counterpart of the
            // desDecrypt step in getDiagPkgConfigs.
            boolean result = FileUtils.writeFile(configFile, RemoteServiceProxy.desEncrypt(strCfgJson), false, "UTF-8");
            if (result) {
                Log.i(TAG, "-----client config success, update local pkg config.");

                // The cache is swapped only after a successful write; on failure the old cache and
                // file remain and false is returned.
                mDiagPkgConfigCache = map;
                if (configChangedListener != null) {
                    configChangedListener.onPkgConfigChanged();
                }

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns the code that saveSuptCultures stored for this language id, or null when the id is
     * unknown.
     */
    public static String getSuptLanguageCode(String langId) {
        return iCCCultureSP().getString(langId, null);
    }

    private static boolean saveSuptCultures(ClientConfig clientConfig) {
        if (clientConfig == null || ArrayUtil.isArrayNullOrEmpty(clientConfig.suptCultures)) {
            Log.i(TAG, "-----client config empty, clear local culture config.");
            iCCCultureSP().clear();
            return true;
        }
        // The preferences are cleared before refilling, so ids absent from the new config
        // disappear; null items are skipped.
        iCCCultureSP().clear();
        for (ClientConfig.SuptCulture item : clientConfig.suptCultures) {
            if (item == null) {
                continue;
            }
            iCCCultureSP().put(item.id, item.code);
        }

        Log.i(TAG, "-----client config success, update local culture config.");

        return true;
    }

    private static SPUtils iCCCultureSP() {
        return SPUtils.getInstance("CCCulture");
    }

    private static void saveClientConfig(ClientConfig clientConfig,
                                         ClientConfigChangedListener configChangedListener) {
        if (clientConfig == null) {
            return;
        }

        // The MD5 of the config's JSON serves as its version, and a config identical to the last
        // fully saved one is skipped entirely.
        String currentVersion = FileUtils.getMD5FromString(JSON.toJSONString(clientConfig));
        String prevVersion =
                SPUtils.getInstance().getString("CCVersion", "");

        if (!TextUtils.equals(currentVersion, prevVersion)) {
            // Cultures are saved first and package operations are not saved if that fails;
            // CCVersion is written only when both return true, so a failure makes the next sync
            // retry.
            if (saveSuptCultures(clientConfig) &&
                    saveDiagPkgConfigs(clientConfig, configChangedListener)) {

                SPUtils.getInstance().put("CCVersion", currentVersion);
            }
        }
    }

    /**
     * 从服务器同步最新客户端配置
     *
     * @param applicationEnvironment
     * @return <b>true:</b>成功；<b>false:</b>失败
     */
    public static boolean syncClientConfig(ApplicationEnvironment applicationEnvironment) {
        return syncClientConfig(applicationEnvironment, null);
    }

    /**
     * 从服务器同步最新客户端配置
     *
     * @param applicationEnvironment
     * @param configChangedListener 配置改变后的回调
     * @return
     */
    public static boolean syncClientConfig(ApplicationEnvironment applicationEnvironment,
                                           ClientConfigChangedListener configChangedListener) {
        // Returns false without contacting the server when there is no environment or no network.
        if (applicationEnvironment == null || !applicationEnvironment.isNetworkAvailable()) {
            return false;
        }

        // The service address comes from the current model profile's cloud pad service URI.
        DiagConfigService service = new DiagConfigService(
                applicationEnvironment.getSettings().getModelProfile().getCloudPadServiceUri());
        OperatingResult<ClientConfig> opResult = service.getClientConfig();

        if (opResult != null && opResult.isSuccess() && opResult.Result != null) {
            Log.i(TAG, "-----sync client config success.");

            saveClientConfig(opResult.Result, configChangedListener);
            // true reports a successful fetch, not a save: an unchanged version or a failed write
            // still returns true.
            return true;
        }

        Log.i(TAG, "-----sync client config error, " + (opResult != null ? opResult.ErrorCode : "N/A"));

        return false;
    }

    /**
     * Only the in-memory cache is dropped; the file remains, so the next getDiagPkgConfigs reloads
     * it.
     */
    public synchronized static void clearClientConfigCache() {
        if (mDiagPkgConfigCache != null) {
            mDiagPkgConfigCache.clear();
            mDiagPkgConfigCache = null;
        }
    }
}
