/*
 * Supplies the virtual diagnosis entries that represent separately installed Android apps, an
 * ECU_PICT package directory and a downloaded product manual PDF, and it launches or locates them.
 * appendApkVirtualPackages reads the model profile, the user culture, ECU-flash mode and the file
 * system to decide which build*PackageInfo helpers to call. Each helper tags a
 * DiagnosticPackageInfo with one of the VIRTUAL_PACKAGE_CODE values as its application id.
 * runVirtualPackage and getVirtualPackageName map that id to an Android package name, and
 * getVirtualPackageDownloadUrl maps it to a cloud resource code resolved by
 * detectVirtualPackageDownloadUrl. The only shared state is the static cloudResources map, which
 * is read and written solely inside that synchronized method.
 */
package com.draronex.appcore;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;

import com.draronex.dcloud.ResourceCloudService;
import com.draronex.dcloud.models.StateResult;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.SharedPreferencesHelper;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.settings.ModelProfile;
import com.draronex.settings.UserProfile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * APK 安装包形式的虚拟诊断车型(非Hardware as diagnosis package)
 */
public class ApkVirtualDiagnosisPackageManager {

    /**
     * These codes become the application id of the built entries and are the keys of the switch
     * statements below. ECU_PICT is also the directory name probed under the installed-package
     * root, and runVirtualPackage, getVirtualPackageName and isApkVirtualDiagnosisPackage do not
     * match it.
     */
    public static final String VIRTUAL_PACKAGE_CODE_ECU_PICT = "ECU_PICT";//ECU点灯
    public static final String VIRTUAL_PACKAGE_CODE_OBD_PREVIEW = "LXH_VIR_OBDPREVIEW";//诊断预览（OBD-II/EOBD）
    public static final String VIRTUAL_PACKAGE_CODE_SCREENRECORDER = "LXH_VIR_SCREENRECORDER";//内窥镜（公版）
    public static final String VIRTUAL_PACKAGE_CODE_PDF_READER = "LXH_VIR_PDF_READER";//PDF文档(保养/产品介绍手册)
    public static final String VIRTUAL_PACKAGE_CODE_PRODUCT_MANUAL = "LXH_VIR_PDF_FILE";//文档：保养手册

    /**
     * Android package names that runVirtualPackage checks with AppUtils.isPackageExists and then
     * launches; the product manual name is only returned by getVirtualPackageName.
     */
    private static final String VIRTUAL_PACKAGE_NAME_OBD_PREVIEW = "com.ralmezo.padpreview";//包名
    private static final String VIRTUAL_PACKAGE_NAME_SCREENRECORDER = "com.communication.endoscope";//包名
    /**
     * Cloud resource codes handed to checkLatestResource; the PS701PRO code is used when the
     * device model equals PS701PRO ignoring case, and the A30PRO code otherwise.
     */
    private static final String VIRTUAL_PACKAGE_NAME_PDF_READER_CODE_A30PRO = "A30PROPdfReader_APP_AND";
    private static final String VIRTUAL_PACKAGE_NAME_PDF_READER_CODE_PS701PRO = "PS701PROPdfReader_APP_AND";
    private static final String VIRTUAL_PACKAGE_NAME_OBD_PREVIEW_CODE = "PADOBDPRE_APP_AND";
    private static final String VIRTUAL_PACKAGE_NAME_SCREENRECORDER_CODE = "diagnosisEndoscope_APP_AND";
    private static final String VIRTUAL_PACKAGE_NAME_PDF_READER = "com.diagnosishelper.A30ProPdfReader";
    private static final String VIRTUAL_PACKAGE_NAME_PRODUCT_MANUAL = "com.peldatix.product.manual";

    /**
     * Holds successful cloud lookups, keyed by cloud resource code rather than virtual code. Only
     * results with code 0 are stored, so a failed or offline lookup is retried on the next call,
     * and nothing in this class removes entries.
     */
    private static Map<String, StateResult<String>> cloudResources = new HashMap<>();

