/*
 * Starts the native diagnostic package by loading its library from the directory of the package's
 * entry assembly, and stops it by closing the library. doRun returns 0 on a successful load and 1
 * otherwise; only a failed load notifies the failure callback, and any exception that callback
 * throws is swallowed.
 */
package com.draronex.diagnostic.davm.v1;

import android.text.TextUtils;

import com.draronex.diagnostic.davm.IMessage;
import com.draronex.diagnostic.davm.VM;
import com.draronex.diagnostic.davm.VMMainRunnable;
import com.ralmezo.platform.MyExport;
import com.ralmezo.platform.MyExportEnvironment;

import java.io.File;

/**
 * use vmv1  run diagnostic package
 */
public class VMv1MainRunnable<MessageType extends IMessage> extends VMMainRunnable<MessageType> implements Runnable {

    private static final String TAG="VMv2MainRunnable";
    private MyExportEnvironment nativeEnvironment;

    private INativeRunFailureCallback failureCallback;

    public VMv1MainRunnable(VM<MessageType> vm, String[] args, MyExportEnvironment nativeEnvironment) {
        super(vm, args);
        this.nativeEnvironment = nativeEnvironment;
    }

    public INativeRunFailureCallback getFailureCallback() {
        return failureCallback;
    }

    public void setFailureCallback(INativeRunFailureCallback failureCallback) {
        this.failureCallback=failureCallback;
    }

    @Override
    protected int doRun() {


        String sdkPath = nativeEnvironment.getPackageInfo().getEntryAssembly();
        // A missing entry path fails without calling the failure callback.
        if (TextUtils.isEmpty(sdkPath)) {
            return 1;
        } else {
            File con = new File(sdkPath);
            // The parent directory is passed with a trailing slash; for example "/a/b/main.so"
            // gives "/a/b/".
            boolean success = MyExport.loadDynamic(con.getParent() + "/");

            if(success){
                return 0;
            }else {
                if(failureCallback!=null){
                    try {
                        failureCallback.onRunFailed();
                    }catch (Exception ex){

                    }
                }
                return 1;
            }
        }
    }

    @Override
    protected void doStop() {
        MyExport.CloseDynamicLibrary();
    }
}
