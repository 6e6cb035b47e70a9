/*
 * Thin instance wrapper over the static VinScanner: the constructor registers the listener and
 * context, start falls back to "libvin.so" when no library path is given, and the other methods
 * forward directly.
 */
package com.peldatix.vinscan;

import android.content.Context;
import android.text.TextUtils;

public class VinScanManager {
    public VinScanManager(Context context, String selectedCulture,IVinScanNotify notify){

        VinScanner.setNotify(notify);
        VinScanner.setContent(context,selectedCulture);
    }

    public void start(String vinSoPath){
        VinScanner.start(TextUtils.isEmpty(vinSoPath) ? "libvin.so" : vinSoPath);
    }

    public void stop() {
        VinScanner.stop();
    }

    public void stopLow(){
        VinScanner.stopLow();
    }

    public void setLogPath(String filePath){
        VinScanner.setLogPath(filePath);
    }

}
