/*
 * Loads the native diagnostic library as the run step of a DummyVM and unloads it on stop. doRun
 * reads the entry assembly path from the shared native environment's package info and loads the
 * library from that file's folder. A failed load is reported to the failure callback, which
 * DummyVMv1 sets to itself.
 */
package com.draronex.diagnostic.davm.v1.dummy;

import android.text.TextUtils;

import com.draronex.diagnostic.davm.IMessage;
import com.draronex.diagnostic.davm.v1.INativeRunFailureCallback;
import com.ralmezo.platform.MyExport;
import com.ralmezo.platform.MyExportEnvironment;

import java.io.File;

public class DummyVMv1MainRunnable<MessageType extends IMessage> extends DummyVMMainRunnable<MessageType> implements Runnable {
    private static final String TAG = "DummyVMv1MainRunnable";
    private MyExportEnvironment nativeEnvironment;
    private INativeRunFailureCallback failureCallback;

    public DummyVMv1MainRunnable(DummyVM<MessageType> parentVM, String[] runtimeArguments, MyExportEnvironment nativeEnvironment) {
        super(parentVM, runtimeArguments);
        this.nativeEnvironment = nativeEnvironment;
    }

    public INativeRunFailureCallback getFailureCallback() {
        return failureCallback;
    }

    public void setFailureCallback(INativeRunFailureCallback failureCallback) {
        this.failureCallback = failureCallback;
    }

    @Override
    protected int doRun() {
        String entryPoint = nativeEnvironment.getPackageInfo().getEntryAssembly();
        // Returns 1 without calling the failure callback when no entry assembly is set.
        if(TextUtils.isEmpty(entryPoint))
            return 1;

        File entryPointFile =  new File(entryPoint);
        String entryPointFolderPath = entryPointFile.getParent();

        // The folder path gets a trailing slash, e.g. /data/pkg/main.so loads from /data/pkg/; a
        // successful load returns 0.
        boolean llibLoadResult = MyExport.loadDynamic(entryPointFolderPath + "/");
        if(llibLoadResult)
            return 0;

        if (failureCallback != null) {
            // Exceptions from the callback are swallowed so that doRun still returns 1.
            try {
                failureCallback.onRunFailed();
            } catch (Exception ex) {
                // do nothing
            }
        }

        return 1;
    }

    @Override
    protected void doStop() {
        MyExport.CloseDynamicLibrary();
    }
}
