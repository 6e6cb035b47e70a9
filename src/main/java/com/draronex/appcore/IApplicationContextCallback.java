/*
 * Bundles the callback interfaces of the session, profile sync, application and package updaters,
 * diagnostic service clients, legacy VCI device, front-end diagnosis, maintenance documents, app
 * installs, local packages, Bluetooth, location reporting, ECU data, VDI binding, screen and
 * data-stream pages into one type. One object implementing it can be handed to each of those
 * components as its listener.
 */
package com.draronex.appcore;

import com.draronex.appcore.app.IAppDownloadAndInstallListener;
import com.draronex.appcore.device.attribute.ScreenShineListion;
import com.draronex.appcore.diagnosis.IDiagnosticToFrontEndCallback;
import com.draronex.appcore.ecudata.IECUDataManagerEventListener;
import com.draronex.appcore.ibm.IDMManager;
import com.draronex.appcore.localpack.LocalPackageManager;
import com.draronex.appcore.recyclerview.activity.DataStreamActivity;
import com.draronex.appcore.session.ApplicationUpdater;
import com.draronex.appcore.session.DiagnosticPackageUpdater;
import com.draronex.appcore.session.LocationReporter;
import com.draronex.appcore.session.MaintainDocManager;
import com.draronex.appcore.session.ProfileSyncManager;
import com.draronex.appcore.session.SessionManager;
import com.draronex.appcore.session.UIPackageUpdater;
import com.draronex.appcore.vdi.IBindVdiResult;
import com.draronex.diagnostic.fwcom.servicedriver.IServiceClientNotify;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.IDiagnosticPackageManagerCallbacks;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.IDummyServiceClientNotify;
import com.draronex.legacycore.LegacyVCIDevice;

/**
 * Adds no members of its own, so an implementer must provide every method of all the extended
 * interfaces, and a signature shared by two of them is implemented once.
 */
public interface IApplicationContextCallback extends
        SessionManager.ISessionManagerCallback,
        ProfileSyncManager.IProfileSyncCallback,
        ApplicationUpdater.IApplicationUpdaterCallback,
        UIPackageUpdater.IUIPackageUpdaterCallback,
        DiagnosticPackageUpdater.IDiagnosticPackageUpdaterCallback,
        IDiagnosticPackageManagerCallbacks,
        IServiceClientNotify,
        IDummyServiceClientNotify,
        DiagnosticPackageUpdaterManager.IDiagnosticPackageUpdaterManagerCallback,
        LegacyVCIDevice.ILegacyVCIDeviceCallback,
        IDiagnosticToFrontEndCallback,
        MaintainDocManager.IMaintainDocCallback,
        IAppDownloadAndInstallListener,
        LocalPackageManager.ILocalPackageManageListener,//本地包接口
        BluetoothWatcher.IBluetoothStateListener,
        LocationReporter.IReportLocationCallback,
        IECUDataManagerEventListener,
        IDMManager.INoticeQueryIbm,
        IBindVdiResult,
        ScreenShineListion,
        DataStreamActivity.OnDataStreamPageFinishedListener
{



}
