package com.draronex.diagnostic.davm;

import android.content.Context;
import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.io.FileUtils;

public class NativeCoreInterface {

    public static final int APP_SCHEMA_V1 = 1;
    public static final int APP_SCHEMA_V2 = 2;

    static {
        // The library is loaded when the class is first used, before any native call.
        System.loadLibrary("davm_ncif");
    }

    /**
     *
     * load diagnostic package in specified mode
     *
     * @param context : app context
     * @param pkgFile : package file path
     * @param mode :  schema mode
     * @param params : startup parameters
     * @return 0 if the package file could not be copied,
     * otherwise the result of the native run
     */
    public static int run(Context context,String pkgFile,int mode,String [] params){
        // Null or empty params give a count of 0.
        int pc = params != null && params.length > 0 ? params.length : 0;
        // The package is copied into the app files directory under the same name, so a/b/app.pkg
        // becomes filesDir/app.pkg. Native code then receives the copy's path.
        pkgFile = FileUtils.copyFile(pkgFile,context.getFilesDir().getAbsolutePath() + "/" + FileUtils.getFileName(pkgFile));
        if(TextUtils.isEmpty(pkgFile)) return 0;
        return run(pkgFile,mode,pc,params);
    }

    /**
     *
     * native api , load diagnostic package file in specified path
     *
     * @param pkgFile : diagnostic package path
     * @param mode : schema mode
     * @param pc : startup parameters count
     * @param params : startup parameters
     */
    static native int run(String pkgFile,int mode,int pc, String [] params);

    /**
     * native api , force close a diagnostic package
     * @param code : close code.
     */
    public static native void exit(int code);
}
