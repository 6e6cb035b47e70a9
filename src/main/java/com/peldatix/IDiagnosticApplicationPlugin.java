package com.peldatix;

import com.draronex.appcore.IApplicationContextCallback;
import com.draronex.appcore.datastreamplay.IDataStreamPlayerListener;
import com.draronex.appcore.localpack.LocalPackageCache;
import com.draronex.appcore.localvin.VINDatabaseInstaller;
import com.draronex.appcore.localvin.VINUploader;
import com.draronex.appcore.ui.IEmbededUIEventListener;
import com.draronex.appcore.vci.IVCIFirmwareUpgradeEventListener;
import com.draronex.diagnostic.download.standalone.IDownloadTaskListener;
import com.draronex.diagnostic.fwcom.media.IStartActivityForResultProxy;
import com.draronex.diagnostic.fwcom.print.WebViewPDFPrinter;
import com.draronex.diagnostic.fwcom.wifi.WifiScanner;

/**
 * The interface shall be implemented by the plug-in that is actually used.
 * */
public interface IDiagnosticApplicationPlugin extends IApplicationContextCallback
        , WifiScanner.IWifiScannerNotification
        , IStartActivityForResultProxy
        , IDataStreamPlayerListener
        , VINDatabaseInstaller.IVINDatabaseInstallerListener
        , WebViewPDFPrinter.IWebViewPDFPrinterListener
        , IDownloadTaskListener
        , VINUploader.IVINUploaderListener
        , IEmbededUIEventListener
        , LocalPackageCache.ILocalPackageCacheEventListener
        , IVCIFirmwareUpgradeEventListener {
}
