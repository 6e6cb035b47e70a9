// Stand-in for the cocos2d-x library's downloader (org.cocos2dx.lib.Cocos2dxDownloader), which is
// not served by Maven Central. In the app the diagnostic engine library owns the downloaders and
// takes their progress and results natively; with no such library here, both are logged.
package org.cocos2dx.lib;

import android.content.Context;
import android.util.Log;

public class Cocos2dxDownloader {
    private static final String TAG = "Cocos2dxDownloader";

    private static Context context;

    public static void setContext(Context ctx) {
        context = ctx;
    }

    public static void nativeOnProgress(int id, int taskId, long dl, long dlNow, long dlTotal) {
        Log.d(TAG, "downloader " + id + " task " + taskId + ": " + dlNow + "/" + dlTotal + " (+" + dl + ")");
    }

    /**
     * errorCode 0 is success; data holds the response body of a plain request, null for a file.
     */
    public void onFinish(int taskId, int errorCode, String errorStr, byte[] data) {
        if (errorCode == 0) {
            Log.d(TAG, "task " + taskId + " done" + (data != null ? ", " + data.length + " bytes" : ""));
        } else {
            Log.w(TAG, "task " + taskId + " failed (" + errorCode + "): " + errorStr);
        }
    }
}
