/*
 * Wraps the Umeng analytics SDK. preInit records whether reporting is enabled and pre-initialises
 * the SDK. init builds a map of device and user properties and starts the SDK, and onEvent sends
 * each event key with that map attached. syncUIVersion and syncLoginResult only store values in
 * static fields that buildCustomParams reads, so they must run before init for their data to
 * appear in event parameters. onKillProcess notifies the SDK and clears the stored user and UI
 * strings.
 */
package com.ralmezo.umeng;

import android.content.Context;
import android.os.Build;
import android.os.SystemProperties;
import android.text.TextUtils;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.json.DraronexJson;

import java.util.HashMap;
import java.util.Map;

public class UMengHelper {
    public static final String APP_KEY = "YOUR_UMENG_APP_KEY";

    /**
     * Set only by preInit. Until preInit is called with true, init, onEvent and onKillProcess
     * return at once.
     */
    private static boolean isUMengEnable = false;

    private static String uiVersion = "";
    private static String userDetail = "";
    private static Map<String, String> params = new HashMap<>();

    /**
     * 预初始化友盟
     */
    public static void preInit(Context context, boolean enable) {
        isUMengEnable = enable;
        if (!isUMengEnable) return;

        /* 此处用于控制台调试 */
        UMConfigure.setLogEnabled(false);
        UMConfigure.preInit(context, APP_KEY, getUMengChannel(context));
    }

    /**
     * 获取友盟渠道标识
     */
    private static String getUMengChannel(Context context) {
        String model = DeviceCompat.getApplicationModel(context);
        // Falls back to "DRARONEX" when the device reports no model.
        if (TextUtils.isEmpty(model)) return "DRARONEX";
        return model;
    }

    /**
     * 初始化友盟
     */
    public static void init(Context context) {
        if (!isUMengEnable) return;

        /* 构建用户自定义参数字段 */
        params = buildCustomParams(context);

        UMConfigure.init(context, UMConfigure.DEVICE_TYPE_PHONE, getUMengChannel(context));
    }

    /**
     * 上传进程退出时信息
     */
    public static void onKillProcess(Context context) {
        if (!isUMengEnable) return;

        /* 需要在此阶段将全局数据进行归零 */
        MobclickAgent.onKillProcess(context);
        // Nulled rather than emptied. buildCustomParams treats null and empty alike through
        // TextUtils.isEmpty.
        userDetail = null;
        uiVersion = null;
    }

    /**
     * 同步UI版本
     */
    public static void syncUIVersion(String iv) {
        uiVersion = iv;
    }

    /**
     * 同步用户信息，激活时间，过期时间，绑定手机号，绑定邮箱
     */
    public static void syncLoginResult(LoginServiceResult result) {
        if (null == result) return;
        if (null == result.ServiceSet) return;
        LoginServiceResult.DevSvcSetConfig config = result.ServiceSet;

        Map<String, String> user = new HashMap<>();

        /* 获取配置信息 */
        user.put("ActivationTime", config.RegTime);
        // An expired authorization replaces the expiry date with the literal "Expired".
        if (result.isAuthorizationExpires()) {
            user.put("ExpirationData", "Expired");
        } else {
            user.put("ExpirationData", config.ExpireDate);
        }

        user.put("BoundPhone", result.Phone);
        user.put("BoundEmail", result.Email);

        // Stored as JSON and read only by buildCustomParams, so it reaches events through the next
        // init.
        userDetail = DraronexJson.toJsonString(user);
    }

    /**
     * 上传事件
     */
    public static void onEvent(UMengEvent event) {
        if (!isUMengEnable) return;
        if (null == event) return;

        Context context = ContextHolder.getContext();
        if (null == context) return;

        // When no parameters were gathered, the event is sent with its key alone.
        if (null != params && params.size() > 0) {
            MobclickAgent.onEvent(context, event.key, params);
        } else {
            MobclickAgent.onEvent(context, event.key);
        }
    }

    /**
     * 配置用户自定义流水标识字段
     */
    private static Map<String, String> buildCustomParams(Context context) {
        // Fills the existing params map in place, so entries from a previous call stay unless a
        // non-empty value overwrites them.
        Map<String, String> tmp = params;

        /* 设备SN号 */
        String sno = DeviceCompat.getSerialNo(context);
        if (!TextUtils.isEmpty(sno)) {
            tmp.put("DeviceSNo", getCustomValue(sno));
        }

        /* 设备型号 */
        String model = DeviceCompat.getModel(context);
        if (!TextUtils.isEmpty(model)) {
            tmp.put("DeviceModel", getCustomValue(model));
        }

        /* 用户信息 */
        if (!TextUtils.isEmpty(userDetail)) {
            tmp.put("UserDetail", getCustomValue(userDetail));
        }

        /* 获取版本号 */
        String verName = AppUtils.getVerName(context);
        if (!TextUtils.isEmpty(verName)) {
            tmp.put("APPVersion", verName);
        }

        if (!TextUtils.isEmpty(uiVersion)) {
            tmp.put("UIVersion", uiVersion);
        }

        try {
            /* 获取设备版本号 */
            String version = SystemProperties.get("ro.product.version");
            if (TextUtils.isEmpty(version)) {
                version = SystemProperties.get("ro.build.display.id");
            }
            if (!TextUtils.isEmpty(version)) {
                tmp.put("SystemVersion", version);
            }
        } catch (Exception e) {
        }

        // Combines the release name and API level, for example "11(30)".
        tmp.put("AndroidVersion", Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")");

        /* 获取设备特征 */
        String chars = DeviceCompat.getCharacters(context);
        if (!TextUtils.isEmpty(chars)) {
            tmp.put("DeviceFeatures", chars);
        }

        return tmp;
    }

    private static String getCustomValue(String p) {
        return TextUtils.isEmpty(p) ? "Unknown" : p;
    }
}
