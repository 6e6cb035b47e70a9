package com.draronex.appcore.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.draronex.diagnostic.fwcom.AppUtils;

import java.io.File;

/**
 * Sharing files with other applications.
 */
public class ShareUtils {
    private static final String WECHAT_PACKAGE = "com.tencent.mm";
    private static final String WECHAT_SHARE_UI = "com.tencent.mm.ui.tools.ShareImgUI";

    /**
     * @return whether an application with this package name is installed
     */
    public static boolean isInstallApp(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens WeChat's share-to-friend screen with the file. The file goes through this
     * application's FileProvider, whose authority is the package name.
     */
    public static void shareWechatFriend(Activity activity, File file) {
        Uri uri = FileProvider.getUriForFile(activity, AppUtils.getPackageName(activity), file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setComponent(new ComponentName(WECHAT_PACKAGE, WECHAT_SHARE_UI));
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