    /**
     * 构建内窥镜包信息
     */
    public static DiagnosticPackageInfo buildEndoscopePackageInfo(ApplicationContext context) {
        DiagnosticPackageInfo packageInfo = new DiagnosticPackageInfo();
        packageInfo.setApplicationId(VIRTUAL_PACKAGE_CODE_SCREENRECORDER);
        // The culture recorded is the user profile's culture at build time; the other builders
        // copy it the same way.
        packageInfo.setSelectedCulture(context.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture());
        packageInfo.setIconPath("ignored");
        return packageInfo;
    }

    /**
     * 构建OBD诊断预览包信息
     */
    public static DiagnosticPackageInfo buildOBDPreviewPackageInfo(ApplicationContext context) {
        DiagnosticPackageInfo packageInfo = new DiagnosticPackageInfo();
        packageInfo.setApplicationId(VIRTUAL_PACKAGE_CODE_OBD_PREVIEW);
        packageInfo.setSelectedCulture(context.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture());
        packageInfo.setIconPath("ignored");
        return packageInfo;
    }

    /**
     * 构建ECU点灯的诊断包信息
     */
    public static DiagnosticPackageInfo buildECUPICTPackageInfo(ApplicationContext context, String ecuPath) {
        DiagnosticPackageInfo packageInfo = new DiagnosticPackageInfo();
        // Holds the absolute path of the ECU_PICT directory that appendApkVirtualPackages found to
        // exist.
        packageInfo.setEntryAssembly(ecuPath);
        packageInfo.setApplicationId("ECU_PICT");
        packageInfo.setSelectedCulture(context.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture());
        packageInfo.setIconPath("ignored");
        return packageInfo;
    }


    /**
     * 构建PDF阅读器包信息
     */
    public static DiagnosticPackageInfo buildPDFReaderPackageInfo(ApplicationContext context) {
        DiagnosticPackageInfo packageInfo = new DiagnosticPackageInfo();
        String deviceModel = DeviceCompat.getModel(context.getContext());
        if (!TextUtils.isEmpty(deviceModel)) {
            if (deviceModel.toUpperCase().equals("PS701PRO")) {
            }
        }
        // The application id is the same for every device model; the model only changes which
        // cloud code getVirtualPackageDownloadUrl uses.
        packageInfo.setApplicationId(VIRTUAL_PACKAGE_CODE_PDF_READER);
        packageInfo.setSelectedCulture(context.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture());
        packageInfo.setIconPath("ignored");
        return packageInfo;
    }

    /**
     * 构建产品手册包模型
     */
    public static DiagnosticPackageInfo buildProductManualPackageInfo(ApplicationContext context) {
        DiagnosticPackageInfo packageInfo = new DiagnosticPackageInfo();
        // There is no entry assembly, because runVirtualPackage treats this code as a local PDF
        // whose presence it checks rather than as an app to start.
        packageInfo.setEntryAssembly(null);
        packageInfo.setApplicationId(VIRTUAL_PACKAGE_CODE_PRODUCT_MANUAL);
        packageInfo.setSelectedCulture(context.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture());
        packageInfo.setIconPath("ignored");
        return packageInfo;
    }

    /**
     * 查询虚拟包最新版本下载地址
     */
    public static synchronized String detectVirtualPackageDownloadUrl(ApplicationContext context, String packageCode) {
        // Lookup order is a cached success first, then a fresh cloud query, but only when the
        // network is available; that result is cached if its code is 0. Returns null when offline
        // with nothing cached or when the query fails. Because the method is synchronized, both
        // the cache access and the network call are serialised, so concurrent callers for
        // different codes wait for each other.
        StateResult<String> ret;
        if (cloudResources.containsKey(packageCode)) {
            ret = cloudResources.get(packageCode);
        } else {
            ret = null;
        }
        String result = null;
        if (ret != null && ret.code == 0) {
            result = ret.data;
        } else if (context.getEnvironmentBuilder().getEnvironment().isNetworkAvailable()) {
            ResourceCloudService resourceCloudService = new ResourceCloudService(context.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getCloudResRequestUri());
            // Test mode follows the environment's debug flag.
            resourceCloudService.setTest(context.getEnvironmentBuilder().getEnvironment().isDebug());
            ret = resourceCloudService.checkLatestResource(packageCode, 2000, 5000);
            if (ret != null && ret.code == 0) {
                cloudResources.put(packageCode, ret);
                result = ret.data;
            }
        }
        return result;
    }

