/*
 * Static bridge between Java and the jnivin native library for VIN scanning. setContent and
 * setNotify store the context, culture and listener; start calls into native code only once a
 * context is set. onVinResultCallback turns state codes into listener calls. All state is static,
 * so every VinScanManager instance shares the same listener and context.
 */
package com.peldatix.vinscan;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fwcom.MiscUtils;

import java.util.Locale;

/**
 *VIN扫描
 */
public class VinScanner {

    private static IVinScanNotify notify;
    private static Context mContent;

    private static String selectedCulture;

    public static void setContent(final Context context,String culture){
         mContent = context;

         selectedCulture = culture;

         nativeSetContext(context);
    }
    public static void setNotify(IVinScanNotify notifyExt)
    {
        notify = notifyExt;
    }

    /**
     * State 0 maps to onVinScanBegin and state 1 to onVinScanEnd; any other state is only logged,
     * and with no listener set the result is dropped.
     */
    private static void onVinResultCallback(int iState,final String strVin){
        Log.d("VinScanner","istate="+iState+",vin="+strVin);
        if(iState == 0){
            if(notify != null){
                notify.onVinScanBegin();
            }
        }else if(iState == 1){
            if(notify != null){
                //VIN码回传
                notify.onVinScanEnd(strVin);
            }
        }
    }

    public static void start(final String strLibsoPath)
    {
        // Returns silently before setContent is called or after stop, since stop clears mContent.
        if(mContent == null){
            return;
        }
        nativeGetVin(strLibsoPath);
    }

    public static void stop()
    {
        // Clearing the listener and context means later start calls do nothing until setContent
        // runs again; stopLow stops the native scan but keeps both.
        notify = null;
        mContent = null;
        nativeStopScan();
    }

    public static void stopLow(){
        nativeStopScan();
    }

    public static void setLogPath(final String filePath){
        nativeSetLogPath(filePath);

        // The mask stays -1 unless the selected culture reverses to "CN", or, when no culture is
        // set, the default locale's language matches Locale.CHINA's ("zh"); then it is -5. For
        // example, no culture with default locale zh_TW still gives -5, because only the language
        // is compared.
        long code = -1L;
        Locale currentLocale = Locale.getDefault();
        if (!TextUtils.isEmpty(selectedCulture)) {
            String mainLaunch = MiscUtils.reverseCulture(selectedCulture);
            if (mainLaunch.equalsIgnoreCase("CN")) {
                code = -5L;
            }
        } else if (currentLocale != null && !TextUtils.isEmpty(currentLocale.getLanguage()) && currentLocale.getLanguage().toLowerCase(Locale.ENGLISH).equals(Locale.CHINA.getLanguage().toLowerCase(Locale.ENGLISH))) {
            code = -5L;
        }

        nativeSetVinScanMask(code);
    }

    static {
        // The library is loaded when the class is initialized, before any of the native methods
        // below can run.
        System.loadLibrary("jnivin");
    }
    private static native void nativeGetVin(final String strLibsoPath);
    private static native void nativeStopScan();
    private static native void nativeSetContext(final Context context);

    private static native void nativeSetVinScanMask(long vinMask);

    private static native void nativeSetLogPath(final String logPath);

}
