/*
 * Keeps per-tag VCI error markers in an ACache built from the shared context. record stores a
 * marker only when shareGetVciType reports 0. refresh, when a marker exists, clears it, picks a
 * firmware file name, copies that asset into the files directory and forces MyExport to download
 * it.
 */
package com.draronex.legacycore;

import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fwcom.ACache;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.log.DeviceUtil;
import com.ralmezo.platform.MyExport;

import java.util.Locale;

/**
 * 描述    用于操作MyExport 的帮助类
 */
public class VciHelper {
    private static final String TAG = "VciHelper";
    private ACache cache;
    private static VciHelper helper = null;
    private static final String VCI_ERROR = "VCI_ERROR";

    private VciHelper() {
        cache = ACache.get(ContextHolder.getContext());
    }

    /**
     * Built on first call and reused afterwards.
     */
    public static VciHelper getInstance() {
        if (helper == null) {
            helper = new VciHelper();
        }
        return helper;
    }

    public void record(String tag) {
        if (MyExport.shareGetVciType() == 0) {
            cache.put("VCI_ERROR_" + tag, VCI_ERROR);
        }
    }

    public void refresh(String tag) {
        Log.d(TAG,"refresh:" + tag);
        // The marker is overwritten with an empty string first, so a second refresh does nothing
        // until record runs again.
        if (!TextUtils.isEmpty(cache.getAsString("VCI_ERROR_" + tag))) {
            cache.put("VCI_ERROR_" + tag, "");
            byte type = MyExport.shareGetVciType();
            String name;
            if (DeviceUtil.isH6ProMaster()) {
                name = "xvci.bin";
            } else {
                // Formats the type as two lowercase hex digits; masking with 0xff stops sign
                // extension, so (byte)0x81 gives "vci81.bin".
                name = String.format(Locale.ENGLISH, "vci%02x.bin",
                    type & 0xff);
            }

            // Type 0 yields this name and returns with the marker already cleared. Because record
            // marks only at type 0, a copy happens only if the type changed before refresh or the
            // xvci.bin branch was taken.
            if ("vci00.bin".equals(name)) {
                Log.d(TAG,tag + ":" + "没有固件vci00.bin");
                return;
            }

            Log.d(TAG, "开始复制固件:" + name);
            String file = FileUtils.copyAssetsToContextFilesDir(ContextHolder.getContext(),name,name);
            // An empty result means the copy failed, so no download is forced.
            if (!TextUtils.isEmpty(file)) {
                MyExport.shareForceDownloadVci(type,file);
            } else {
                Log.e(TAG, "复制固件失败");
            }
        }
    }
}