    /**
     * 追加APK安装包形式的虚拟诊断车型
     */
    public static List<DiagnosticPackageInfo> appendApkVirtualPackages(ApplicationContext context) {
        // Entries are added in a fixed order: OBD preview, endoscope, ECU_PICT, PDF reader,
        // product manual. Any exception stops the remaining checks and is printed, and the entries
        // gathered so far are still returned, so the list may be partial but is never null.
        List<DiagnosticPackageInfo> apkVirtualPackages = new ArrayList<>();
        try {
            ModelProfile modelProfile = context.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile();
            UserProfile userProfile = context.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile();
            // In ECU-flash mode neither OBD preview nor endoscope is offered, while the later
            // entries are still checked.
            if (!ModelProfile.isDiagnosisEcuFlash()) {
                // The culture test is an exact, case-sensitive match, so "zh-cn" or "zh" does not
                // enable the OBD preview.
                if (modelProfile.getSupportOBDPreview() && "zh-CN".equals(userProfile.getCulture())) {
                    apkVirtualPackages.add(buildOBDPreviewPackageInfo(context));
                }
                //内窥镜车型只支持平板型号普通模式
                if (modelProfile.getSupportEndoscope() != null && modelProfile.getSupportEndoscope()) {
                    apkVirtualPackages.add(buildEndoscopePackageInfo(context));
                }
            }
            //查找ECU点灯车型
            String installedPackageRoot = context.getEnvironmentBuilder().getEnvironment().isDebug() ? DiagnosticPackageFileManager.getInstalledPackageExternalRoot(context.getContext()) : DiagnosticPackageFileManager.getInstalledPackageRoot(context.getContext());
            File ecuPictureFlashPackagePath = new File(installedPackageRoot + "/" + VIRTUAL_PACKAGE_CODE_ECU_PICT);
            if (ecuPictureFlashPackagePath.exists()) {
                DiagnosticPackageInfo ecuPictPackageInfo = buildECUPICTPackageInfo(context, ecuPictureFlashPackagePath.getAbsolutePath());
                apkVirtualPackages.add(ecuPictPackageInfo);
            }
            if (modelProfile.getA30SeriesApp()!=null && modelProfile.getA30SeriesApp()){
                DiagnosticPackageInfo pdfReader = buildPDFReaderPackageInfo(context);
                apkVirtualPackages.add(pdfReader);
            }
            if (modelProfile.getSupportPDFFile()!=null && modelProfile.getSupportPDFFile()){
                DiagnosticPackageInfo productManualPackageInfo = buildProductManualPackageInfo(context);
                apkVirtualPackages.add(productManualPackageInfo);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return apkVirtualPackages;
    }

    /**
     * 运行指定的虚拟包
     */
    public static boolean runVirtualPackage(ApplicationContext context, String packageCode) {
        // Returns true only when a launch intent was started or, for the product manual, when its
        // downloaded file exists; a null or empty code returns false.
        if (TextUtils.isEmpty(packageCode)) return false;
        String packageName = "";
        switch (packageCode) {
            case ApkVirtualDiagnosisPackageManager.VIRTUAL_PACKAGE_CODE_OBD_PREVIEW: {
                packageName = VIRTUAL_PACKAGE_NAME_OBD_PREVIEW;
                break;
            }
            case ApkVirtualDiagnosisPackageManager.VIRTUAL_PACKAGE_CODE_SCREENRECORDER: {
                packageName = VIRTUAL_PACKAGE_NAME_SCREENRECORDER;
                // The endoscope app must report a version code of at least 4; a lower value, for
                // example 3, returns false before any install check or launch.
                if (AppUtils.getVersionCode(context.getContext(), VIRTUAL_PACKAGE_NAME_SCREENRECORDER) < 4)
                    return false;
                break;
            }
            case ApkVirtualDiagnosisPackageManager.VIRTUAL_PACKAGE_CODE_PDF_READER: {
                packageName = VIRTUAL_PACKAGE_NAME_PDF_READER;
                break;
            }
            case ApkVirtualDiagnosisPackageManager.VIRTUAL_PACKAGE_CODE_PRODUCT_MANUAL: {
                // The manual is not opened here; the result only reports whether the file named by
                // getProductManualLocalFilePath is already on disk.
                String localFilePath = getProductManualLocalFilePath(context, packageCode);
                return !TextUtils.isEmpty(localFilePath) && new File(localFilePath).exists();
            }
        }
        // Codes not in the switch, ECU_PICT included, leave packageName empty and end here with
        // false.
        if (TextUtils.isEmpty(packageName)) return false;
        if (AppUtils.isPackageExists(context.getContext(), packageName)) {
            return openAppByPkgName(context.getContext(), packageName);
        } else {
            return false;
        }
    }

    /**
     * Resolves the manual's remote URL from three sources in turn and turns its last path segment
     * into a file name under the app's external Downloads directory; returns null when no URL is
     * found.
     */
    public static String getProductManualLocalFilePath(ApplicationContext context, String packageCode) {
        //从更新缓存中期取产品手册的下载链接
        String culture = "";
        try {
            // Culture is upper-cased to build the preferences key, so for the product manual code
            // zh-CN gives LXH_VIR_PDF_FILE_ZH-CN; if reading the culture throws, the key ends in a
            // bare underscore.
            culture = context.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture().toUpperCase();
        } catch (Exception ex) {

        }
        String remoteUrl = SharedPreferencesHelper.getInstance().setFileName("DRARONEX").get(packageCode + "_" + culture, "");
        String localPathFileName = null;

        // The application updater is asked only when no per-culture URL is stored and the network
        // is available.
        if (TextUtils.isEmpty(remoteUrl) && context.getEnvironmentBuilder().getEnvironment().isNetworkAvailable()) {
            //从云端重新取一次下载链接
            remoteUrl = context.getApplicationUpdater().getRemoteProductManual();
        }

        if (TextUtils.isEmpty(remoteUrl)) {
            //取不到当前语言版本的下载链接，则取缓存的任何一个语言当中版本的链接
            remoteUrl = SharedPreferencesHelper.getInstance().setFileName("DRARONEX").get(packageCode, "");
        }

        if (!TextUtils.isEmpty(remoteUrl)) {
            // Only the text after the last slash is kept, so a/b/manual.pdf gives
            // <Downloads>/manual.pdf, and a URL with no slash is used whole because lastIndexOf
            // returns -1. Two URLs with the same last segment map to the same local file.
            localPathFileName = context.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + remoteUrl.substring(remoteUrl.lastIndexOf("/") + 1);
        }
        return localPathFileName;
    }

    /**
     * 终止所有互斥的APP：对于XTOOL PAD
     */
    public static void killExclusiveApps(Context context) {
        // Sends a broadcast instead of stopping processes itself. Whatever handles
        // "com.ralmezo.repeltask" does the stopping.
        killAppsOnDraronexPadOnly(context, new String[]{
                "com.ralmezo.padpreview" //OBD诊断预览
        });
    }

    /**
     * 获取虚组包安装包下载地址
     *
     * @param packageCode 虚拟安装包命名
     * @return 安装包下载链接地址
     */
    public static String getVirtualPackageDownloadUrl(ApplicationContext context, String packageCode) {
        // The product manual is answered by the application updater directly and bypasses the
        // cloudResources cache; unknown codes and ECU_PICT give null.
        if (TextUtils.isEmpty(packageCode)) return null;
        switch (packageCode) {
            case ApkVirtualDiagnosisPackageManager.VIRTUAL_PACKAGE_CODE_OBD_PREVIEW: {
                return detectVirtualPackageDownloadUrl(context, VIRTUAL_PACKAGE_NAME_OBD_PREVIEW_CODE);
            }
            case ApkVirtualDiagnosisPackageManager.VIRTUAL_PACKAGE_CODE_SCREENRECORDER: {
                return detectVirtualPackageDownloadUrl(context, VIRTUAL_PACKAGE_NAME_SCREENRECORDER_CODE);
            }
            case ApkVirtualDiagnosisPackageManager.VIRTUAL_PACKAGE_CODE_PDF_READER: {
                // An empty model, like any model other than PS701PRO, falls back to the A30PRO
                // resource code.
                String deviceModel = DeviceCompat.getModel(context.getContext());
                if (!TextUtils.isEmpty(deviceModel) && deviceModel.toUpperCase().equals("PS701PRO")) {
                    return detectVirtualPackageDownloadUrl(context, VIRTUAL_PACKAGE_NAME_PDF_READER_CODE_PS701PRO);
                } else {
                    return detectVirtualPackageDownloadUrl(context, VIRTUAL_PACKAGE_NAME_PDF_READER_CODE_A30PRO);
                }

            }
            case ApkVirtualDiagnosisPackageManager.VIRTUAL_PACKAGE_CODE_PRODUCT_MANUAL: {
                return context.getApplicationUpdater().getRemoteProductManual();
            }
        }
        return null;
    }

    /**
     * Recognises the four codes backed by an app or the manual PDF; ECU_PICT and anything else
     * give false.
     */
    public static boolean isApkVirtualDiagnosisPackage(String applicationId) {
        if (TextUtils.isEmpty(applicationId)) return false;
        switch (applicationId) {
            case VIRTUAL_PACKAGE_CODE_SCREENRECORDER:
            case VIRTUAL_PACKAGE_CODE_OBD_PREVIEW:
            case VIRTUAL_PACKAGE_CODE_PDF_READER:
            case VIRTUAL_PACKAGE_CODE_PRODUCT_MANUAL: {
                return true;
            }
        }
        return false;
    }

    public static String getVirtualPackageName(String packageCode) {
        if (TextUtils.isEmpty(packageCode)) return null;
        switch (packageCode) {
            case ApkVirtualDiagnosisPackageManager.VIRTUAL_PACKAGE_CODE_OBD_PREVIEW: {
                return VIRTUAL_PACKAGE_NAME_OBD_PREVIEW;
            }
            case ApkVirtualDiagnosisPackageManager.VIRTUAL_PACKAGE_CODE_SCREENRECORDER: {
                return VIRTUAL_PACKAGE_NAME_SCREENRECORDER;
            }
            case ApkVirtualDiagnosisPackageManager.VIRTUAL_PACKAGE_CODE_PDF_READER: {
                return VIRTUAL_PACKAGE_NAME_PDF_READER;
            }
            case ApkVirtualDiagnosisPackageManager.VIRTUAL_PACKAGE_CODE_PRODUCT_MANUAL: {
                return VIRTUAL_PACKAGE_NAME_PRODUCT_MANUAL;
            }

        }
        return null;
    }


    /**
     * Joins the names by prefixing each with a semicolon and dropping the first character, so {a,
     * b} gives ";a;b" and then "a;b", and broadcasts the result under the action set below. A null
     * or empty array returns true without sending anything, and the method returns false only if
     * sending throws.
     */
    private static boolean killAppsOnDraronexPadOnly(Context context, String[] packageNames) {
        if (packageNames == null || packageNames.length == 0) return true;
        String joinedNames="";
        for (int i = 0; i < packageNames.length; i++) {
            joinedNames += ";" + packageNames[i];
        }
        joinedNames = joinedNames.substring(1);
        try {
            Intent intent = new Intent();
            intent.setAction("com.ralmezo.repeltask");
            intent.putExtra("repeltask",joinedNames);
            context.sendBroadcast(intent);
            return true;
        }
        catch (Exception e){
            return false;
        }
    }

    /**
     * Rebuilds the launch intent as an explicit MAIN/LAUNCHER intent. NEW_TASK is needed because
     * mContext may not be an Activity. The "dependPackage" extra carries the caller's package
     * name. Exceptions are printed, and the method then returns false.
     */
    public static boolean openAppByPkgName(Context mContext, final String packageName) {
        try {
            Intent appIntent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
            if (appIntent != null) {
                // Only the launcher activity's class name is kept; the intent is rebuilt around it
                // with the flags and extra described above.
                String className = appIntent.getComponent().getClassName();
                appIntent = new Intent();
                appIntent.setAction(Intent.ACTION_MAIN);
                appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                appIntent.setComponent(new ComponentName(packageName, className));
                appIntent.putExtra("dependPackage",mContext.getPackageName());
            }else{
                //没有启动Activity时，以包名作为Action启动
                appIntent = new Intent();
                // In this fallback the package name is used as an implicit action; if no activity
                // handles it, startActivity throws and the method returns false.
                appIntent.setAction(packageName);
                appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appIntent.putExtra("dependPackage",mContext.getPackageName());
            }
            mContext.startActivity(appIntent);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
