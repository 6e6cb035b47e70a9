/*
 * Builds and owns the app's managers, updaters and service clients, hands them out through
 * getters, and relays their events to registered IApplicationContextCallback listeners. The
 * constructor only creates objects. onStart registers this instance and several managers as
 * listeners, starts the components and connects the service clients, and onStop undoes that work.
 * Most event methods loop over the copy-on-write listener list with a try per listener. Some first
 * route the event to an internal handler, such as the package runner, the package cache or the
 * updater manager, and return early. USB, legacy VCI detector and VDI socket state changes are
 * turned into channel opened and closed events.
 */
package com.draronex.appcore;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.appcore.adas.AdasManager;
import com.draronex.appcore.app.AppDownloadAndInstallState;
import com.draronex.appcore.app.AppDownloadAndInstaller;
import com.draronex.appcore.bins.BinFileLocalManage;
import com.draronex.appcore.bpic.BpicManager;
import com.draronex.appcore.database.IDMMappingModel;
import com.draronex.appcore.device.ApplicationDevice;
import com.draronex.appcore.device.IUsbstateListener;
import com.draronex.appcore.diagnosis.message.DiagnosticMessage;
import com.draronex.appcore.ecudata.ECUDataManager;
import com.draronex.appcore.ecudata.EcuDataLocalModel;
import com.draronex.appcore.enhance.BLeVCIScanner;
import com.draronex.appcore.ibm.IDMManager;
import com.draronex.appcore.localpack.DiagConfigManager;
import com.draronex.appcore.localpack.LocalPackageCache;
import com.draronex.appcore.localpack.LocalPackageManager;
import com.draronex.appcore.localvin.VINDatabaseManager;
import com.draronex.appcore.localvin.VINDatabaseUpgrader;
import com.draronex.appcore.report.ReportDataUploader;
import com.draronex.appcore.session.ApplicationUpdater;
import com.draronex.appcore.session.DiagnosticPackageUpdater;
import com.draronex.appcore.session.LocationReporter;
import com.draronex.appcore.session.MaintainDocManager;
import com.draronex.appcore.session.ProfileSyncManager;
import com.draronex.appcore.session.SessionManager;
import com.draronex.appcore.session.UIPackageUpdater;
import com.draronex.appcore.thirdservice.AreaAllowInfoMgr;
import com.draronex.appcore.thirdservice.ThirdServiceManager;
import com.draronex.appcore.ui.EmbededUIManager;
import com.draronex.appcore.ui.UIPackageInstaller;
import com.draronex.appcore.vci.VCIFirmwareUpgradeManager;
import com.draronex.appcore.vdi.BindResult;
import com.draronex.appcore.vdi.BoschVdiManager;
import com.draronex.appcore.vsearch.VehicleDatabaseManager;
import com.draronex.appcore.vsearch.VehicleDatabaseUpgrader;
import com.draronex.dcloud.models.CheckAppVersionServiceResult;
import com.draronex.dcloud.models.ECUDataListResult;
import com.draronex.dcloud.models.ListFileResult;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.UIVersionModel;
import com.draronex.dcloud.models.UpdateSoftWithSecurity;
import com.draronex.dcloud.models.UserScoreResult;
import com.draronex.diagnostic.davm.v1.dummy.DAVMDummyService;
import com.draronex.diagnostic.download.DownloaderBase;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fs.VINDatabaseFileManager;
import com.draronex.diagnostic.fs.VehicleDatabaseFileManager;
import com.draronex.diagnostic.fwcom.ArrayUtil;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.MachineBase;
import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;
import com.draronex.diagnostic.fwcom.app.AppManager;
import com.draronex.diagnostic.fwcom.bt.ble.BlueClient;
import com.draronex.diagnostic.fwcom.log.DeviceUtil;
import com.draronex.diagnostic.fwcom.net.INetworkStateWatcherCallback;
import com.draronex.diagnostic.fwcom.net.NetworkInterfaceManager;
import com.draronex.diagnostic.fwcom.servicedriver.ClientBaseImpl;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInstallerEventArguments;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageManager;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageServiceNotification;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyClientBaseImpl;
import com.draronex.diagnostic.fwcom.servicedriver.rpc.RPCSystemServiceClient;
import com.draronex.diagnostic.fwcom.socket.ISocketConnectState;
import com.draronex.diagnostic.fwcom.vci.IVCIChannel;
import com.draronex.diagnostic.fwcom.vci.VCIChannelImpl;
import com.draronex.diagnostic.fwcom.vci.VCIDetector;
import com.draronex.diagnostic.fwcom.vci.VCIDevice;
import com.draronex.legacycore.LegacyVCIDetector;
import com.draronex.legacycore.USBLegacyVCIChannel;
import com.draronex.legacycore.UsbDeviceManager;
import com.draronex.legacycore.VDISocketLegacyVCIChannel;
import com.draronex.settings.ApplicationEnvironmentBuilder;
import com.draronex.settings.ClientConfigStorage;
import com.ralmezo.umeng.UMengEvent;
import com.ralmezo.umeng.UMengHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 应用上下文,提供对外的操作
 * <p>
 * ApplicationContext
 *
 */
