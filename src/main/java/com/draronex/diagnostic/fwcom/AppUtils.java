/*
 * Static helpers for starting activities and other apps, opening files and web links, opening
 * system settings screens, installing APK files, reading package details, enabling or disabling
 * components, and checking running services. Most launch paths build an Intent and pass it to
 * launchActivity, which catches failures and reports them as false. installApp, openGuide,
 * openPackage and goLauncher3 call startActivity themselves, and the first three let exceptions
 * reach the caller. openUri picks file handling by extension and on newer versions goes through
 * FileProvider, using this app's package name as the authority.
 */
package com.draronex.diagnostic.fwcom;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class AppUtils {

    public static boolean launchMainActivity(String packageName, Context context) {
        PackageManager packageManager = context.getPackageManager();
        // getLaunchIntentForPackage returns null when the package has no launch activity, and
        // launchActivity then returns false without starting anything.
        Intent mainIntent = packageManager.getLaunchIntentForPackage(packageName);
        return launchActivity(mainIntent, context);
    }
    public static boolean launchMainActivity(String packageName, Activity context, int requestCode) {
        PackageManager packageManager = context.getPackageManager();
        Intent mainIntent = packageManager.getLaunchIntentForPackage(packageName);
        return launchActivity(mainIntent, context, requestCode);
    }
    /**
     * Returns true only when startActivity did not throw; any exception, such as no matching
     * activity, is printed and gives false.
     */
    public static boolean launchActivity(Intent currentIntent, Context context) {
        boolean returnValue = false;
        if (currentIntent != null) {
            try {
                context.startActivity(currentIntent);
                returnValue = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return returnValue;
    }
    public static boolean launchActivity(Intent currentIntent, Activity context, int requestCode) {
        boolean returnValue = false;
        if (currentIntent != null) {
            try {
                context.startActivityForResult(currentIntent, requestCode);
                returnValue = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return returnValue;
    }
    /**
     * packageName is used as the FileProvider authority, so it must match the provider's
     * authorities value in the manifest.
     */
    public static void installApp(Context context, String packageName, String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            //参数2 清单文件中provider的 authorities属性
            Uri data = FileProvider.getUriForFile(context, packageName, new File(apkPath));
            intent.setDataAndType(data, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
        }
        // Not wrapped in try, so a missing installer or a bad path throws to the caller.
        context.startActivity(intent);
    }
    public static boolean openUri(String uri, String mimeType, Context context) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Uri openUri = null;
        String mime;
        // The extension check ignores case, so "A.APK" is also treated as an APK.
        if (uri.toLowerCase().endsWith(".apk")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                File target;
                if (uri.startsWith("file://")) {
                    target = new File(uri.substring(7));
                } else {
                    target = new File(uri);
                }
                AppUtils.installApp(context, AppUtils.getPackageName(context), target.getPath());
                return true;
            }
            else {
                if (!uri.startsWith("file://"))
                    uri = "file://" + uri;
                openUri = Uri.parse(uri);
                mime = "application/vnd.android.package-archive";
            }
        }
        else if (uri.toLowerCase().endsWith(".pdf")) {
            File target;
            if (!uri.startsWith("file://")) {
                target = new File(uri);
                uri = "file://" + uri;
            } else {
                target = new File(uri.substring(7));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                openUri = FileProvider.getUriForFile(context, AppUtils.getPackageName(context), target);
            }
            else {
                openUri = Uri.parse(uri);
            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mime = "application/pdf";
        }
        else {
            // Any other link must start with "http", which also covers https; anything else is
            // logged and gives false.
            if (!uri.startsWith("http")) {
                Log.e("AppUtils", "cannot open:" + uri);
                return false;
            } else {
                openUri = Uri.parse(uri);
            }
            mime = mimeType;
        }
        // An empty or null mime type sets only the data Uri, so the system resolves the type
        // itself.
        if (!TextUtils.isEmpty(mime)) {
            intent.setDataAndType(openUri, mime);
        }
        else {
            intent.setData(openUri);
        }
        return launchActivity(intent, context);
    }
    public static boolean openBluetoothSetting(Context context) {
        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_NEW_TASK
        );
        return launchActivity(intent, context);
    }
    public static boolean openBluetoothSetting(Activity context, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        // NEW_TASK is left out because the result has to come back to the calling Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
        );
        return launchActivity(intent, context, requestCode);
    }
    public static boolean openWifiSetting(Context context) {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_NEW_TASK
        );
        return launchActivity(intent, context);
    }

    public static boolean openSystemSettings(Context context) {
        Intent intent;
        intent = new Intent(Settings.ACTION_SETTINGS);

        intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_NEW_TASK
        );
        return launchActivity(intent, context);
    }
    public static Intent getAppOpenIntentByPackageName(Context context, String packageName) {
        // 通过包名获取此APP的启动Intent
        PackageManager packageManager = context.getPackageManager();
        return packageManager.getLaunchIntentForPackage(packageName);
    }
    public static boolean openGuide(Context context){
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // Always reports true; if the component is missing, startActivity throws to the caller
        // instead.
        ComponentName cn = new ComponentName("com.d.padinitwizard","com.d.padinitwizard.FirstActivity");
        intent.setComponent(cn);
        context.startActivity(intent);
        return true;
    }
    public static void showActionBar(Context context)
    {
        Intent intent = new Intent();
        // Sends a broadcast with a custom action; nothing checks whether any receiver handled it.
        intent.setAction("com.android.systembar.show");//针对系统应用
        context.sendBroadcast(intent);
    }
    public static boolean openPackage(Context context, String packageName) {
        if(TextUtils.isEmpty(packageName)){
            return false;
        }
        Intent intent  = getIntent(context, packageName);
        // getIntent returns null for an unknown package or one with no launcher activity, and the
        // method then returns false.
        if (context == null || intent == null) {
            return false;
        } else {
            context.startActivity(intent);
            return true;
        }
    }
    // 获取版本号
    public static int getVersionCode(Context mContext) {
        int versionCode = 0;
        try {
            // Returns 0 when this app's own package info cannot be found.
            versionCode = mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }
    // 获取版本名称
    public static String getVerName(Context context) {
        String verName = "";
        try {
            verName = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return verName;
        }
        return verName;
    }
    /**
     * The name comes from PackageInfo, and any failure or null name becomes an empty string.
     */
    public static String getPackageName(Context mContext) {
        String name = "";
        try {
            name = mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return ((name != null) ? name : "");
        }
        return ((name != null) ? name : "");
    }

    private static String CurrentAppPackageName = null;
    public static void setCurrentAppPackageName(String strPackageName){
        // Only the first non-null value is kept: setting "a" and then "b" leaves "a". Passing null
        // while the value is unset changes nothing, so a later call can still set it.
        if(CurrentAppPackageName == null){
            CurrentAppPackageName = strPackageName;
        }
    }
    public static String getCurrentAppPackageName(){
        return CurrentAppPackageName;
    }

    // 获取选定应用的版本号
    public static int getVersionCode(Context mContext, String strPackageName) {
        int versionCode = 0;
        try {
            versionCode = mContext.getPackageManager().getPackageInfo(strPackageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    // 使app隐藏
    public static void disableApplicationComponent(Context context, ComponentName cn){
        // DONT_KILL_APP keeps the owning app running while the component state changes;
        // enableApplicationComponent reverses this.
        context.getPackageManager().setComponentEnabledSetting(
                cn,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    // 使app显示
    public static void enableApplicationComponent(Context context, ComponentName cn){
        context.getPackageManager().setComponentEnabledSetting(
                cn,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    public static boolean serverIsRunning(String servicename){
        // getRunningServices is deprecated from O and there returns only the caller's own
        // services, so services in other apps may not be found.
        android.app.ActivityManager activityManager = (android.app.ActivityManager) ContextHolder.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<android.app.ActivityManager.RunningServiceInfo> runServiceList = activityManager.getRunningServices(Integer.MAX_VALUE);
        if (runServiceList.size() <= 0){
            return false;
        }
        for(android.app.ActivityManager.RunningServiceInfo serviceInfo : runServiceList){
            // Compares the full class name of each running service's component; a null servicename
            // throws here unless the list was empty.
            if(servicename.equals(serviceInfo.service.getClassName())){
                return true;
            }
        }
        return false;
    }
    public static boolean openApp(String appType,Context context) {
        if(TextUtils.isEmpty(appType)){
            return false;
        }
        // Only "SystemSettings" is supported; any other value returns false.
        switch (appType){
            case "SystemSettings":
                return AppUtils.openSystemSettings(context);
            default:
                return false;
        }
    }
    /**
     * get launch intent of the package
     */
    private static Intent getIntent(Context context, String packagename) {
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(
                    packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (pInfo == null) {
            return null;
        }
        Intent resolveIntent = new Intent(
                Intent.ACTION_MAIN, null);
        resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resolveIntent.setPackage(pInfo.packageName);
        List<ResolveInfo> apps = context.getPackageManager()
                .queryIntentActivities(resolveIntent, 0);
        if (apps == null) {
            return resolveIntent;
        }
        Iterator<ResolveInfo> i = apps.iterator();
        ResolveInfo ri = null;
        // Only the first launcher activity is used when a package has several.
        if (i.hasNext()) {
            ri = i.next();
        }
        if (ri != null) {
            String packageName = ri.activityInfo.packageName;
            String className = ri.activityInfo.name;
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            ComponentName cn = new ComponentName(packageName, className);
            intent.setComponent(cn);
            return intent;
        } else {
            return null;
        }
    }

    //判断是否存在某package
    public static boolean isPackageExists(Context mContext, String packageName) {
        PackageInfo packageInfo = null;

        try {
            // A missing package throws NameNotFoundException, which is swallowed so the method
            // returns false.
            packageInfo = mContext.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return packageInfo != null;
    }

    //切换到launcher3桌面
    public static void goLauncher3(Context mContext){
        String packageName = "com.android.launcher3";
        String ClassName = "com.android.launcher3.Launcher";
        try{
            // The Home intent is sent only when that launcher package is installed, and any
            // failure to start it is printed rather than thrown.
            if(AppUtils.isPackageExists(mContext, packageName)) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.MAIN");
                intent.addCategory("android.intent.category.HOME");
                intent.addCategory("android.intent.category.LAUNCHER");

                intent.setClassName(packageName, ClassName);
                mContext.startActivity(intent);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
}