public class ApplicationContext extends MachineBase implements
        IApplicationContextCallback, VCIDetector.IVCIDetectorEventListener, IUsbstateListener
        , ISocketConnectState, INetworkStateWatcherCallback {
    /**
     * Assigned as the first statement of the constructor, so it always refers to the most recently
     * constructed instance, and it is visible to components created later in that same
     * constructor. It stays null until the first construction.
     */
    private static ApplicationContext applicationContext;
    /**
     * Listener list shared by every dispatch loop. Being copy-on-write, each loop iterates a
     * snapshot, so a listener may add or remove listeners during a callback without a concurrent
     * modification error.
     */
    private List<IApplicationContextCallback> callbacks;
    private Context context;
    private ApplicationEnvironmentBuilder environmentBuilder;

    private SessionManager sessionManager;
    private ProfileSyncManager profileSyncManager;
    private ApplicationUpdater applicationUpdater;
    private UIPackageUpdater uiPackageUpdater;
    private DiagnosticPackageUpdater diagnosticPackageUpdater;
    private MaintainDocManager maintainDocManager;
    private AppManager appManager;
    private AppDownloadAndInstaller appDownloadAndInstaller;
    private DiagnosticPackageUpdaterManager diagnosticPackageUpdaterManager;
    private UIPackageInstaller uiPackageInstaller;
    /**
     * Null until initRPCSystem runs in onStart, and set back to null by deinitRPCSystem in onStop.
     */
    private RPCSystemServiceClient rpcService;
    private DAVMServiceClient davmService;
    /**
     * Created together with davmDummyService by initDAVMSystem, and cleared by deinitDAVMSystem.
     * Its null state is what tells initDAVMSystem to build a fresh pair.
     */
    private DAVMDummyServiceClient davmDummyServiceClient;
    private DownloadServiceClient downloadService;
    private DiagnosticPackageManager diagnosticPackageManager;
    /**
     * Not created in the constructor. It is built in onStart after the service clients and the
     * package manager exist, so event handlers guard against it being null.
     */
    private DiagnosticPackageRunner diagnosticPackageRunner;
    private VINDatabaseManager vinDatabaseManager;
    private VehicleDatabaseManager vehicleDatabaseManager;
    private LocalPackageManager localPackageManager;
    private BluetoothWatcher bluetoothWatcher;
    private LocationReporter locationReporter;
    /**
     * Also built in onStart rather than in the constructor, so getReportDataUploader returns null
     * before the first start.
     */
    private ReportDataUploader reportDataUploader;
    private VINDatabaseUpgrader vinDatabaseUpgrader;
    private VehicleDatabaseUpgrader vehicleDatabaseUpgrader;
    private ECUDataManager ecuDataManager;
    private AdasManager mAdasManager;
    private ThirdServiceManager mThirdServiceManager;
    private AreaAllowInfoMgr mAreaAllowInfoMgr;
    private BLeVCIScanner bLeVCIScanner;
    private LegacyVCIDetector legacyVCIDetector;
    private EmbededUIManager embededUIManager;
    private LocalPackageCache localPackageCache;
    private VCIFirmwareUpgradeManager vciFirmwareUpgradeManager;
    /**
     * This field and binLocalManage are created only on mobile phone products, so they may stay
     * null, and onStart and onStop check them before use.
     */
    private DiagConfigManager diagnosticConfigManager;
    private BinFileLocalManage binLocalManage;
    private NetworkInterfaceManager networkInterfaceManager;
    private IDMManager bindIBMManager;
    private BoschVdiManager boschVdiManager;
    private ApplicationDevice applicationDevice;
    private BpicManager bpicManager;


    /**
     * 使用虚拟DAVM
     */
    private final static boolean USE_DUMMY_DAVM = true;
    /**
     * The in-process service whose implementation backs davmDummyServiceClient. It is destroyed in
     * deinitDAVMSystem after the client is disconnected, and rebuilt only when the client field is
     * null.
     */
    private DAVMDummyService davmDummyService;

    /**
     * Construction order follows dependencies. The environment and Context come first because
     * nearly every component takes them, and appManager exists before appDownloadAndInstaller,
     * which receives it. Nothing is started or connected here; that work waits for onStart.
     */
    public ApplicationContext(ApplicationEnvironmentBuilder environmentBuilder) {
        applicationContext = this;
        this.environmentBuilder = environmentBuilder;
        this.context = environmentBuilder.getContext();
        // Built before any component that receives this instance, so a component may register or
        // notify listeners from its own constructor.
        this.callbacks = new CopyOnWriteArrayList<IApplicationContextCallback>();
        this.sessionManager = new SessionManager(environmentBuilder);
        this.profileSyncManager = new ProfileSyncManager(environmentBuilder.getEnvironment());
        this.applicationUpdater = new ApplicationUpdater(environmentBuilder);
        this.uiPackageUpdater = new UIPackageUpdater(environmentBuilder.getEnvironment(), context);
        this.diagnosticPackageUpdater = new DiagnosticPackageUpdater(environmentBuilder.getEnvironment());
        this.maintainDocManager = new MaintainDocManager(environmentBuilder.getEnvironment());
        this.appManager = new AppManager(context);
        this.appDownloadAndInstaller = new AppDownloadAndInstaller(context, appManager, this);

        String downloadDir = null;
        String vinDBDir = null;
        String vehicleDBDir = null;
        // The debug environment puts the package download cache and both database directories on
        // external storage. Release builds use the directories returned by the non-external
        // getters.
        if (environmentBuilder.getEnvironment().isDebug()) {
            downloadDir = DiagnosticPackageFileManager.getDownloadPackageCacheFromExternalStorage(context);
            vinDBDir = VINDatabaseFileManager.getExternalStorageDatabaseDir(context);
            vehicleDBDir = VehicleDatabaseFileManager.getExternalStorageDatabaseDir(context);
        } else {
            downloadDir = DiagnosticPackageFileManager.getDownloadPackageCacheDir(context);
            vinDBDir = VINDatabaseFileManager.getDatabaseDir(context);
            vehicleDBDir = VehicleDatabaseFileManager.getDatabaseDir(context);
        }
        // Receives the download directory chosen above, so debug and release builds cache
        // downloaded diagnostic packages in different places.
        this.diagnosticPackageUpdaterManager = new DiagnosticPackageUpdaterManager(this, downloadDir);
        this.uiPackageInstaller = new UIPackageInstaller(context, this.environmentBuilder.getEnvironment().getSettings());
        this.vinDatabaseManager = new VINDatabaseManager(vinDBDir);
        this.vehicleDatabaseManager = new VehicleDatabaseManager(context, vehicleDBDir);
        // This instance is passed for both constructor arguments.
        this.localPackageManager = new LocalPackageManager(this, this);
        this.bluetoothWatcher = new BluetoothWatcher(context, this);
        this.locationReporter = new LocationReporter(this.environmentBuilder);
        this.vinDatabaseUpgrader = new VINDatabaseUpgrader(this);
        this.vehicleDatabaseUpgrader = new VehicleDatabaseUpgrader(this);
        this.ecuDataManager = new ECUDataManager(this);
        this.mAdasManager = new AdasManager(this.environmentBuilder.getEnvironment());
        this.mThirdServiceManager = new ThirdServiceManager(this.environmentBuilder.getEnvironment());
        this.mAreaAllowInfoMgr = new AreaAllowInfoMgr(this.environmentBuilder.getEnvironment());
        // The shared BlueClient is initialized with the Context on the line before the BLE scanner
        // is constructed.
        BlueClient.getInstance().init(context);
        this.bLeVCIScanner = new BLeVCIScanner(this);
        this.legacyVCIDetector = new LegacyVCIDetector(context, this.environmentBuilder.getEnvironment().getSettings());
        this.embededUIManager = new EmbededUIManager(this);
        this.localPackageCache = new LocalPackageCache(this);
        this.vciFirmwareUpgradeManager = new VCIFirmwareUpgradeManager(this);
        // Only mobile phone products get the diagnostic config manager and the bin file manager.
        // On other devices getDiagnosticConfigManager returns null.
        if (DeviceUtil.isMobilePhoneProducts() == true) {
            this.diagnosticConfigManager = new DiagConfigManager(this);
            this.binLocalManage = new BinFileLocalManage(this);
        }
        this.networkInterfaceManager = new NetworkInterfaceManager(context);
        this.bindIBMManager = new IDMManager(this, this);
        this.boschVdiManager = new BoschVdiManager(this.environmentBuilder.getEnvironment());
        this.applicationDevice = new ApplicationDevice(this, this);
        this.bpicManager = new BpicManager(this);
    }

    /**
     * Returns the instance stored by the last constructor call, or null if none has been built
     * yet.
     */
    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    /**
     * Idempotent: a client is created and connected only when none exists. deinitRPCSystem clears
     * the field, so the next call builds a new client instead of reconnecting the old one.
     */
    private void initRPCSystem() {
        if (this.rpcService == null) {
            this.rpcService = new RPCSystemServiceClient(context, this);
            this.rpcService.connect();
        }
    }

    /**
     * Disconnects before dropping the reference, so onStart after onStop starts from a clean
     * state.
     */
    private void deinitRPCSystem() {
        if (this.rpcService != null) {
            this.rpcService.disconnect();
            this.rpcService = null;
        }
    }

    /**
     * The dummy DAVM service and its client are created only when the client field is null.
     * connect runs on every call, even when the client already existed.
     */
    private void initDAVMSystem() {
        if (isUseDummyDavm() == true) {
            if (davmDummyServiceClient == null) {
                davmDummyService = new DAVMDummyService(context);
                davmDummyServiceClient = new DAVMDummyServiceClient(context, this, davmDummyService.getServiceImpl());
            }
            // Also reached when onServiceDisconnected rebuilds the DAVM system while the context
            // is still running.
            davmDummyServiceClient.connect();
        }
    }

    /**
     * Teardown order: stop(true) on the client, then disconnect it, clear the field, and finally
     * destroy the backing service. The service outlives every call made on the client.
     */
    private void deinitDAVMSystem() {
        if (isUseDummyDavm() == true) {
            if (this.davmDummyServiceClient != null) {
                this.davmDummyServiceClient.stop(true);
                this.davmDummyServiceClient.disconnect();
                this.davmDummyServiceClient = null;
                // davmDummyService is not nulled here, but the next initDAVMSystem replaces it
                // because the client field is now null.
                davmDummyService.destroy();
            }
        }
    }

    /**
     * Same create-once-then-connect pattern as initRPCSystem, keyed on the downloadService field.
     */
    private void initDownloadSystem() {
        if (downloadService == null) {
            downloadService = new DownloadServiceClient(context, this);
            downloadService.connect();
        }
    }

    private void deinitDownloadSystem() {
        if (downloadService != null) {
            downloadService.disconnect();
            downloadService = null;
        }
    }

    /**
     * The manager is created only once; deinitDiagnosticPackageManager disposes it and clears the
     * field. Synchronized with onPMReady, which may arrive while the manager is being constructed.
     */
    private synchronized void initDiagnosticPackageManager() {
        if (diagnosticPackageManager == null) {
            diagnosticPackageManager = new DiagnosticPackageManager(context, this);
        }
    }

    /**
     * Disposes the manager and clears the field, so onStart after onStop creates a new
     * DiagnosticPackageManager.
     */
    private void deinitDiagnosticPackageManager() {
        if (diagnosticPackageManager != null) {
            diagnosticPackageManager.dispose();
            diagnosticPackageManager = null;
        }
    }

    public Context getContext() {
        return this.context;
    }

    public ApplicationEnvironmentBuilder getEnvironmentBuilder() {
        return environmentBuilder;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public ProfileSyncManager getProfileSyncManager() {
        return profileSyncManager;
    }

    public ApplicationUpdater getApplicationUpdater() {
        return applicationUpdater;
    }

    public UIPackageUpdater getUiPackageUpdater() {
        return uiPackageUpdater;
    }

    public DiagnosticPackageUpdater getDiagnosticPackageUpdater() {
        return diagnosticPackageUpdater;
    }

    public DiagnosticPackageUpdaterManager getDiagnosticPackageUpdaterManager() {
        return diagnosticPackageUpdaterManager;
    }

    public UIPackageInstaller getUiPackageInstaller() {
        return uiPackageInstaller;
    }

    /**
     * Null before onStart and after onStop.
     */
    public RPCSystemServiceClient getRpcService() {
        return rpcService;
    }

    public DAVMServiceClient getDavmService() {

        return davmService;
    }

    public DAVMDummyServiceClient getDavmDummyService() {
        return davmDummyServiceClient;
    }

    public DownloadServiceClient getDownloadService() {
        return downloadService;
    }

    /**
     * Null outside the onStart to onStop span, because it is created and disposed there.
     */
    public DiagnosticPackageManager getDiagnosticPackageManager() {
        return diagnosticPackageManager;
    }

    /**
     * Null until the first onStart.
     */
    public DiagnosticPackageRunner getDiagnosticPackageRunner() {
        return diagnosticPackageRunner;
    }

    public VINDatabaseManager getVinDatabaseManager() {
        return vinDatabaseManager;
    }

    public VehicleDatabaseManager getVehicleDatabaseManager() {
        return vehicleDatabaseManager;
    }

    public VINDatabaseUpgrader getVinDatabaseUpgrader() {
        return vinDatabaseUpgrader;
    }

    public VehicleDatabaseUpgrader getVehicleDatabaseUpgrader() {
        return vehicleDatabaseUpgrader;
    }

    public MaintainDocManager getMaintainDocManager() {
        return maintainDocManager;
    }

    public AppManager getAppManager() {
        return appManager;
    }

    public AppDownloadAndInstaller getAppDownloadAndInstaller() {
        return appDownloadAndInstaller;
    }

    public LocalPackageManager getLocalPackageManager() {
        return localPackageManager;
    }

    public LocationReporter getLocationReporter() {
        return locationReporter;
    }

    /**
     * Null until onStart has created the uploader.
     */
    public ReportDataUploader getReportDataUploader() {
        return this.reportDataUploader;
    }

    public ECUDataManager getEcuDataManager() {
        return ecuDataManager;
    }

    public AdasManager getAdasManager() {
        return mAdasManager;
    }

    public AreaAllowInfoMgr getAreaAllowInfoMgr() {
        return mAreaAllowInfoMgr;
    }

    public ThirdServiceManager getThirdServiceManager() {
        return mThirdServiceManager;
    }

    public BLeVCIScanner getBLeVCIScanner() {
        return bLeVCIScanner;
    }

    public LegacyVCIDetector getLegacyVCIDetector() {
        return legacyVCIDetector;
    }

    public EmbededUIManager getEmbededUIManager() {
        return embededUIManager;
    }

    public LocalPackageCache getLocalPackageCache() {
        return localPackageCache;
    }

    public VCIFirmwareUpgradeManager getVciFirmwareUpgradeManager() {
        return vciFirmwareUpgradeManager;
    }

    /**
     * Returns null on devices that are not mobile phone products, because the manager is never
     * created there.
     */
    public DiagConfigManager getDiagnosticConfigManager() {
        return diagnosticConfigManager;
    }

    public NetworkInterfaceManager getNetworkInterfaceManager() {
        return networkInterfaceManager;
    }

    public IDMManager getIBMManager() {
        return bindIBMManager;
    }

    public BoschVdiManager getBoschVdiManager() {
        return boschVdiManager;
    }

    public ApplicationDevice getApplicationDevice() {
        return this.applicationDevice;
    }

    public BpicManager getBpicManager() {
        return this.bpicManager;
    }

    /**
     * Locking the list makes the contains check and the add one atomic step, so two threads cannot
     * both add the same listener. A null callback or one already present is ignored.
     */
    public void addApplicationContextListener(IApplicationContextCallback callback) {
        synchronized (this.callbacks) {
            if (callback != null && !this.callbacks.contains(callback)) {
                this.callbacks.add(callback);
            }
        }
    }

    /**
     * Under the same lock as the add. Removing a listener that was never added, or passing null,
     * does nothing.
     */
    public void removeApplicationContextListener(IApplicationContextCallback callback) {
        synchronized (this.callbacks) {
            if (callback != null && this.callbacks.contains(callback)) {
                this.callbacks.remove(callback);
            }
        }
    }

    /**
     * Start sequence: register this instance with the event sources, chain the session-aware
     * components onto the session manager, start the components, connect the service clients,
     * create the package manager, and only then build the runner that depends on them.
     */
    @Override
    protected void onStart() {
        this.sessionManager.addSessionListener(this);
        this.profileSyncManager.addProfileSyncListener(this);
        this.applicationUpdater.addAppUpdaterListener(this);
        this.uiPackageUpdater.addUIUpdaterListener(this);
        this.diagnosticPackageUpdater.addDiagnosticUpdaterListener(this);
        this.diagnosticPackageUpdaterManager.addStateListener(this);
        this.locationReporter.addLocationReporterListener(this);
        this.maintainDocManager.addMaintainDocListener(this);
        this.ecuDataManager.addEventListener(this);
        this.boschVdiManager.addEventListener(this);
        // Receives this instance right after it was added as an event listener, so events raised
        // during init reach this hub.
        this.boschVdiManager.init(this);

        // These components are added as session listeners before sessionManager.start below, so
        // they receive the first session events.
        this.sessionManager.addSessionListener(this.diagnosticPackageUpdater);
        this.sessionManager.addSessionListener(this.profileSyncManager);
        this.sessionManager.addSessionListener(this.applicationUpdater);
        this.sessionManager.addSessionListener(this.uiPackageUpdater);
        this.sessionManager.addSessionListener(this.maintainDocManager);
        this.sessionManager.addSessionListener(this.locationReporter);

        this.localPackageCache.start();

        // Start order matches the listener wiring above. The session manager starts first, so its
        // listeners are in place before the components that depend on session state start.
        this.sessionManager.start();
        this.profileSyncManager.start();
        this.applicationUpdater.start();
        this.uiPackageUpdater.start();
        this.diagnosticPackageUpdater.start();
        this.appManager.start();
        this.locationReporter.start();
        this.appDownloadAndInstaller.start();
        this.localPackageManager.start();
        this.bluetoothWatcher.start();
        UsbDeviceManager.getInstance().init(context);
        // Service clients connect before the package manager and runner exist. A connect result
        // may arrive early; the result handlers check the runner for null.
        initRPCSystem();
        initDAVMSystem();
        initDownloadSystem();
        initDiagnosticPackageManager();
        // The runner gets this instance as its two constructor arguments, then as both its
        // diagnostic and USB front-end callback. Its events come back through this hub.
        this.diagnosticPackageRunner = new DiagnosticPackageRunner(this, this);
        diagnosticPackageRunner.setDiagnosticToFrontEndCallback(this);
        diagnosticPackageRunner.setUsbToFrontEndCallback(this);
        // The uploader is created, chained onto the already started session manager, and then
        // started. This is the only session listener added after sessionManager.start.
        this.reportDataUploader = new ReportDataUploader(this);
        this.sessionManager.addSessionListener(this.reportDataUploader);
        this.reportDataUploader.start();
        this.vinDatabaseUpgrader.start();
        this.vehicleDatabaseUpgrader.start();
        // The BLE scanner starts only when the model profile enables BLE VCI. onStop reads the
        // same flag before stopping it.
        if (environmentBuilder.getEnvironment().getSettings().getModelProfile().getBleVCI().booleanValue())
            this.bLeVCIScanner.start();
        // The listener is added before the detector starts, so its first attach or detach events
        // reach onVCIAttached and onVCIDetached.
        this.legacyVCIDetector.addEventListener(this);
        this.legacyVCIDetector.start();
        if (this.diagnosticConfigManager != null)
            this.diagnosticConfigManager.start();
        if (this.binLocalManage != null)
            this.binLocalManage.start();
        this.applicationDevice.start();
        this.bpicManager.start();
        // Called right after start with the value 5000, written as 5 * 1000.
        this.bpicManager.Init(5 * 1000);
        this.bindIBMManager.start();
        // After registering for network changes, the current state is checked once. A network that
        // was already up before registration therefore still triggers onNetworkAvailable.
        this.environmentBuilder.addNetworkStateListener(this);
        if (this.environmentBuilder.getEnvironment().isNetworkAvailable() == true) {
            this.onNetworkAvailable();
        }
    }

    /**
     * Teardown first detaches and stops the legacy VCI detector so no channel events arrive
     * mid-shutdown, then unwires listeners, stops the components, and finally disconnects the
     * service clients and disposes the package manager.
     */
    @Override
    protected void onStop() {
        this.legacyVCIDetector.removeEventListener(this);
        this.legacyVCIDetector.stop();

        this.sessionManager.removeSessionListener(this);
        this.profileSyncManager.removeProfileSyncListener(this);
        this.applicationUpdater.removeAppUpdaterListener(this);
        this.uiPackageUpdater.removeUIUpdaterListener(this);
        this.diagnosticPackageUpdater.removeDiagnosticUpdaterListener(this);
        this.diagnosticPackageUpdaterManager.removeStateListener(this);
        // Besides removing this listener, the updater manager's schedule is stopped.
        this.diagnosticPackageUpdaterManager.stopSchedule();
        this.locationReporter.removeLocationReporterListener(this);
        this.maintainDocManager.removeMaintainDocListener(this);
        this.ecuDataManager.removeEventListener(this);

        this.sessionManager.removeSessionListener(this.diagnosticPackageUpdater);
        this.sessionManager.removeSessionListener(this.profileSyncManager);
        this.sessionManager.removeSessionListener(this.applicationUpdater);
        this.sessionManager.removeSessionListener(this.uiPackageUpdater);
        this.sessionManager.removeSessionListener(this.maintainDocManager);
        this.sessionManager.removeSessionListener(this.locationReporter);
        // The uploader added late in onStart is unchained here along with the other session
        // listeners.
        this.sessionManager.removeSessionListener(this.reportDataUploader);

        this.sessionManager.stop();
        this.profileSyncManager.stop();
        this.applicationUpdater.stop();
        this.uiPackageUpdater.stop();
        this.diagnosticPackageUpdater.stop();
        this.maintainDocManager.stop();
        this.appManager.stop();
        this.appDownloadAndInstaller.stop();
        this.localPackageManager.stop();
        this.bluetoothWatcher.stop();
        this.locationReporter.stop();
        this.reportDataUploader.stop();
        this.vinDatabaseUpgrader.stop();
        this.vehicleDatabaseUpgrader.stop();
        this.ecuDataManager.stop();
        this.mAdasManager.stop();
        this.mAreaAllowInfoMgr.stop();
        this.localPackageCache.stop();
        UsbDeviceManager.getInstance().close();
        // The service clients are torn down after the components that use them have stopped, in
        // the reverse of the order in which onStart brought them up.
        deinitRPCSystem();
        deinitDAVMSystem();
        deinitDownloadSystem();
        deinitDiagnosticPackageManager();
        DeviceCompat.getApplicationModel(context);
        // The same model-profile flag as in onStart decides whether to stop the BLE scanner, so
        // stop is paired with the start that ran.
        boolean supportBLEVCI = environmentBuilder.getEnvironment().getSettings().getModelProfile().getBleVCI();
        if (supportBLEVCI) {
            this.bLeVCIScanner.stop();
        }
        if (this.diagnosticConfigManager != null)
            this.diagnosticConfigManager.stop();
        if (this.binLocalManage != null)
            this.binLocalManage.stop();
        this.bindIBMManager.stop();
        this.applicationDevice.stop();
        this.bpicManager.stop();
    }


    /**
     * Pure relay. Each listener runs in its own try, so an exception from one is discarded and the
     * remaining listeners are still called.
     */
    @Override
    public void checkApplicationCompleted(
            OperatingResult<CheckAppVersionServiceResult> data,
            boolean manual) {
        for (IApplicationContextCallback callback : this.callbacks) {
            try {
                callback.checkApplicationCompleted(data, manual);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void checkDiagnosticCompleted(
            OperatingResult<List<UpdateSoftWithSecurity>> data) {
        // The updater manager gets the package list first: the Result field, or null when data is
        // null. Listeners are notified only after the manager's state is updated.
        this.diagnosticPackageUpdaterManager.addDiagnosisPackages(data == null ? null : data.Result);
        for (IApplicationContextCallback callback : this.callbacks) {
            try {
                callback.checkDiagnosticCompleted(data);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void syncCompleted(boolean data) {
        for (IApplicationContextCallback callback : this.callbacks) {
            try {
                callback.syncCompleted(data);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void loginCompleted(OperatingResult<LoginServiceResult> data) {
        for (IApplicationContextCallback callback : this.callbacks) {
            try {
                callback.loginCompleted(data);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void checkUICompleted(StateResult<UIVersionModel> data) {
        for (IApplicationContextCallback callback : this.callbacks) {
            try {
                callback.checkUICompleted(data);
            } catch (Exception e) {
            }
        }
    }

    /**
     * The client's name string picks which availability flag in the environment is set to true. An
     * unrecognized name sets no flag but is still forwarded to the listeners.
     */
    @Override
    public void onServiceConnected(ClientBaseImpl<?, ?> client) {
        switch (client.getName()) {
            case "RPCServiceClient":
                environmentBuilder.getEnvironment().setRpcServiceAvailable(true);
                break;
            case "DAVMServiceClient":
                environmentBuilder.getEnvironment().setDavmServiceAvailable(true);
                break;
            case "DownloadServiceClient":
                environmentBuilder.getEnvironment().setDownloadServiceAvailable(true);
                break;
            default:
                break;
        }

        for (IApplicationContextCallback callback : this.callbacks) {
            try {
                callback.onServiceConnected(client);
            } catch (Exception e) {
            }
        }
    }

    /**
     * While isRunning() is true, the RPC and download flags are left set. They are cleared only
     * when a disconnect arrives after the context stops running.
     */
    @Override
    public void onServiceDisconnected(ClientBaseImpl<?, ?> client) {
        switch (client.getName()) {
            case "RPCServiceClient":
                if (!this.isRunning())
                    environmentBuilder.getEnvironment().setRpcServiceAvailable(false);
                break;
            case "DAVMServiceClient":
                if (!this.isRunning()) {
                    environmentBuilder.getEnvironment().setDavmServiceAvailable(false);
                } else {
                    deinitDAVMSystem();
                    initDAVMSystem();
                    this.diagnosticPackageRunner.setDavmService(davmService);
                }
                break;
            case "DownloadServiceClient":
                if (!this.isRunning())
                    environmentBuilder.getEnvironment().setDownloadServiceAvailable(false);
                break;
            default:
                break;
        }
        for (IApplicationContextCallback callback : this.callbacks) {
            try {
                callback.onServiceDisconnected(client);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Routing: DAVM results go only to the runner once it exists. Download notifications for
     * "downloadDiagnosisPackage" go only to the updater manager. Everything else, including DAVM
     * results before the runner exists, goes to the listeners.
     */
    @Override
    public void onServiceResult(ClientBaseImpl<?, ?> client, ServiceInvokeNotification data) {
        switch (client.getName()) {
            case "DAVMServiceClient":
                if (this.diagnosticPackageRunner != null) {
                    this.diagnosticPackageRunner.onDiagnosticServiceResult(client, data);
                    return;
                }
                break;
            case "DownloadServiceClient":
                // The cast assumes the download client always sends DownloadNotification. Any
                // other notification type throws ClassCastException here.
                DownloadNotification baseNotification = (DownloadNotification) data;
                if (baseNotification.getServiceName().equals("downloadDiagnosisPackage")) {
                    // A non-zero error code on a package download records an analytics event, and
                    // the notification is still passed on for progress handling.
                    if (baseNotification.getErrorCode() != 0) {
                        UMengHelper.onEvent(UMengEvent.UpdatePackageErr);
                    }
                    this.diagnosticPackageUpdaterManager.notifyDownloadProgress(baseNotification);
                    return;
                }
                break;
            default:
                break;
        }
        for (IApplicationContextCallback callback : this.callbacks) {
            try {
                callback.onServiceResult(client, data);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Marks the package service available, applies the user's culture to the manager, and has the
     * local package cache query its data before the listeners hear of readiness.
     */
    @Override
    public synchronized void onPMReady() {
        this.environmentBuilder.getEnvironment().setDpackServiceAvailable(true);
        this.diagnosticPackageManager.setCulture(this.environmentBuilder.getEnvironment().getSettings().getUserProfile().getCulture());
        localPackageCache.getCacheObject();
        for (IApplicationContextCallback callback : this.callbacks) {
            try {
                callback.onPMReady();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Only the availability flag is cleared here. The manager itself stays in place until
     * deinitDiagnosticPackageManager.
     */
    @Override
    public void onPMDisconnect() {
        this.environmentBuilder.getEnvironment().setDpackServiceAvailable(false);
        for (IApplicationContextCallback callback : this.callbacks) {
            try {
                callback.onPMDisconnect();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Routes by invoke id. "DiagnosticPackageRunner" sets the runner's running package, and
     * "DiagPackagePreRun" sets its package info. "FindLinkMenuPack" is dropped.
     * "LocalPackageCache" goes to the cache, and any other id goes to the listeners. When the
     * runner is null, the first three ids fall through to that final test and reach the listeners.
     */
    @Override
    public void onPMGetPackageInfo(DiagnosticPackageInfo packageInfo, DiagnosticPackageServiceNotification notification) {
        if (notification.getInvokeId().equals("DiagnosticPackageRunner")
                && (this.diagnosticPackageRunner != null)) {
            this.diagnosticPackageRunner.setRunningPackage(packageInfo);
            return;
        }
        if (notification.getInvokeId().equals("DiagPackagePreRun")
                && (this.diagnosticPackageRunner != null)) {
            this.diagnosticPackageRunner.setPackageInfo(packageInfo);
            return;
        }
        // With a runner present, this reply reaches neither the runner nor the listeners.
        if (notification.getInvokeId().equals("FindLinkMenuPack")
                && (this.diagnosticPackageRunner != null)) {
            return;
        }
        if (notification.getInvokeId().equals("LocalPackageCache")) {
            localPackageCache.onPMGetPackageInfo(notification);
        } else {
            for (IApplicationContextCallback callback : this.callbacks) {
                try {
                    callback.onPMGetPackageInfo(packageInfo, notification);
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void onPMGetPackageTree(DiagnosticPackageMenuNode packageInfo, DiagnosticPackageServiceNotification notification) {
        // The cache returns true when the tree reply belongs to one of its own requests; that
        // consumes the event.
        if (localPackageCache.onPMGetPackageTree(notification)) {
            return;
        }
        for (IApplicationContextCallback callback : this.callbacks) {
            try {
                callback.onPMGetPackageTree(packageInfo, notification);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Install results pass through a chain. The local package manager sees the result first, then
     * the updater manager, then the listeners. Once a handler claims the install, data is forced
     * to false, so every later handler and every listener receives false even when the install
     * succeeded. The package cache is invalidated when the local package manager claims a
     * successful install, and told of a successful install that no handler claims.
     */
    @Override
    public void onPMInstallCompleted(String code, String path, boolean suppressNotify,
                                     boolean data, int errorCode, String errorText) {
        // The local package manager looks at the install first and returns true when it claims
        // this path.
        boolean result = this.localPackageManager.notifyInstallResult(path, data, errorCode, errorText);

        if (result) {
            if (data) {
                localPackageCache.invalidate();
            }
            data = false;
        }
        // The updater manager sees data already forced to false when the local package manager
        // claimed the install.
        result = this.diagnosticPackageUpdaterManager.notifyInstallResult(code, path, suppressNotify, data
                , errorCode, errorText);
        if (result) {
            data = false;
        } else if (data) {
            localPackageCache.packageInstalled(code);
        }

        for (IApplicationContextCallback callback : this.callbacks) {
            try {
                callback.onPMInstallCompleted(code, path, suppressNotify, data, errorCode, errorText);
            } catch (Exception e) {
            }
        }
    }


    /**
     * A successful uninstall updates the package cache and the updater manager. The listeners are
     * then skipped when the package's configured name is flagged as delete, hide or expired.
     * Failed uninstalls are always forwarded.
     */
    @Override
    public void onPMUninstallCompleted(String appId, boolean data, int errorCode,
                                       String errorText) {

        if (data) {
            this.localPackageCache.packageUninstalled(appId);
            this.diagnosticPackageUpdaterManager.notifyUninstallResult(appId);
            // If any link from the environment builder to the user profile is null, the config
            // lookup is skipped and the event is forwarded.
            if (getEnvironmentBuilder() != null
                    && getEnvironmentBuilder().getEnvironment() != null
                    && getEnvironmentBuilder().getEnvironment().getSettings() != null
                    && getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile() != null) {
                Map<String, String> map = ClientConfigStorage.getDiagPkgConfigs(
                        getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture());
                if (map != null && !ArrayUtil.isMapNullOrEmpty(map)) {
                    // Looks up the package's configured name by appId in the map for the current
                    // culture.
                    String appName = map.get(appId);
                    if (ClientConfigStorage.isPkgNeedToDelete(appName) ||
                            ClientConfigStorage.isPkgNeedToHide(appName) ||
                            ClientConfigStorage.isPkgExpire(appName)) {
                        return;
                    }
                }
            }
        }

        for (IApplicationContextCallback callback : this.callbacks) {
            try {
                callback.onPMUninstallCompleted(appId, data, errorCode, errorText);
            } catch (Exception e) {
            }
        }
    }

    /**
     * A batch that finished with error code 0 and at least one package invalidates the cache. This
     * happens even when the local package manager then claims the batch and the listeners are not
     * told.
     */
    @Override
    public void onPMBatchInstallCompleted(
            DiagnosticPackageInstallerEventArguments arguments) {
        if (arguments.getErrorCode() == 0) {
            if (arguments.getTotal() > 0) {
                this.localPackageCache.invalidate();
            }
        }
        // A true return means the local package manager owns this batch, so the listeners are not
        // notified.
        if (this.localPackageManager.notifyInstallResult(arguments)) {
            return;
        }

        for (IApplicationContextCallback callback : this.callbacks) {
            try {
                callback.onPMBatchInstallCompleted(arguments);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onPMBatchInstallPreparing(
            DiagnosticPackageInstallerEventArguments arguments) {
        for (IApplicationContextCallback callback : this.callbacks) {
            try {
                callback.onPMBatchInstallPreparing(arguments);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onPMBatchInstallProgress(
            DiagnosticPackageInstallerEventArguments arguments) {
        for (IApplicationContextCallback callback : this.callbacks) {
            try {
                callback.onPMBatchInstallProgress(arguments);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void updaterStateChange(DiagnosticPackageUpdaterManager.RemotePackageState state) {
        for (IApplicationContextCallback callback : this.callbacks) {
            try {
                callback.updaterStateChange(state);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void updaterBatchStateChange(List<DiagnosticPackageUpdaterManager.RemotePackageState> list) {
        for (IApplicationContextCallback callback : this.callbacks) {
            try {
                callback.updaterBatchStateChange(list);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Filters the prepared list before forwarding it. If the profile chain or the config map is
     * missing, the raw list is forwarded unchanged, null entries included.
     */
    @Override
    public void updaterStateListPrepared(List<DiagnosticPackageUpdaterManager.RemotePackageState> list) {
        if (getEnvironmentBuilder() != null
                && getEnvironmentBuilder().getEnvironment() != null
                && getEnvironmentBuilder().getEnvironment().getSettings() != null
                && getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile() != null) {
            Map<String, String> map
                    = ClientConfigStorage.getDiagPkgConfigs(
                    getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture());
            if (map != null) {
                List<DiagnosticPackageUpdaterManager.RemotePackageState> inner = new ArrayList<>();
                String appName;
                // Example: [A with no configured name, B whose name is flagged hide, null] gives
                // [A]. Null states and states without a remote package are dropped, and unnamed
                // packages are always kept.
                for (DiagnosticPackageUpdaterManager.RemotePackageState state : list) {
                    if (state != null && state.getRemotePackage() != null) {
                        appName = map.get(state.getRemotePackage().CodeNo);
                        // A package code with no configured name, or an empty one, is kept as is.
                        if (TextUtils.isEmpty(appName)) {
                            inner.add(state);
                        } else if (!ClientConfigStorage.isPkgNeedToDelete(appName) &&
                                !ClientConfigStorage.isPkgNeedToHide(appName) &&
                                !ClientConfigStorage.isPkgExpire(appName)) {
                            inner.add(state);
                        }
                    }
                }
                for (IApplicationContextCallback callback : this.callbacks) {
                    try {
                        callback.updaterStateListPrepared(inner);
                    } catch (Exception e) {
                    }
                }
                // Return so the listeners do not also receive the unfiltered list below.
                return;
            }
        }
        for (IApplicationContextCallback callback : this.callbacks) {
            try {
                callback.updaterStateListPrepared(list);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onVCIFirmwareUpgradeProgressChanged(int percent) {
        for (IApplicationContextCallback callback : this.callbacks) {
            try {
                callback.onVCIFirmwareUpgradeProgressChanged(percent);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onZooFirmwareUpgradeProgressChanged(int percent) {
        for (IApplicationContextCallback callback : this.callbacks) {
            try {
                callback.onZooFirmwareUpgradeProgressChanged(percent);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onDiagnosticMessageArrived(DiagnosticMessage msg) {
        for (IApplicationContextCallback callback : this.callbacks) {
            try {
                callback.onDiagnosticMessageArrived(msg);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onDiagnosticUserMessageArrived(int code, int level, byte[] msgData) {
        for (IApplicationContextCallback callback : this.callbacks) {
            try {
                callback.onDiagnosticUserMessageArrived(code, level, msgData);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onMaintainDocPrepared(MaintainDocManager.MaintainDocEventArguments e) {
        for (IApplicationContextCallback callback : this.callbacks) {
            try {
                callback.onMaintainDocPrepared(e);
            } catch (Exception e1) {
            }
        }
    }

    @Override
    public void onDownloadAndInstallAppStateChanged(AppDownloadAndInstallState state) {
        for (IApplicationContextCallback callback : this.callbacks) {
            try {
                callback.onDownloadAndInstallAppStateChanged(state);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onLocalPackageCopyInstallStateChanged(LocalPackageManager.LocalPackageManageEvent e) {
        for (IApplicationContextCallback callback : this.callbacks) {
            try {
                callback.onLocalPackageCopyInstallStateChanged(e);
            } catch (Exception e1) {
            }
        }
    }

    @Override
    public void onBluetoothStateChanged(int state) {
        for (IApplicationContextCallback callback : this.callbacks) {
            try {
                callback.onBluetoothStateChanged(state);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onReportLocationCompleted(boolean result) {
        for (IApplicationContextCallback callback : this.callbacks) {
            try {
                callback.onReportLocationCompleted(result);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns a compile-time constant of true, so the dummy branches in initDAVMSystem and
     * deinitDAVMSystem are always taken.
     */
    public boolean isUseDummyDavm() {
        return USE_DUMMY_DAVM;
    }

    /**
     * Mirrors onServiceConnected, but the DAVM flag is keyed on the dummy client's name,
     * "DAVMDummyServiceClient".
     */
    @Override
    public void onDummyServiceConnected(DummyClientBaseImpl client) {
        switch (client.getName()) {
            case "RPCServiceClient":
                environmentBuilder.getEnvironment().setRpcServiceAvailable(true);
                break;
            case "DAVMDummyServiceClient":
                environmentBuilder.getEnvironment().setDavmServiceAvailable(true);
                break;
            case "DownloadServiceClient":
                environmentBuilder.getEnvironment().setDownloadServiceAvailable(true);
                break;
            default:
                break;
        }

        for (IApplicationContextCallback callback : this.callbacks) {
            try {
                callback.onDummyServiceConnected(client);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Unlike onServiceDisconnected, a dummy DAVM disconnect while running triggers no rebuild. The
     * event is only forwarded, and the flag stays set.
     */
    @Override
    public void onDummyServiceDisconnected(DummyClientBaseImpl client) {
        switch (client.getName()) {
            case "RPCServiceClient":
                if (!this.isRunning())
                    environmentBuilder.getEnvironment().setRpcServiceAvailable(false);
                break;
            case "DAVMDummyServiceClient":
                if (!this.isRunning())
                    environmentBuilder.getEnvironment().setDavmServiceAvailable(false);
                break;
            case "DownloadServiceClient":
                if (!this.isRunning())
                    environmentBuilder.getEnvironment().setDownloadServiceAvailable(false);
                break;
            default:
                break;
        }
        for (IApplicationContextCallback callback : this.callbacks) {
            try {
                callback.onDummyServiceDisconnected(client);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Same routing as onServiceResult, with DAVM results going to the runner's dummy handler. A
     * download notification for "downloadDiagnosisPackage" is passed to the updater manager
     * without checking its error code or recording an analytics event.
     */
    @Override
    public void onDummyServiceResult(DummyClientBaseImpl client, ServiceInvokeNotification data) {
        switch (client.getName()) {
            case "DAVMDummyServiceClient":
                if (this.diagnosticPackageRunner != null) {
                    this.diagnosticPackageRunner.onDummyDiagnosticServiceResult(client, data);
                    return;
                }
                break;
            case "DownloadServiceClient":
                DownloadNotification baseNotification = (DownloadNotification) data;
                if (baseNotification.getServiceName().equals("downloadDiagnosisPackage")) {
                    this.diagnosticPackageUpdaterManager.notifyDownloadProgress(baseNotification);
                    return;
                }
                break;
            default:
                break;
        }
        for (IApplicationContextCallback callback : this.callbacks) {
            try {
                callback.onDummyServiceResult(client, data);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onECUDataListFileCompleted(StateResult<ListFileResult> data) {
        for (IApplicationContextCallback callback : this.callbacks) {
            try {
                callback.onECUDataListFileCompleted(data);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onECUDataLocalBackupsCompleted(StateResult<EcuDataLocalModel> data) {
        for (IApplicationContextCallback callback : this.callbacks) {
            try {
                callback.onECUDataLocalBackupsCompleted(data);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onECUDataDownloadNotificationCompleted(StateResult<String> data) {
        for (IApplicationContextCallback callback : this.callbacks) {
            try {
                callback.onECUDataDownloadNotificationCompleted(data);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onECUDataUpdateNotificationCompleted(StateResult<String> data) {
        for (IApplicationContextCallback callback : this.callbacks) {
            try {
                callback.onECUDataUpdateNotificationCompleted(data);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onECUDataScoreCompleted(StateResult<UserScoreResult> data) {
        for (IApplicationContextCallback callback : this.callbacks) {
            try {
                callback.onECUDataScoreCompleted(data);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onECUDataFileDownloadStateChanged(DownloaderBase downloader, DownloadNotification data) {
        for (IApplicationContextCallback callback : this.callbacks) {
            try {
                callback.onECUDataFileDownloadStateChanged(downloader, data);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onECUQCDataListFileCompleted(OperatingResult<ECUDataListResult> data) {
        for (IApplicationContextCallback callback : this.callbacks) {
            try {
                callback.onECUQCDataListFileCompleted(data);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onCallback(IDMMappingModel ibmMappingModel) {
        for (IApplicationContextCallback callback : this.callbacks) {
            try {
                callback.onCallback(ibmMappingModel);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onScreenState(int state) {
        for (IApplicationContextCallback callback : this.callbacks) {
            try {
                callback.onScreenState(state);
            } catch (Exception e) {
            }
        }
    }

    /**
     * When the result reports no binding (isBin false), a placeholder VDI socket channel is
     * reported closed through onChannelClosed. That call follows the loop, so it runs once.
     */
    @Override
    public void onBindVdiResult(final BindResult newResponse) {
        for (IApplicationContextCallback callback : this.callbacks) {
            try {
                callback.onBindVdiResult(newResponse);
            } catch (Exception e) {
            }
        }
        if (!newResponse.isBin) {
            onChannelClosed(new VDISocketLegacyVCIChannel(context, ""), null);
        }
    }

    /**
     * A USB device is handled in onUsbDevice only when its vendor id, product id and device
     * subclass all equal these three constants.
     */
    private final Integer USB_PRODUCT_ID = 22336;
    private final Integer USB_VENDOR_ID = 1155;
    private final Integer USB_SUBCLASS_ID = 2;

    /**
     * For a matching device, listeners get a new USB channel opened on attach or closed on detach.
     * These calls are not wrapped in try, so an exception from a listener ends the loop and
     * propagates. A null or non-matching device is ignored.
     */
    @Override
    public void onUsbDevice(UsbDevice device, boolean hasDevice) {
        if (device != null) {
            if (device.getVendorId() == USB_VENDOR_ID.intValue() &&
                    device.getProductId() == USB_PRODUCT_ID.intValue() &&
                    device.getDeviceSubclass() == USB_SUBCLASS_ID.intValue()) {
                USBLegacyVCIChannel newChannel = new USBLegacyVCIChannel(context, "USB");
                for (IApplicationContextCallback callback : this.callbacks) {
                    if (hasDevice) {
                        callback.onChannelOpened(newChannel);
                    } else {
                        callback.onChannelClosed(newChannel, null);
                    }
                }
                // After a detach, the first available detector channel whose type differs from USB
                // is announced as opened, so listeners can switch to another channel.
                if (!hasDevice) {
                    List<VCIChannelImpl> chenList = getLegacyVCIDetector().getAvailableChannels();
                    if (chenList != null && chenList.size() > 0) {
                        for (VCIChannelImpl vciChannel : chenList) {
                            try {
                                if (newChannel.getChannelType() != vciChannel.getChannelType()) {
                                    onChannelOpened(vciChannel);
                                    // Stops after one fallback channel is opened. An exception
                                    // from a channel is skipped and the search continues.
                                    break;
                                }

                            } catch (Exception ex) {
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onChannelOpened(VCIChannelImpl channel) {
        for (IApplicationContextCallback callback : this.callbacks) {
            try {
                callback.onChannelOpened(channel);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onChannelClosed(VCIChannelImpl channel,
                                VCIDevice.ChannelCloseReason e) {
        for (IApplicationContextCallback callback : this.callbacks) {
            try {
                callback.onChannelClosed(channel, e);
            } catch (Exception e1) {
            }
        }
    }

    /**
     * A USB attach that comes with a null or empty list is given a newly created USB channel.
     * Otherwise each listener is told about every channel in the list whose type matches the port.
     */
    @Override
    public void onVCIAttached(int port, List<VCIChannelImpl> list) {
        // port type 8: USB
        if (port == IVCIChannel.CHANNEL_TYPE_USB) {
            if (list == null || list.size() == 0) {
                USBLegacyVCIChannel newChannel = new USBLegacyVCIChannel(context, "USB");
                for (IApplicationContextCallback callback : this.callbacks) {
                    callback.onChannelOpened(newChannel);
                }
                return;
            }
        }

        // Example: port is USB and the list holds a USB channel and a Bluetooth channel. Each
        // listener then receives onChannelOpened for the USB channel only.
        for (IApplicationContextCallback callback : this.callbacks) {
            for (VCIChannelImpl channel : list) {
                try {
                    if (port == channel.getChannelType()) {
                        callback.onChannelOpened(channel);
                    }

                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * First closes every listed channel of the detached port's type for each listener. Then the
     * first listed channel of a different type is announced as opened.
     */
    @Override
    public void onVCIDetached(int port, List<VCIChannelImpl> list) {
        for (IApplicationContextCallback callback : this.callbacks) {
            for (VCIChannelImpl channel : list) {
                try {
                    if (port == channel.getChannelType()) {
                        callback.onChannelClosed(channel, null);
                    }

                } catch (Exception e) {
                }
            }
        }

        // Example: detaching Bluetooth with the list [Bluetooth, USB] closes the Bluetooth
        // channel, then opens USB and stops there.
        for (VCIChannelImpl channel : list) {
            try {
                if (port != channel.getChannelType()) {
                    onChannelOpened(channel);
                    break;
                }

            } catch (Exception e) {
            }
        }
    }

    /**
     * Socket down: a placeholder VDI socket channel is reported closed and the detector is
     * resumed. Then each available channel is walked: VDI socket channels are closed and every
     * other channel is announced as opened. Socket up: a placeholder VDI socket channel is
     * reported opened.
     */
    @Override
    public void onConnectState(final boolean state) {
        Log.d("state", "state:" + state);
        if (!state) {
            onChannelClosed(new VDISocketLegacyVCIChannel(context, ""), null);
            // The channel list is taken before resumeImmediately, so the loop below works on the
            // channels that existed when the socket dropped.
            List<VCIChannelImpl> chenList = getLegacyVCIDetector().getAvailableChannels();
            getLegacyVCIDetector().resumeImmediately();
            for (VCIChannelImpl vciChannel : chenList) {
                if (vciChannel instanceof VDISocketLegacyVCIChannel) {
                    vciChannel.close();
                } else {
                    onChannelOpened(vciChannel);
                }
            }
        } else {
            onChannelOpened(new VDISocketLegacyVCIChannel(context, ""));
        }
    }

    @Override
    public void onChannelChanged(VCIChannelImpl oldChannel, VCIChannelImpl newChannel) {
        for (IApplicationContextCallback callback : this.callbacks) {
            try {
                callback.onChannelChanged(oldChannel, newChannel);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onDataStreamPageFinished() {
        for (IApplicationContextCallback callback : this.callbacks) {
            try {
                callback.onDataStreamPageFinished();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Has an empty body. onStart calls it directly when the network is already available at
     * startup.
     */
    @Override
    public void onNetworkAvailable() {
    }

    /**
     * Has an empty body; a network loss triggers no action in this class.
     */
    @Override
    public void onNetworkUnavailable() {
    }
}
