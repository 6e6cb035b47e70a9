/*
 * Runs diagnostic packages end to end and relays their results to a front-end callback. A run call
 * records VIN, report type, run mode and link-menu data on a shared ProcessorContext, then
 * requests the package information. setPackageInfo and setRunningPackage check the entry assembly,
 * dependencies, trial limit, DAVM service availability and VCI connection. They then start the
 * processing engine and hand the package to either the real or the dummy DAVM service. Service
 * notifications come back through the two onDiagnosticServiceResult methods, are parsed into
 * SharedMessage objects and fed to V1DiagnosisProcessor; an end message (type 14) stops the
 * engine. buildVCIIfNecessary probes tty, USB, socket and then Bluetooth channels, and the
 * channel-close callback arms a flag so that the next message stops a package whose VCI was lost.
 */
package com.draronex.appcore;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.common.VoltageModel;
import com.draronex.appcore.database.CdsReferenceValueDb;
import com.draronex.appcore.device.IUsbstateListener;
import com.draronex.appcore.diagnosis.DiagnosisProcessor;
import com.draronex.appcore.diagnosis.IDiagnosisExtraService;
import com.draronex.appcore.diagnosis.IDiagnosticToFrontEndCallback;
import com.draronex.appcore.diagnosis.ProcessorContext;
import com.draronex.appcore.diagnosis.PtEndProcessor;
import com.draronex.appcore.diagnosis.PtMsgProcessor;
import com.draronex.appcore.diagnosis.V1DiagnosisProcessor;
import com.draronex.appcore.diagnosis.message.DiagnosticMessage;
import com.draronex.appcore.diagnosis.message.EndMessage;
import com.draronex.appcore.diagnosis.message.MessageMessage;
import com.draronex.appcore.enhance.BLeVCIScanner;
import com.draronex.appcore.localpack.LocalPackageCache;
import com.draronex.appcore.recyclerview.activity.DataStreamActivityRpc;
import com.draronex.appcore.report.ReportManager;
import com.draronex.appcore.vci.VCIFirmwareUpgradeManager;
import com.draronex.dcloud.models.VCIVersionResult;
import com.draronex.diagnostic.dpack.PackageCacheFactory;
import com.draronex.diagnostic.fs.DiagnosticReportFileManager;
import com.draronex.diagnostic.fwcom.ArrayUtil;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;
import com.draronex.diagnostic.fwcom.bt.BluetoothManager;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.log.DeviceUtil;
import com.draronex.diagnostic.fwcom.servicedriver.ClientBaseImpl;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageManager;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.v1.LinkJsonFile;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.v1.LinkJsonItem;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyClientBaseImpl;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.diagnostic.fwcom.usb.UsbDeviceProvider;
import com.draronex.diagnostic.fwcom.vci.IVCIChannel;
import com.draronex.diagnostic.fwcom.vci.VCIChannelImpl;
import com.draronex.diagnostic.fwcom.vci.VCIDevice;
import com.draronex.legacycore.LegacyVCIDetector;
import com.draronex.legacycore.LegacyVCIDevice;
import com.draronex.legacycore.SharedMessage;
import com.draronex.legacycore.TtyLegacyVCIChannel;
import com.draronex.legacycore.USBLegacyVCIChannel;
import com.draronex.legacycore.UsbDeviceManager;
import com.draronex.settings.ApplicationSettings;
import com.draronex.settings.VCIProfile;
import com.draronex.settings.VCIProfileStorage;
import com.ralmezo.platform.ConnectState;
import com.ralmezo.platform.MyExport;
import com.ralmezo.umeng.UMengEvent;
import com.ralmezo.umeng.UMengHelper;

import io.netty.util.concurrent.DefaultEventExecutorGroup;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 类描述：诊断包运行者类
 */
public class DiagnosticPackageRunner implements LegacyVCIDevice.ILegacyVCIDeviceCallback, UsbDeviceProvider.IUsbDeviceReceiver, IDiagnosisExtraService, BLeVCIScanner.IBLeVCIScannerCallback {

    private static final String TAG = "DiagnosticRunner";

    /**
     * Shared state for the whole run. The constructor fills it, the run methods store VIN, mode,
     * report type and link data in it, and the processor below reads the same instance.
     */
    private ProcessorContext processorContext = new ProcessorContext();
    /**
     * Built on the same ProcessorContext instance, so everything the runner stores on
     * processorContext is visible to the processor without being passed again.
     */
    private V1DiagnosisProcessor processor = new V1DiagnosisProcessor(processorContext);
    /**
     * Process-wide device from LegacyVCIDevice.getInstance. Throughout this class a null channel
     * on it means no VCI is connected.
     */
    private LegacyVCIDevice vci;
    /**
     * Receives forwarded channel-open and firmware-progress events; every forward checks it for
     * null first.
     */
    private LegacyVCIDevice.ILegacyVCIDeviceCallback callback;
    private ApplicationContext applicationContext;
    private DiagnosticPackageManager diagnosticPackageManager;
    private Context context;
    /**
     * Armed by onChannelClosed after an IOException close of the current channel. The native
     * message handlers clear it with compareAndSet and stop the package after processing the next
     * non-end message, and an end message resets it.
     */
    private AtomicBoolean needEndWhenNextMessageArrived;
    private ApplicationSettings applicationSettings;
    private DAVMServiceClient davmService;
    /**
     * When true, the next onChannelClosed skips all disconnection handling and resets it to false.
     */
    private boolean isVCISwitched;
    private TryoutManager tryoutManager;
    /**
     * Created on first use in processBleVCIPreRun and set by onScanCompleted; the two flags are
     * reset to false after each scan so they can be reused.
     */
    private AtomicBoolean bleScanCompleted;
    private AtomicBoolean bleDeviceFound;

    /**
     * Id from the latest run request. setPackageInfo uses it as the fallback package and display
     * name when it has no package object or dependency list.
     */
    private String appId; // App ID
    /**
     * runTP sets this to false and the other run paths set it to true. setPackageInfo combines it
     * with the demo suffix, the exemption list and the tyre-pressure list.
     */
    private boolean needConnectVci = true; // 是否需要连接VCI，默认需要连接
    /**
     * Empty by default, so the case-insensitive exemption check in setPackageInfo matches no
     * package unless the array is replaced.
     */
    String[] notRequiredConnectVciPackage = new String[0]; // 不需要连接VCI的App列表。

    /**
     * Tags passed to getPackageInfo so the two kinds of lookup can be told apart: run uses
     * PRE_RUN_INVOKE_ID and the link-menu lookup uses FIND_LINK_MENU_PACK_INVOKE_ID.
     */
    public static final String PRE_RUN_INVOKE_ID = "DiagPackagePreRun";
    public static final String INVOKE_ID = "DiagnosticPackageRunner";
    public static final String FIND_LINK_MENU_PACK_INVOKE_ID = "FindLinkMenuPack";

    /**
     * Run modes stored on the context. runTP and runLinkEx also store mode 3 directly when a
     * vehsysid parameter parses as a long.
     */
    public static final int RUN_MODE_NORMAL = 0;
    /**
     * VIN码查询详细车型信息运行模式
     */
    public static final int RUN_MODE_VIN_DETAIL = 1;
    /**
     * 全盘扫描运行模式
     */
    public static final int RUN_MODE_AUTO_SCAN = 2;

    private CdsReferenceValueDb mCdsReferenceValueDb;

    /**
     * 诊断包运行者
     *
     * @param appicationContext    应用上下文
     * @param deviceCallback VCI设备的回调
     */
    public DiagnosticPackageRunner(ApplicationContext appicationContext, LegacyVCIDevice.ILegacyVCIDeviceCallback deviceCallback) {
        // The context is filled before the runner's own fields. Exactly one of the real or dummy
        // DAVM clients is stored on it, chosen by isUseDummyDavm. The event executor group has a
        // single executor, and reports are written under the external-storage report directory.
        processorContext.setApplicationContext(appicationContext);
        processorContext.setApplicationSettings(appicationContext.getEnvironmentBuilder().getEnvironment().getSettings());
        processorContext.setContext(appicationContext.getContext());
        processorContext.setDiagnosticPackageManager(appicationContext.getDiagnosticPackageManager());
        processorContext.setEventExecutors(new DefaultEventExecutorGroup(1));
        processorContext.setGlobalDiagnosticMessage(new DiagnosticMessage());
        processorContext.setReportManager(new ReportManager(DiagnosticReportFileManager.getExternalStorageReportDir(processorContext.getContext()), processorContext.getContext()));
        processorContext.setRunner(this);
        processorContext.setDummyDavmService(appicationContext.isUseDummyDavm());
        if (!appicationContext.isUseDummyDavm()) {
            processorContext.setDavmService(appicationContext.getDavmService());
        } else {
            processorContext.setDavmDummyServiceClient(appicationContext.getDavmDummyService());
        }
        processorContext.setExtraService(this);

        // Starts unarmed; only a channel close with an IOException arms it.
        needEndWhenNextMessageArrived = new AtomicBoolean(false);
        this.context = appicationContext.getContext();
        applicationContext = appicationContext;
        applicationSettings = appicationContext.getEnvironmentBuilder().getEnvironment().getSettings();
        callback = deviceCallback;
        diagnosticPackageManager = applicationContext.getDiagnosticPackageManager();
        davmService = applicationContext.getDavmService();
        // Removing before adding keeps this runner registered once on the device, so channel
        // events are not delivered to it twice.
        vci = LegacyVCIDevice.getInstance(context);
        vci.removeCallback(this);
        vci.addCallback(this);
        // Registers for USB enable and disable callbacks. Both handlers call usblistener without a
        // null check, so setUsbToFrontEndCallback must be called before a USB event can arrive.
        UsbDeviceManager.getInstance().addListener(this);
        // The trial allowance comes from the model profile and is checked by setRunningPackage on
        // devices that are not activated.
        tryoutManager = new TryoutManager(context, appicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getTryoutTimes());
        mCdsReferenceValueDb = new CdsReferenceValueDb(context);
    }

    public DAVMServiceClient getDavmService() {
        return davmService;
    }

    /**
     * Replaces only the runner's own field; processorContext keeps the service it was given in the
     * constructor.
     */
    protected void setDavmService(DAVMServiceClient svc) {
        davmService = svc;
    }

    public IDiagnosticToFrontEndCallback getDiagnosticToFrontEndCallback() {
        return processorContext.getDiagnosticToFrontEndCallback();
    }

    public void setDiagnosticToFrontEndCallback(IDiagnosticToFrontEndCallback context) {
        processorContext.setDiagnosticToFrontEndCallback(context);
    }

    private IUsbstateListener usblistener;

    public void setUsbToFrontEndCallback(IUsbstateListener context) {
        usblistener = context;
    }

    public ReportManager getReportManager() {
        return processorContext.getReportManager();
    }

    /**
     * 获得当前正在运行诊断包的诊断路径
     *
     * @return boolean
     */
    public boolean getDiagnosticPath() {
        // Returns the boolean result of the GET_DIAGNOSTIC_PATH control call, not a path. With the
        // real service it answers false unless both a package is running and the client exists;
        // the dummy service is asked unconditionally.
        if (!applicationContext.isUseDummyDavm()) {
            if (processorContext.getCurrentPackage() != null && davmService != null) {
                return davmService.control("GET_DIAGNOSTIC_PATH", null);
            }
            return false;
        } else {
            return applicationContext.getDavmDummyService().control("GET_DIAGNOSTIC_PATH", null);
        }
    }

    /**
     * 根据AppId运行诊断包
     *
     * @param appId App ID
     * @return boolean
     */
    public boolean run(String appId) {
        // Only issues a package-information request tagged PRE_RUN_INVOKE_ID; nothing in this
        // method starts the package. The method returns false only when the request itself is
        // refused.
        if (!diagnosticPackageManager.getPackageInfo(appId, PRE_RUN_INVOKE_ID)) {
            EndMessage endMessage = new EndMessage();
            // A refused lookup is reported as an end message: code 10112, report id -1, serialised
            // to JSON as the body of the global message with code 14, and posted straight to the
            // front end.
            endMessage.errorCode = 10112;
            endMessage.errorText = "R.text.CannotGetPackageInformation";
            endMessage.reportId = -1;
            processorContext.getGlobalDiagnosticMessage().setAppId(appId);
            processorContext.getGlobalDiagnosticMessage().setBody(JSON.toJSONString(endMessage));
            processorContext.getGlobalDiagnosticMessage().setCode(14);
            postDiagnositcMessageToFrontEndDirectly(processorContext.getGlobalDiagnosticMessage());
            return false;
        }
        return true;
    }

    /**
     * 运行诊断包增强版，将VIN码、TYPE码与诊断包AppId分离出来，
     * 该版本支持诊断列表。
     *
     * @param appId  App ID
     * @param mode   运行模式
     * @param params 诊断软件需要传递的参数,0为 VIN码，1为报告类型，2为 vehsysid（用于查本地cds），3为 联动菜单
     * @return boolean
     */
    public boolean runEx(String appId, int mode, String[] params) {
        // Delegates with an empty link-menu id, so runLinkEx clears any link target left over from
        // an earlier run.
        needConnectVci = true;
        return runLinkEx(appId, "", mode, params);
    }

    /**
     * 运行胎压诊断包（低频胎压、  高频胎压）
     *
     * @param appId            App ID
     * @param vin              VIN码
     * @param vehicleInfo      车型信息
     * @param TPMSRunParameter 胎压运行参数
     * @param vehSysId         车型系统ID
     * @param params           其他参数,1为报告类型，2为 vehsysid
     * @return 是否执行成功
     */
    public boolean runTP(String appId, String vin, String vehicleInfo, String TPMSRunParameter, String vehSysId, String[] params) {
        // Tyre-pressure runs skip VCI connection. VIN, vehicle info and the TPMS parameter are
        // stored before the lookup so the processor can read them once the package starts.
        needConnectVci = false;//低频/高频胎压不需要连VCI,
        this.appId = appId;
        needEndWhenNextMessageArrived.set(false);
        processorContext.setLinkMenu(null);
        processorContext.setMotorDir(null);
        processorContext.setVehicleInfo(vehicleInfo);
        processorContext.setTPMSRunParameter(TPMSRunParameter);
        processorContext.setPackageIdInLinkMenu(null);
        processorContext.setCurrentRunMode(RUN_MODE_NORMAL);
        // When vehSysId is empty, the value stored by an earlier run stays on the context unless
        // params[2] replaces it.
        processorContext.setCurrentVin(vin);
        if (!TextUtils.isEmpty(vehSysId)) {
            processorContext.setVehSysId(Long.valueOf(vehSysId));
        }
        // Same layout as normal mode, without the VIN: params[1] is the report type and params[2]
        // a vehsysid. For example {"", "R1", "42"} gives report type R1, vehSysId 42 and mode 3; a
        // non-numeric "4x" gives vehSysId 0 and mode 0.
        if (params != null && params.length > 0) {
            if (params.length > 1) {
                processorContext.setReportType(params[1]);
            }
            // Parsing params[2] is the only step here that catches NumberFormatException; on
            // failure the id becomes 0 and the mode stays normal.
            if (params.length > 2 && !TextUtils.isEmpty(params[2])) {
                try {
                    processorContext.setVehSysId(Long.valueOf(params[2]));
                    processorContext.setCurrentRunMode(3);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    processorContext.setVehSysId(0L);
                }
            }
        }
        return run(appId);
    }

    /**
     * 运行诊断包联动版
     *
     * @param appId               App ID
     * @param packageIdInLinkMenu 联动菜单列表的App ID
     * @param mode                运行模式
     * @param params              诊断软件需要传递的参数,0为 VIN码，1为报告类型，2为 vehsysid（用于查本地cds），3为 联动菜单
     * @return 是否执行成功
     */
    public boolean runLinkEx(String appId, String packageIdInLinkMenu, int mode, String[] params) {
        // Each call resets the end flag, link menu, motor directory and link id, so state from the
        // previous package cannot leak into this one.
        this.appId = appId;
        needConnectVci = true; // 诊断包默认需要连接VCI
        needEndWhenNextMessageArrived.set(false);
        processorContext.setLinkMenu(null);
        processorContext.setMotorDir(null);
        processorContext.setPackageIdInLinkMenu(null);
        // A non-empty id makes setPackageInfo treat the looked-up package as a host and run this
        // linked package through it.
        if (!TextUtils.isEmpty(packageIdInLinkMenu)) {
            processorContext.setPackageIdInLinkMenu(packageIdInLinkMenu);
        }
        switch (mode) {
            // params must be non-null and hold the VIN at index 0; the report type is optional at
            // index 1.
            case RUN_MODE_VIN_DETAIL: {
                processorContext.setCurrentRunMode(RUN_MODE_VIN_DETAIL);
                if (params.length > 1) {
                    processorContext.setReportType(params[1]);
                }
                return runForVinDetail(appId, params[0]);
            }
            // The auto-scan layout differs from normal mode: 0 is the VIN, 1 the scan file path, 2
            // the report type and 3 optional VIN detail text. At least two elements are required.
            case RUN_MODE_AUTO_SCAN: {
                processorContext.setCurrentRunMode(RUN_MODE_AUTO_SCAN);
                if (params.length > 2) {
                    processorContext.setReportType(params[2]);
                }
                return runForAutoScan(appId, params[0], params[1], params.length > 3 ? params[3] : null);
            }
            // Normal mode accepts null or empty params and then runs with only the app id.
            case RUN_MODE_NORMAL:
            default: {
                processorContext.setCurrentRunMode(RUN_MODE_NORMAL);
                if (params != null && params.length > 0) {
                    processorContext.setCurrentVin(params[0]);
                    if (params.length > 1) {
                        processorContext.setReportType(params[1]);
                    }
                    if (params.length > 2 && !TextUtils.isEmpty(params[2])) {
                        try {
                            processorContext.setVehSysId(Long.valueOf(params[2]));
                            processorContext.setCurrentRunMode(3);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            processorContext.setVehSysId(0L);
                        }
                    }
                    // A link menu given here takes precedence: setPackageInfo reads link.json only
                    // while the context has no menu.
                    if (params.length > 3 && !TextUtils.isEmpty(params[3])) {
                        processorContext.setLinkMenu(params[3]);
                    }
                }
                return run(appId);
            }
        }
    }

    /**
     * Stores the VIN as the current one before the lookup; the run mode has already been set by
     * runLinkEx.
     */
    private boolean runForVinDetail(String appId, String vin) {
        needConnectVci = true;
        processorContext.setCurrentVin(vin);
        return run(appId);
    }

    /**
     * Empty detail text stores null, which also clears detail information kept from an earlier
     * auto scan.
     */
    private boolean runForAutoScan(String appId, String vin, String scanFilePath, String vinDetailInfo) {
        needConnectVci = true; // 全盘扫描是需要连接VCI的
        processorContext.setCurrentVin(vin);
        processorContext.setCurrentScanPath(scanFilePath);
        ProcessorContext.VinDetailVehicleInformation vinDetailVehicleInformation = null;
        if (!TextUtils.isEmpty(vinDetailInfo)) {
            vinDetailVehicleInformation = ProcessorContext.VinDetailVehicleInformation.parseFromText(vinDetailInfo);
        }
        processorContext.setVinDetailVehicleInformation(vinDetailVehicleInformation);
        return run(appId);
    }

    /**
     * 运行VIN码扫描
     *
     * @return 是否执行成功
     */
    public boolean runVinScan() {
        // Builds an in-memory package with the fixed id LXH_VINSCAN. isVirtualPackage exempts it
        // from the install-path checks, and setRunningPackage replaces its entry assembly with the
        // value from startLogTraceIfNecessary.
        UMengHelper.onEvent(UMengEvent.DiagAutoScanA);
        DiagnosticPackageInfo pack = new DiagnosticPackageInfo();
        pack.setApplicationId("LXH_VINSCAN");
        pack.setDescription("This is a virtual package for scanning vin of vehicle.");
        pack.setSelectedCulture(applicationSettings.getUserProfile().getCulture());
        pack.setSchema("SchemaV1");
        pack.setVersionCode(1);
        pack.setVersionName("V1.0.0");
        pack.setText("VINSCAN");
        processorContext.setReportType("VINSCAN");
        processorContext.setCurrentPackage(pack);
        // runCurrentPackage returns false without posting anything when no channel could be built,
        // so the ConnectVCI end message below supplies the front-end notice.
        boolean runVinScan = runCurrentPackage();
        UMengHelper.onEvent(runVinScan ? UMengEvent.DiagAutoScanAOK : UMengEvent.DiagAutoScanAFail);

        //检查是否连接VCI
        if (vci.getChannel() == null) {
            // Code 10111 is paired with R.text.ConnectVCI here and in setPackageInfo.
            EndMessage endMessage = new EndMessage();
            endMessage.errorCode = 10111;
            endMessage.errorText = "R.text.ConnectVCI";
            endMessage.reportId = -1;
            processorContext.getGlobalDiagnosticMessage().setAppId(pack.getApplicationId());
            processorContext.getGlobalDiagnosticMessage().setBody(JSON.toJSONString(endMessage));
            processorContext.getGlobalDiagnosticMessage().setCode(14);
            postDiagnositcMessageToFrontEndDirectly(processorContext.getGlobalDiagnosticMessage());
        }
        return runVinScan;
    }

    public boolean runSelfTest() {
        //等待上一次的诊断包结束
        if (processorContext.getCurrentPackage() != null) {
            // Polls up to 100 times at 50 ms, about 5 seconds, for the previous package to clear.
            // If it is still set afterwards, the self test proceeds anyway and only logs the fact.
            int times = 100;//最多5秒
            while (processorContext.getCurrentPackage() != null && times-- > 0) {
                MiscUtils.sleep(50);
            }
        }
        if (processorContext.getCurrentPackage() != null) {
            Log.e(TAG, ">>>>>>>>>>>>>上一次的诊断包未结束....");
        }
        //运行自检
        Log.e(TAG, ">>>>>>>>>>>>>开始自检....");
        // Virtual self-test package; its keywords carry the model profile's self-test list.
        DiagnosticPackageInfo pack = new DiagnosticPackageInfo();
        pack.setApplicationId("LXH_SELFTEST");
        pack.setDescription("This is a virtual package for self testing of vci.");
        pack.setSelectedCulture(applicationSettings.getUserProfile().getCulture());
        pack.setSchema("SchemaV1");
        pack.setKeywords(applicationSettings.getModelProfile().getSelfTestList());
        // The connection is built before the package is made current, so a failed connection
        // leaves the previous current package in place.
        buildVCIIfNecessary(false, pack);
        //检查是否连接VCI
        if (vci.getChannel() == null) {
            Log.e(TAG, ">>>>>>>>>>>>this.vci.getChannel() == null");
            if (applicationSettings.getModelProfile().getBleVCI()) {
                BluetoothManager.enableBluetoothAdapterIfNecessary();
            } else {
                BluetoothManager.enableBluetoothAdapterIfNecessary();
            }
            // No end message is posted for a missing VCI here; callers only get false.
            return false;
        } else {
            processorContext.setCurrentPackage(pack);
            return setRunningPackage(pack);
        }
    }

    /**
     * Stops the service only while the self-test package is current, and unlike forceStop it
     * leaves that package set on the context.
     */
    public void stopSelfTest() {
        Log.d("DiagnosticRunner", " stop SelfTest");
        if (processorContext != null && processorContext.getCurrentPackage() != null) {
            if (processorContext.getCurrentPackage().getApplicationId().equals("LXH_SELFTEST")) {
                if (!applicationContext.isUseDummyDavm()) {
                    davmService.stop(true);
                } else {
                    applicationContext.getDavmDummyService().stop(true);
                }
            }
        }
    }

    /**
     * Shared by runVinScan. The package must already be stored on the context, because both the
     * VCI build and setRunningPackage read it from there.
     */
    private boolean runCurrentPackage() {
        buildVCIIfNecessary(false, processorContext.getCurrentPackage());
        //检查是否连接VCI
        if (vci.getChannel() == null) {
            Log.e(TAG, ">>>>>>>>>>>>this.vci.getChannel() == null");
            if (applicationSettings.getModelProfile().getBleVCI()) {
                BluetoothManager.enableBluetoothAdapterIfNecessary();
            } else {
                BluetoothManager.enableBluetoothAdapterIfNecessary();
            }
            return false;
        } else {
            return setRunningPackage(processorContext.getCurrentPackage());
        }
    }

    /**
     * 停止执行诊断包
     *
     * @return 是否成功停止
     */
    public boolean forceStop() {
        // Returns false when nothing is running, and with the real service also when no client
        // exists. Otherwise it returns the result of stop(true).
        if (!applicationContext.isUseDummyDavm()) {
            if (processorContext.getCurrentPackage() == null || davmService == null) {
                return false;
            }
            // Only the self-test package is cleared from the context at once; other packages stay
            // current until the stop is processed elsewhere.
            if (processorContext.getCurrentPackage().getApplicationId().equals("LXH_SELFTEST")) {
                processorContext.setCurrentPackage(null);
            }
            return davmService.stop(true);
        } else {
            if (processorContext.getCurrentPackage() == null) {
                return false;
            }
            if (processorContext.getCurrentPackage().getApplicationId().equals("LXH_SELFTEST")) {
                processorContext.setCurrentPackage(null);
            }
            return applicationContext.getDavmDummyService().stop(true);
        }
    }

    /**
     * 返回上一页
     *
     * @return 是否成功返回
     */
    public boolean back() {
        // Sends user event 0xFFFC with no parameters. onChannelClosed uses this to step back
        // before it stops a package.
        return select(65532, null);//0xFFFC
    }

    public boolean backEx(int ptType) {
        return selectEx(ptType, 65532, null);//0xFFFC
    }


    /**
     * 选择当前诊断方法项作为接下来的动作
     *
     * @param eventType  UserEvent
     * @param parameters 操作参数
     * @return 是否成功选择
     */
    public boolean select(int eventType, int[] parameters) {
        // Converts each int to its decimal string, so {3, 17} becomes {"3", "17"}. A null or empty
        // array becomes null parameters.
        return selectList(eventType, 0, parameters);
    }

    public boolean selectEx(int ptType, int eventType, int[] parameters) {
        return selectListEx(ptType, eventType, 0, parameters);
    }


    /**
     * 多行列表选择当前诊断方法项作为接下来的动作
     *
     * @param eventType     UserEvent
     * @param selectedIndex 选中项的 index（从 0 开始）
     * @param parameters    操作参数
     * @return 是否成功选择
     */
    public boolean selectList(int eventType, int selectedIndex, int[] parameters) {
        String[] params = null;
        if (parameters != null && parameters.length > 0) {
            params = new String[parameters.length];
            for (int i = 0; i < parameters.length; i++) {
                params[i] = String.valueOf(parameters[i]);
            }
        }

        return input(eventType, params);
    }

    /**
     * Same conversion as selectList, then forwarded through inputEx with the extra ptType value.
     */
    public boolean selectListEx(int ptType, int eventType, int selectedIndex, int[] parameters) {
        String[] params = null;
        if (parameters != null && parameters.length > 0) {
            params = new String[parameters.length];
            for (int i = 0; i < parameters.length; i++) {
                params[i] = String.valueOf(parameters[i]);
            }
        }

        return inputEx(ptType, eventType, params);
    }

    /**
     * 运行诊断包
     *
     * @param eventType  UserEvent
     * @param parameters 诊断软件需要传递的参数
     * @return 是否成功执行
     */
    public boolean input(int eventType, String[] parameters) {
        // Returns false only when no package is current. Otherwise the input is handed to the
        // processor, and true means it was accepted, not that it has run.
        if (processorContext.getCurrentPackage() == null) {
            return false;
        } else {
            DiagnosisProcessor.UserInput input = new DiagnosisProcessor.UserInput(eventType, parameters);
            processor.userInput(input);
            return true;
        }
    }

    public boolean inputEx(int ptType, int eventType, String[] parameters) {
        if (processorContext.getCurrentPackage() == null) {
            return false;
        } else {
            DiagnosisProcessor.UserInput input = new DiagnosisProcessor.UserInput(ptType, eventType, parameters);
            processor.userInput(input);
            return true;
        }
    }

    /**
     * 启动数据流动态记录
     *
     * @return 是否成功启动
     */
    public boolean startDataStreamRecord() {
        // The four data-stream calls act only while the processor reports itself alive; otherwise
        // they return false or null, or do nothing.
        if (processor != null && processor.isAlive()) {
            return processor.startDataStreamRecord();
        }
        return false;

    }

    /**
     * 停止数据流动态记录
     */
    public void stopDataStreamRecord() {
        if (processor != null && processor.isAlive()) {
            processor.stopDataStreamRecord();
        }
    }

    /**
     * 开始数据流导出
     *
     * @param dsName 数据流名称
     * @return boolean
     */
    public boolean startDataStreamExport(String dsName) {
        if (processor != null && processor.isAlive()) {
            return processor.startDataStreamExport(dsName);
        }
        return false;
    }

    /**
     * 停止数据流导出
     *
     * @return 导出结果
     */
    public String stopDataStreamExport() {
        if (processor != null && processor.isAlive()) {
            return processor.stopDataStreamExport();
        }
        return null;
    }

    public VoltageModel.Voltage getVoltage() {
        // Reads voltages only while a VCI is stored on the context and is neither closing nor
        // closed; otherwise it returns null.
        if (processorContext != null && processorContext.getVci() != null && processorContext.getVci().getState() != VCIDevice.VCIDeviceState.Closing && processorContext.getVci().getState() != VCIDevice.VCIDeviceState.Closed) {
            VoltageModel.Voltage voltage = new VoltageModel.Voltage();
            // A null pin reading becomes an empty array, so callers always get a non-null pin
            // array.
            short[] pinVoltage = MyExport.shareReadPinVoltage();
            voltage.setPinVoltage(pinVoltage == null ? new short[0] : pinVoltage);
            // The first element of the pair says whether the reading is valid. When it is false,
            // the vehicle voltage is stored as null rather than as a number.
            Pair<Boolean, Short> vehicleVoltage = MyExport.readVehicleVoltage();
            if (vehicleVoltage.first) {
                voltage.setVehicleVoltage(vehicleVoltage.second);
            } else {
                voltage.setVehicleVoltage(null);
            }
            return voltage;
        }
        return null;
    }

    /**
     * 获取诊断包的ProcessorContext
     *
     * @return 返回ProcessorContext对象
     */
    public ProcessorContext getProcessorContext() {
        return this.processorContext;
    }

    /**
     * 获取试用管理器
     *
     * @return 返回当前试用管理器
     */
    public TryoutManager getTryoutManager() {
        return tryoutManager;
    }

    public CdsReferenceValueDb getCdsReferenceValueDb() {
        return this.mCdsReferenceValueDb;
    }

    /**
     * Rejects a package only on an arm64-capable model running on an arm64 device with a non-empty
     * entry path. For "/p/BMW/V1/libscan.so" it requires "/p/BMW/V1/libscan_x64.so" to exist; in
     * every other case it approves.
     */
    private boolean checkPackageInfo(String entryAssemblyPath) {
        boolean approve = true;
        // 支持arm64时，检查诊断包目录下是否存在64位的libscan
        if (getProcessorContext().getApplicationSettings().getModelProfile().getSupportArm64()) {
            if (MiscUtils.isArm64() && !TextUtils.isEmpty(entryAssemblyPath)) {
                String assemblyDir = new File(entryAssemblyPath).getParent();
                if (!assemblyDir.endsWith(File.separator)) {
                    assemblyDir += File.separator;
                }
                approve = new File(assemblyDir + "libscan_x64.so").exists();
            }
        }
        return approve;
    }

    /**
     * 设置诊断包的信息，检查依赖包和VCI连接后运行诊断包
     *
     * @param pack 诊断包的信息对象
     */
    public void setPackageInfo(DiagnosticPackageInfo pack) {
        // Entry point that receives the package information and decides between redirecting to a
        // link package, running, or posting an end message. It always clears the data-stream
        // activity flag first.
        DataStreamActivityRpc.setShowDataStreamActivity(false);
        String packageIdList = null;
        boolean isReady = false;
        boolean packageMissing = false; // 诊断包或依赖包缺失
        // Defaults reported when the package is null or fails the architecture check; later
        // branches overwrite them for VCI errors.
        int errorCode = 10113;
        String errorText = "R.text.DiagnosticPackageNotFound";
        if (pack != null) {
            if (checkPackageInfo(pack.getEntryAssembly())) {
                boolean dependenciesReady;
                // 找到对应的联动菜单包
                String packageIdInLinkMenu = processorContext.getPackageIdInLinkMenu();
                // When a link target is pending and this package is not it, this package is the
                // host. Its link.json supplies the menu, it is recorded as the current link
                // package, and the target is looked up instead, with no end message posted.
                if (!TextUtils.isEmpty(packageIdInLinkMenu)) {
                    //判断是否联动菜单包，需要比较两个packageId
                    if (!pack.getApplicationId().equals(packageIdInLinkMenu)) {
                        // The menu is read from the file only when runLinkEx did not already
                        // receive one in params[3].
                        if (TextUtils.isEmpty(processorContext.getLinkMenu())) {
                            // For install path "/p/BENZ" and version "V2" the directory is
                            // "/p/BENZ/V2/", and link.json is read beneath it.
                            String motorDir = pack.getInstallPath() + "/" + pack.getVersionName() + "/";
                            LinkJsonFile linkJsonFile = new LinkJsonFile(motorDir + "/link.json");
                            LinkJsonItem item = linkJsonFile.getItemByPackageId(processorContext.getPackageIdInLinkMenu());
                            if (item != null) {
                                processorContext.setLinkMenu(item.getMenu());
                            }
                        }
                        processorContext.setCurrentLinkPackage(pack);
                        // 运行联动菜单中的诊断包
                        run(processorContext.getPackageIdInLinkMenu());
                        return;
                    } else {
                        // The target itself has arrived, so its motor directory is recorded and
                        // its dependencies are taken as ready without checking them.
                        String motorDir = pack.getInstallPath() + "/" + pack.getVersionName() + "/";
                        processorContext.setMotorDir(motorDir);
                        dependenciesReady = true;
                    }
                } else if (pack.getDependencies() == null || pack.getDependencies().length <= 0) {
                    dependenciesReady = true;
                } else {
                    String motorDir = pack.getInstallPath() + "/" + pack.getVersionName() + "/";
                    processorContext.setMotorDir(motorDir);
                    // Only a single dependency is looked up in the culture-specific package cache;
                    // with two or more, readiness is assumed.
                    if (pack.getDependencies().length == 1) {
                        dependenciesReady = PackageCacheFactory.buildFilePackageCacheEx(pack.getSelectedCulture(), processorContext.getContext())
                                .hasPackageByCulture(pack.getSelectedCulture(), pack.getDependencies()[0]);
                    } else {
                        dependenciesReady = true;
                    }
                }

                // Both conditions must hold; a failure on either one is reported as a missing
                // package together with its dependency list.
                if (dependenciesReady && FileUtils.fileExists(pack.getEntryAssembly())) { //诊断包已经存在，运行诊断包
                    // The VCI device is given the entry assembly path before any connection is
                    // attempted.
                    vci.setDiagnosisApp(pack.getEntryAssembly());

                    // 演示包和免连接列表中的诊断包不需要连接VCI
                    boolean needConnectVci = this.needConnectVci && !pack.getApplicationId().toLowerCase().endsWith("demo")
                            && !ArrayUtil.containsIgnoreCase(notRequiredConnectVciPackage, pack.getApplicationId());
                    // ERROR_NONE stays in place when no connection is attempted, so packages that
                    // skip the VCI cannot get the configuration error.
                    ConnectState connectState = ConnectState.ERROR_NONE;
                    // Ids in the local tyre-pressure list skip the VCI regardless of how they were
                    // started.
                    if (ArrayUtil.containsIgnoreCase(LocalPackageCache.TPMS, pack.getApplicationId())) {
                        needConnectVci = false; // 胎压包不需要连接VCI。
                    }
                    // The detector's connection state is returned here and picks between the two
                    // VCI error codes below.
                    if (needConnectVci) {
                        connectState = buildVCIIfNecessary(false, pack);
                    }

                    // 检查是否连接VCI
                    if (vci.getChannel() == null && needConnectVci) {
                        // A missing channel is only an error when a connection was needed. A
                        // non-ERROR_NONE detector state gives 10118 with VciConfigNotFound;
                        // otherwise the result is 10111 with ConnectVCI.
                        BluetoothManager.enableBluetoothAdapterIfNecessary();
                        errorCode = 10111;
                        if (connectState != ConnectState.ERROR_NONE) {
                            errorCode = 10118; // VCI配置文件错误
                            errorText = "R.text.VciConfigNotFound";
                        } else {
                            errorText = "R.text.ConnectVCI";
                        }
                    } else {
                        // setRunningPackage posts its own end message on failure, so isReady is
                        // set regardless of its result and the block below does not post a second
                        // message.
                        setRunningPackage(pack);
                        UMengHelper.onEvent(UMengEvent.OpenDiagDemo);
                        isReady = true;
                    }
                } else {
                    packageMissing = true;
                }
            } else {
                packageMissing = true;
            }
        }

        // Builds the list of missing ids. Dependencies {"A", "B"} produce ",A,B", and the leading
        // comma is removed to give "A,B". A package without dependencies reports its own id.
        if (!isReady) {
            if (packageMissing) {
                if (pack.getDependencies() != null) {
                    StringBuilder dependencies = new StringBuilder();
                    for (String dependencie : pack.getDependencies()) {
                        dependencies.append(",").append(dependencie);
                    }
                    packageIdList = dependencies.toString();
                    if (!TextUtils.isEmpty(packageIdList)) {
                        packageIdList = packageIdList.substring(1);
                    }
                } else {
                    packageIdList = pack.getApplicationId();
                }
            }

            EndMessage endMessage = new EndMessage();
            endMessage.errorCode = errorCode;
            endMessage.errorText = errorText;
            endMessage.reportId = -1;
            // With no list, the name falls back to the id from the latest run request.
            endMessage.data.packageName = TextUtils.isEmpty(packageIdList) ? appId : packageIdList;
            endMessage.data.showName = pack == null ? endMessage.data.packageName : pack.getText();
            // When remote package states are known, the display name is replaced by the remote
            // selection name of the first listed id, e.g. "A" from "A,B". When they are not, the
            // package text or the app id is used.
            Map<String, DiagnosticPackageUpdaterManager.RemotePackageState> map =
                    applicationContext.getDiagnosticPackageUpdaterManager().getAllRemotePackageStates();
            if (map != null && map.size() > 0) {
                String[] file = endMessage.data.packageName.contains(",") ?
                        endMessage.data.packageName.split(",") : new String[]{endMessage.data.packageName};
                if (map.containsKey(file[0])) {
                    endMessage.data.showName = map.get(file[0]).getRemotePackage().SelName;
                }
            } else {
                endMessage.data.showName = pack == null ? appId : pack.getText();
            }
            // Reports under the package id when there is one, otherwise under the requested id.
            processorContext.getGlobalDiagnosticMessage().setAppId(pack == null ? appId : pack.getApplicationId());
            processorContext.getGlobalDiagnosticMessage().setBody(JSON.toJSONString(endMessage));
            processorContext.getGlobalDiagnosticMessage().setCode(14);
            postDiagnositcMessageToFrontEndDirectly(processorContext.getGlobalDiagnosticMessage());
        }

    }

    /**
     * 设置正在运行的诊断包
     *
     * @param pack 诊断包的信息对象
     * @return 是否成功设置
     */
    public boolean setRunningPackage(DiagnosticPackageInfo pack) {
        // The package becomes current before any check, so it stays on the context even when a
        // check below fails.
        processorContext.setCurrentPackage(pack);
        boolean success = true;
        boolean canRun = true;
        int errorCode = 0;
        String errorText = "";
        String packageIdList = "";
        boolean endOfTryOut = false;

        // The trial limit applies only to devices that are not activated, and it is checked before
        // service availability.
        if (!DeviceCompat.isActivated(context) && tryoutManager.hasLimited("ANY_DIAGNOSIS_PACKAGE")) {
            endOfTryOut = true;
            canRun = false;
        }
        if (endOfTryOut) {
            errorCode = 10115;
            errorText = "R.text.TRYOUTLIMITED";
        } else {
            // The real service needs both a client and the environment flag; the dummy service
            // needs only the flag. Either failure gives 10114.
            if (!applicationContext.isUseDummyDavm()) {
                if (davmService == null || !applicationContext.getEnvironmentBuilder().getEnvironment().isDavmServiceAvailable()) {
                    canRun = false;
                    errorCode = 10114;
                    errorText = "R.text.DAVMServiceUnavailable";
                    Log.i(TAG, "davm service unavailable,please wait... ");
                }
            } else {
                if (!applicationContext.getEnvironmentBuilder().getEnvironment().isDavmServiceAvailable()) {
                    canRun = false;
                    errorCode = 10114;
                    errorText = "R.text.DAVMServiceUnavailable";
                    Log.i(TAG, "davm service unavailable,please wait... ");
                }
            }
            if (canRun) {
                boolean pathEstsblished = true;
                boolean assembilyEstasblished = true;
                if (pack != null) {
                    // The LXH_VINSCAN and LXH_SELFTEST packages skip every file check.
                    if (!isVirtualPackage(pack.getApplicationId())) {
                        if (TextUtils.isEmpty(pack.getInstallPath()) || !new File(pack.getInstallPath()).exists()) {
                            pathEstsblished = false;
                        } else {
                            // A missing entry assembly counts as a missing package (10113) for
                            // ordinary packages. For link packages, whose entry lives in another
                            // package's directory, it becomes a missing master package (10117).
                            if (!isLinkPackage(pack)) { //非联动菜单包
                                if (TextUtils.isEmpty(pack.getEntryAssembly()) || !new File(pack.getEntryAssembly()).exists()) {
                                    pathEstsblished = false;
                                }
                            } else {
                                if (TextUtils.isEmpty(pack.getEntryAssembly()) || !new File(pack.getEntryAssembly()).exists()) {
                                    assembilyEstasblished = false;
                                }
                            }
                        }
                    }
                } else {
                    pathEstsblished = false;
                }

                // A missing install path takes priority over a missing master assembly, because
                // the path check comes first.
                if (pack == null || !pathEstsblished || !assembilyEstasblished) {
                    canRun = false;
                    if (!pathEstsblished) {
                        errorCode = 10113;
                        errorText = "R.text.DiagnosticPackageNotFound";
                        packageIdList = pack == null ? "" : pack.getApplicationId();
                    } else if (!assembilyEstasblished) {
                        // The reported id is taken from the entry path, so it names the master
                        // package rather than this one.
                        errorCode = 10117;
                        errorText = "R.text.MasterDiagnosticPackageNotFound";
                        // For "/p/BENZ/V2/libscan.so" this yields "BENZ"; any other file name
                        // gives an empty id.
                        packageIdList = pack == null ? "" : parsePackageIdFromPath(pack.getEntryAssembly());
                    }
                    // 卸载缺失的诊断包并加入升级缓存
                    if (pack != null && !TextUtils.isEmpty(packageIdList) && applicationContext.getEnvironmentBuilder().getEnvironment().isDpackServiceAvailable()) {
                        // When the package service is available, the missing id is uninstalled and
                        // queued for upgrade; an empty id skips both steps.
                        applicationContext.getDiagnosticPackageManager().uninstall(packageIdList);
                        applicationContext.getDiagnosticPackageUpdaterManager().addPackageToUpgradeCache(packageIdList);
                    }
                } else {
                    // Success path; the order matters because the engine must be open before the
                    // service starts producing notifications.
                    Log.i(TAG, "start to run " + pack.getApplicationId());
                    // Clears the disconnection reason stored by an earlier onChannelClosed so it
                    // is not reported for this run.
                    processorContext.setExternalStopReason(null);
                    // Opens the processor and context and may download firmware before the package
                    // is handed to the service.
                    startProcessEngine();

                    // The virtual VIN-scan package gets its entry assembly from the log trace
                    // started here.
                    if (pack.getApplicationId().equals("LXH_VINSCAN")) {
                        pack.setEntryAssembly(processorContext.startLogTraceIfNecessary());
                    }

                    // Exactly one client receives the package, chosen by the same dummy flag as in
                    // the constructor.
                    if (!applicationContext.isUseDummyDavm()) {
                        davmService.run(pack);
                    } else {
                        applicationContext.getDavmDummyService().run(pack);
                    }
                    applicationContext.getDiagnosticPackageManager().registerPackageLaunched(pack.getApplicationId());
                    processorContext.getGlobalDiagnosticMessage().setAppId(pack.getApplicationId());

                }
            }
        }

        // Failures post an end message whose app id is empty, with the error chosen above and any
        // package id collected.
        if (!canRun) {
            success = false;
            EndMessage endMessage = new EndMessage();
            endMessage.errorCode = errorCode;
            endMessage.errorText = errorText;
            endMessage.reportId = -1;
            endMessage.data.packageName = packageIdList;
            endMessage.data.showName = pack == null ? endMessage.data.packageName : pack.getText();
            processorContext.getGlobalDiagnosticMessage().setAppId("");
            processorContext.getGlobalDiagnosticMessage().setBody(JSON.toJSONString(endMessage));
            processorContext.getGlobalDiagnosticMessage().setCode(14);
            postDiagnositcMessageToFrontEndDirectly(processorContext.getGlobalDiagnosticMessage());
        }
        return success;
    }

    /**
     * Waits for the Bluetooth adapter, scans for a BLE VCI and, if one is found, builds the
     * connection before running the package.
     */
    private void processBleVCIPreRun(DiagnosticPackageInfo pack) {
        if (bleScanCompleted == null) {
            bleScanCompleted = new AtomicBoolean(false);
        }
        if (bleDeviceFound == null) {
            bleDeviceFound = new AtomicBoolean(false);
        }
        BluetoothManager.enableBluetoothAdapterIfNecessary();
        // The adapter is polled every 500 ms for at most 10 seconds; the scan starts even if the
        // adapter never comes on.
        long now = System.currentTimeMillis();

        // 最多等待10秒蓝牙开启
        while (!BluetoothManager.isBluetoothAdapterEnabled() && (System.currentTimeMillis() - now) / 1000 < 10) {
            MiscUtils.sleep(500);
        }


        applicationContext.getBLeVCIScanner().addListener(this);
        boolean success = applicationContext.getBLeVCIScanner().start();
        // After a successful start, the thread loops until onScanCompleted sets bleScanCompleted.
        // The listener is removed after that.
        Log.d(TAG, "start ble scan " + success);
        while (success && !bleScanCompleted.get()) ;
        Log.d(TAG, "ble scan completed,vci found result " + bleDeviceFound.get());
        applicationContext.getBLeVCIScanner().removeListener(this);
        if (bleDeviceFound.get()) {
            buildVCIIfNecessary(false, pack);
        }

        // Both flags are reset so the next scan starts from false.
        bleDeviceFound.set(false);
        bleScanCompleted.set(false);

        success = true;
        int errorCode = 0;
        String errorText = "";
        if (vci == null) {
            success = false;
            errorCode = 10111;
            errorText = "R.text.ConnectVCI";
        } else {
            setRunningPackage(pack);
        }

        if (!success) {
            EndMessage endMessage = new EndMessage();
            endMessage.errorCode = errorCode;
            endMessage.errorText = errorText;
            endMessage.reportId = -1;
            processorContext.getGlobalDiagnosticMessage().setAppId(pack == null ? "unknown" : pack.getApplicationId());
            processorContext.getGlobalDiagnosticMessage().setBody(JSON.toJSONString(endMessage));
            processorContext.getGlobalDiagnosticMessage().setCode(14);
            postDiagnositcMessageToFrontEndDirectly(processorContext.getGlobalDiagnosticMessage());
        }
    }

    /**
     * 诊断服务回调
     *
     * @param client       诊断包服务客户端
     * @param notification DAVM通知对象
     */
    public void onDiagnosticServiceResult(ClientBaseImpl<?, ?> client, ServiceInvokeNotification notification) {
        // The casts require the real DAVM client and notification types; the running package is
        // read from the client itself.
        DAVMNotification dAVMNotification = (DAVMNotification) notification;
        DAVMServiceClient serviceClient = (DAVMServiceClient) client;
        processDiagnosticMessage(serviceClient, serviceClient.getRunningPackage(), dAVMNotification);
    }

    /**
     * 测试诊断服务回调
     *
     * @param client       测试诊断包服务客户端
     * @param notification DAVM通知对象
     */
    public void onDummyDiagnosticServiceResult(DummyClientBaseImpl client, ServiceInvokeNotification notification) {
        DummyDAVMNotification dAVMNotification = (DummyDAVMNotification) notification;
        DAVMDummyServiceClient serviceClient = (DAVMDummyServiceClient) client;
        processDummyDiagnosticMessage(serviceClient, serviceClient.getRunningPackage(), dAVMNotification);
    }

    /**
     * 处理诊断信息
     *
     * @param client         诊断包服务客户端
     * @param pack           诊断包信息对象
     * @param davmnNotfication DAVM通知对象
     */
    private void processDiagnosticMessage(DAVMServiceClient client, DiagnosticPackageInfo pack, DAVMNotification davmnNotfication) {
        // Real-service content arrives as a hex string and is turned into bytes. Empty content
        // gives an empty array, which is still forwarded for type 121.
        byte[] data = new byte[]{};
        if (!TextUtils.isEmpty(davmnNotfication.getMessageContent())) {
            data = MiscUtils.hexStringToByteArray(davmnNotfication.getMessageContent());
        }
        // Type 120 carries a native shared message for the processor. Content that does not parse
        // is dropped silently.
        if (davmnNotfication.getMessageType() == 120) {
            SharedMessage msg = SharedMessage.parse(data, 0, data.length, "");
            if (msg == null) {
                return;
            }
            processNativeMessage(client, msg, davmnNotfication);
        } else if (davmnNotfication.getMessageType() == 121) {
            // Code 3 stops the service and the engine before the user message is forwarded, so the
            // front end receives it after the run has ended.
            if (davmnNotfication.getMessageCode() == 3 || davmnNotfication.getMessageCode() == 3) {
                davmService.stop(true);
                closeVCIIfNecessary();
                stopProcessEngine();
            }
            postDiagnositcUserMessageToFrontEndDirectly(davmnNotfication.getMessageType(), davmnNotfication.getMessageCode(), data);
        }
    }

    /**
     * 处理原生诊断信息
     *
     * @param client         诊断包服务客户端
     * @param msg            共享信息
     * @param davmNotification DAVM通知对象
     */
    private void processNativeMessage(DAVMServiceClient client, SharedMessage msg, DAVMNotification davmNotification) {
        // Messages arriving with no current package, or one with an empty id, are discarded.
        if (processorContext.getCurrentPackage() == null || TextUtils.isEmpty(processorContext.getCurrentPackage().getApplicationId())) {
            Log.d(TAG, "message ignored.");
            return;
        }
        // 非演示包且非结束报文时，VCI不存在则忽略
        if (!processorContext.getCurrentPackage().getApplicationId().toLowerCase().endsWith("demo")
                && msg.getHeader().getFixedHeader().getType() != 14 && vci == null) {
            // For non-demo packages, messages other than the end message are dropped while no VCI
            // device object exists.
            return;
        }

        // The processor always sees the message first. An end message then tears the engine down
        // and disarms the flag. Otherwise an armed flag is cleared atomically and the package is
        // stopped.
        processor.process(client, msg, davmNotification);
        if (msg.getHeader().getFixedHeader().getType() == 14) {
            closeVCIIfNecessary();
            stopProcessEngine();
            needEndWhenNextMessageArrived.set(false);
        } else if (needEndWhenNextMessageArrived.compareAndSet(true, false)) {
            // compareAndSet lets only one message consume the armed flag, so the stop request is
            // sent once.
            whenVCIInvalid();
        }

    }

    /**
     * 处理测试的诊断信息
     *
     * @param client         测试诊断包服务客户端
     * @param pack           诊断包信息对象
     * @param davmnNotfication Dummy DAVM通知对象
     */
    private void processDummyDiagnosticMessage(DAVMDummyServiceClient client, DiagnosticPackageInfo pack, DummyDAVMNotification davmnNotfication) {
        // Dummy-service content is already a byte array and is used without conversion.
        byte[] data = new byte[]{};
        if (davmnNotfication.getMessageContent() != null) {
            data = (byte[]) davmnNotfication.getMessageContent();
        }
        if (davmnNotfication.getMessageType() == 120) {
            SharedMessage msg = SharedMessage.parse(data, 0, data.length, "");
            if (msg == null) {
                return;
            }
            processDummyNativeMessage(client, msg, davmnNotfication);
        } else if (davmnNotfication.getMessageType() == 121) {
            // Code 2 opens report collection and code 3 closes it, so every report item collected
            // between the two belongs to this run.
            if (davmnNotfication.getMessageCode() == 2) {
                processorContext.startDiagnosisReportCollection();
            }
            // The code-3 payload is read as UTF-8 text and stored both as the report remark and as
            // the vehicle name before collection stops.
            if (davmnNotfication.getMessageCode() == 3) {
                String remark = null;
                try {
                    remark = new String(data, StandardCharsets.UTF_8);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                if (remark != null) {
                    processorContext.getReportManager().getReportDataCollector().collectRemarks(remark);
                    processorContext.getReportManager().getReportDataCollector().collectVehicleName(remark);
                }
                processorContext.stopDiagnosisReportCollection();
            }
            if (davmnNotfication.getMessageCode() == 3 || davmnNotfication.getMessageCode() == 3) {
                applicationContext.getDavmDummyService().stop(true);
                closeVCIIfNecessary();
                // Both branches stop the engine, but for the self-test package the method returns
                // before the user message below is forwarded.
                if ((davmnNotfication.getMessageCode() == 3) && (processorContext.getCurrentPackage() != null)) {
                    if (processorContext.getCurrentPackage().getApplicationId().equals("LXH_SELFTEST")) {
                        stopProcessEngine();
                        return;
                    }
                }
                stopProcessEngine();

            }
            // Every other type-121 message, including code 3 for ordinary packages, goes to the
            // front end with its raw bytes.
            postDiagnositcUserMessageToFrontEndDirectly(davmnNotfication.getMessageType(), davmnNotfication.getMessageCode(), data);
        }
    }

    /**
     * 处理测试原生诊断信息
     *
     * @param client         测试诊断包服务客户端
     * @param msg            共享信息
     * @param davmNotification Dummy DAVM通知对象
     */
    private void processDummyNativeMessage(DAVMDummyServiceClient client, SharedMessage msg, DummyDAVMNotification davmNotification) {
        // Messages arriving with no current package, or one with an empty id, are discarded, as in
        // the real-service path.
        if (processorContext.getCurrentPackage() == null || TextUtils.isEmpty(processorContext.getCurrentPackage().getApplicationId())) {
            Log.d(TAG, "message ignored.");
            return;
        }
        // 非演示包且非结束报文时，VCI通道已断开则处理完本条报文后结束诊断包
        if (!processorContext.getCurrentPackage().getApplicationId().toLowerCase().endsWith("demo")
                && msg.getHeader().getFixedHeader().getType() != 14
                && vci.getChannel() == null && needEndWhenNextMessageArrived.get()) {
            // When the channel is gone and the flag is armed, this message is still processed and
            // then the package is stopped. The flag is not cleared on this branch, so later
            // messages take the same branch until an end message resets it.
            processor.processDummy(client, msg, davmNotification);
            whenVCIInvalid();
            return;
        }

        // Same end-message and armed-flag handling as processNativeMessage, using the dummy
        // processing call.
        processor.processDummy(client, msg, davmNotification);
        if (msg.getHeader().getFixedHeader().getType() == 14) {
            closeVCIIfNecessary();
            stopProcessEngine();
            needEndWhenNextMessageArrived.set(false);
        } else if (needEndWhenNextMessageArrived.compareAndSet(true, false)) {
            whenVCIInvalid();
        }

    }

    /**
     * 启动诊断包的处理引擎，
     */
    private void startProcessEngine() {
        // Prepares the processor for a new package. Must run before the service starts the
        // package, and is undone by stopProcessEngine.
        Log.d(TAG, "process engine started!");
        boolean forceUpgrade = false;
        // Firmware download is forced only when the stored VCI profile has bins information for
        // the device's hardware type and that entry reports isEncry.
        VCIProfile profile = VCIProfileStorage.getVCIProfile();
        if (profile != null) {
            VCIVersionResult.BinsInfo binsInfo = profile.getBinsInfo(vci.getHardwareType());
            if (binsInfo != null) {
                forceUpgrade = binsInfo.isEncry();
            }
        }
        vci.downloadZooIfNecessary(forceUpgrade);
        // The processor is told which package is starting and enters state -1. The context is
        // opened last, after the extra service is set again.
        processor.onAppRun(processorContext.getCurrentPackage());
        processor.enter(-1);
        processorContext.setExtraService(this);
        processorContext.open();
    }

    /**
     * 关闭诊断包的处理引擎：
     * 清理运行的诊断包信息，结束当前诊断包状态，并恢复VCI探测。
     */
    private void stopProcessEngine() {
        // Undoes startProcessEngine. The service's package info is cleared, the processor exits
        // with the end-message type 14, and the context is closed.
        Log.d(TAG, "process engine stopped!");
        if (!applicationContext.isUseDummyDavm()) {
            applicationContext.getDavmService().clearPackageInfo();
        } else {
            applicationContext.getDavmDummyService().clearPackageInfo();
        }
        processor.exit(14);
        processor.onAppExit(processorContext.getCurrentPackage());
        processorContext.close();

        // The detector is paused while a connection is built, so resuming here restores background
        // VCI detection once a package ends.
        applicationContext.getLegacyVCIDetector().resume();
    }

    /**
     * 把结果传给前端
     *
     * @param msg 诊断信息
     */
    private void postDiagnositcMessageToFrontEndDirectly(DiagnosticMessage msg) {
        // Without a front-end callback the message is dropped silently; both post helpers behave
        // this way.
        if (processorContext.getDiagnosticToFrontEndCallback() != null) {
            processorContext.getDiagnosticToFrontEndCallback().onDiagnosticMessageArrived(msg);
        }
    }

    private void postDiagnositcUserMessageToFrontEndDirectly(int msgType, int messageCode, byte[] msgData) {
        if (processorContext.getDiagnosticToFrontEndCallback() != null) {
            processorContext.getDiagnosticToFrontEndCallback().onDiagnosticUserMessageArrived(msgType, messageCode, msgData);
        }
    }

    /**
     * 当Usb设备启用时，执行此方法。
     *
     * @param sender 检测接口
     * @param device Usb设备
     */
    @Override
    public void onUsbDeviceEnabled(UsbDeviceProvider sender, UsbDevice device) {
        // The front end is told of the new USB device, then the context's device reference is
        // refreshed from the USB manager.
        usblistener.onUsbDevice(device, true);
        Log.d(TAG, "kcxxx plugin.");
        processorContext.setKc501Device(UsbDeviceManager.getInstance().getKc501Device());
    }

    /**
     * 当Usb设备禁用时，执行此方法。
     *
     * @param sender 检测接口
     * @param device Usb设备
     */
    @Override
    public void onUsbDeviceDisabled(UsbDeviceProvider sender, UsbDevice device) {
        // The reference is cleared before the front end hears of the removal.
        processorContext.setKc501Device(null);
        usblistener.onUsbDevice(device, false);
    }

    /**
     * 如果必要则构建VCI设备
     *
     * @param isSwitch 保留参数
     * @param pack    诊断包信息对象
     */
    private synchronized ConnectState buildVCIIfNecessary(boolean isSwitch, DiagnosticPackageInfo pack) {
        // Synchronized so only one thread at a time pauses the detector and reassigns the device
        // channel. Channels are probed in the order tty, USB, socket, Bluetooth, and the
        // detector's connection state is returned.
        Log.e(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>buildVCIIfNecessary");
        // The download path is cleared first so a previous package's vci.bin is never reused. It
        // is set again only when the model downloads VCI firmware and "vci.bin" exists beside the
        // entry assembly, e.g. "/p/A/V1/vci.bin".
        boolean downloadVci = applicationSettings.getModelProfile().getDownloadVciModel();
        //先清空vci的路径
        MyExport.setDownloadVciPath("");
        String entryAssemblyPath;
        if (pack == null) {
            entryAssemblyPath = "";
        } else {
            entryAssemblyPath = pack.getEntryAssembly();
        }
        // Quick-enter mode is on only for the package id PD_QUICKENTER and off for a null package.
        MyExport.setSmartEnter(pack != null && pack.getApplicationId().equals("PD_QUICKENTER"));
        if (downloadVci && !TextUtils.isEmpty(entryAssemblyPath)) {
            String parent = new File(entryAssemblyPath).getParent();
            String strvcipath = parent + File.separator + "vci.bin";
            if (new File(strvcipath).exists()) {
                MyExport.setDownloadVciPath(strvcipath);
            }
        }

        // Any pending firmware-upgrade state is cleared and detection paused before probing, so
        // the detector does not change channels during the probe.
        LegacyVCIDetector vciDetector = applicationContext.getLegacyVCIDetector();
        VCIFirmwareUpgradeManager vciFirmwareUpgradeManager = applicationContext.getVciFirmwareUpgradeManager();
        if (vciFirmwareUpgradeManager != null) {
            vciFirmwareUpgradeManager.clear();
        }
        vciDetector.pause();
        VCIChannelImpl detectedChannel = null;
        // The tty probe is skipped on IP819TP devices, so they start with USB.
        if (!DeviceUtil.isIP819TP()) {
            detectedChannel = vciDetector.detectTty();
        }
        List<VCIChannelImpl> availableChannels = vciDetector.getAvailableChannels();
        if (detectedChannel != null) {
            initVCIUsedTty(detectedChannel, availableChannels);
        } else {
            VCIChannelImpl detectedUsbChannel = vciDetector.detectUsb();
            if (detectedUsbChannel != null) {
                //此处判断是否枚举USB
                if (!UsbDeviceManager.getInstance().isConnected()) {
                    // When the USB device is not yet connected, its enumeration is polled up to
                    // 101 times at 50 ms, about 5 seconds, before USB detection is retried.
                    int times = 0;
                    while (!UsbDeviceManager.getInstance().hasUsbDevice() && times <= 100) {
                        times++;
                        MiscUtils.sleep(50);
                    }
                    detectedUsbChannel = vciDetector.detectUsb();
                    if (detectedUsbChannel == null) {
                        Log.e(TAG, "Usb detection failure.........");
                    }
                }
                if (detectedUsbChannel != null) {
                    initVCIUsedUSB(detectedUsbChannel, availableChannels);
                }
            }
            // USB failed or was never detected, so a socket channel is tried next and Bluetooth
            // only after that.
            if (detectedUsbChannel == null) {
                VCIChannelImpl detectedSocketVCIChannel = vciDetector.detectSocketEX();
                if (detectedSocketVCIChannel == null) {
                    //尝试蓝牙连接，必要时重启蓝牙
                    Boolean supportRebootBlueTooth = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getSupportRebootBlueTooth();
                    // A null setting counts as no support for restarting Bluetooth.
                    boolean mSupportRebootBlueTooth = false;
                    if (supportRebootBlueTooth != null) {
                        mSupportRebootBlueTooth = supportRebootBlueTooth.booleanValue();
                    }
                    // The detector is allowed to finish its current pass and is then paused again
                    // before the forced Bluetooth attempts.
                    vciDetector.waitForDetectingComplete();
                    vciDetector.pause();
                    // Up to three forced Bluetooth attempts. After each failed attempt the current
                    // channel is closed before the next.
                    int detectTimes = 3;
                    boolean force = true;
                    while (detectTimes > 0) {
                        Log.e(TAG, "Ble try connect ........." + detectTimes);
                        if (vciDetector.detectBtforce() != null) {
                            availableChannels = vciDetector.getAvailableChannels();
                            if (availableChannels != null && availableChannels.size() > 0) {

                                // The remaining attempt count is passed on so that a failing
                                // Bluetooth channel is closed only on the last attempt, when the
                                // count is 1.
                                if (initVCIUsedBT(availableChannels, detectTimes)) {
                                    break;
                                }
                            }
                        }
                        if (vci.getChannel() != null) {
                            vci.getChannel().close();
                        }
                        detectTimes--;

                        // On API level 22 and below, with restart support, the adapter is switched
                        // off and on once after the third failure. The count then resets to 3, for
                        // at most six attempts.
                        if (Build.VERSION.SDK_INT <= 22)//Android 5.1及以下
                        {
                            if (mSupportRebootBlueTooth) {
                                if (detectTimes == 0 && BluetoothManager.isBluetoothAdapterEnabled() && force) {
                                    force = false;
                                    Log.e(TAG, "Start Restart bluetooth .........");
                                    BluetoothManager.enableBluetooth(false);
                                    MiscUtils.sleep(500);
                                    while (BluetoothManager.isBluetoothAdapterEnabled()) {
                                        MiscUtils.sleep(50);
                                    }
                                    BluetoothManager.enableBluetooth(true);
                                    MiscUtils.sleep(500);
                                    while (!BluetoothManager.isBluetoothAdapterEnabled()) {
                                        MiscUtils.sleep(50);
                                    }
                                    detectTimes = 3;
                                }
                            }
                        }

                    }
                    // Background detection is resumed immediately when Bluetooth also failed.
                    if (vci.getChannel() == null) {
                        vciDetector.resumeImmediately();
                    }
                } else {
                    initVCIUsedSocket(detectedSocketVCIChannel, availableChannels);
                }
            }
        }
        // Empties the list obtained from the detector above.
        availableChannels.clear();
        // A serial number is the test of success: with one, the device is stored on the context;
        // without one, its channel is closed and cleared, so callers checking getChannel see no
        // VCI.
        if (vci != null && !TextUtils.isEmpty(vci.getSerialNo())) {
            processorContext.setVci(vci);
            Log.d(TAG, ">>>>>>>>>>" + vci.getSerialNo());
        } else {
            Log.d(TAG, ">>>>>>>>>>\u5e8f\u5217\u53f7\u4e3a\u7a7a");
            if (vci.getChannel() != null) {
                vci.getChannel().close();
                vci.setChannel(null);
            }
        }

        // The KC501 device reference is refreshed on every build, whether or not a channel was
        // found.
        ConnectState connectState = vciDetector.getConnectState();
        processorContext.setKc501Device(UsbDeviceManager.getInstance().getKc501Device());
        // Detection stays paused while a channel is in use and resumes only when none was
        // established.
        if (vci.getChannel() == null) //未连接成功时恢复探测
        {
            vciDetector.resume();
        }
        return connectState;
    }

    /**
     * 初始化VCI（串口）
     *
     * @param ttyChannel      串口对象
     * @param availableChannels 可用的通道列表
     */
    private void initVCIUsedTty(VCIChannelImpl ttyChannel, List<VCIChannelImpl> availableChannels) {
        // With no channel, the tty channel is taken and a Bluetooth channel is closed if others
        // are open. On another channel type, it switches to tty and closes the old channel. On tty
        // already, it only closes Bluetooth.
        if (vci.getChannel() == null) {

            if (ttyChannel != null) {
                vci.setChannel(ttyChannel);
                if (availableChannels.size() > 1) {
                    closeBluetoothChannelIfNecessary(availableChannels);
                }
            } else {
                vci.setChannel(availableChannels.get(0));
            }
        } else if (vci.getChannel().getChannelType() != 1) {
            // Type 1 is the tty channel, as listed in deviceStatenotifyUI.
            if (ttyChannel != null) //切换到串口
            {
                IVCIChannel oldChannel = vci.getChannel();
                vci.setChannel(ttyChannel);
                if (oldChannel != null) {
                    oldChannel.close();
                }
            }
        } else {
            if (availableChannels.size() > 1) {  //本身已是串口连接，确保把蓝牙关闭
                closeBluetoothChannelIfNecessary(availableChannels);
            }

        }
        // The chosen channel is selected as the device's active link.
        vci.getChannel().select();
    }

    /**
     * 初始化VCI（USB）
     *
     * @param ttyChannel      USB对象
     * @param availableChannels 可用的通道列表
     */
    private void initVCIUsedUSB(VCIChannelImpl ttyChannel, List<VCIChannelImpl> availableChannels) {
        // Mirrors the tty case for type 8, the USB channel. The difference is that an existing USB
        // channel is re-initialised and, on success, supplies the device serial number and
        // hardware type.
        if (vci.getChannel() == null) {
            if (ttyChannel != null) {
                vci.setChannel(ttyChannel);
                if (availableChannels.size() > 1) {
                    closeBluetoothChannelIfNecessary(availableChannels);
                }
            } else {
                vci.setChannel(availableChannels.get(0));
            }
        } else if (vci.getChannel().getChannelType() != 8) {
            // A different channel type is replaced by the detected USB channel, and the old
            // channel is closed after the swap.
            if (ttyChannel != null) {
                IVCIChannel oldChannel = vci.getChannel();
                vci.setChannel(ttyChannel);

                if (oldChannel != null) {
                    oldChannel.close();
                }
            }
        } else {
            // A failed re-initialisation falls back to the first available channel and closes the
            // USB one.
            USBLegacyVCIChannel usbLegacyVCIChannel = (USBLegacyVCIChannel) vci.getChannel();
            boolean ret = usbLegacyVCIChannel.initializeVCIForDetectingAvailable();
            if (!ret)//初始化不成功则切换到第一个可用通道
            {
                IVCIChannel oldChannel = vci.getChannel();
                vci.setChannel(availableChannels.get(0));
                if (oldChannel != null) {
                    oldChannel.close();
                }
            } else {
                if (availableChannels.size() > 1) {
                    closeBluetoothChannelIfNecessary(availableChannels);
                }
                // These values are what buildVCIIfNecessary and startProcessEngine read
                // afterwards: the serial number for success and the hardware type for the firmware
                // profile.
                vci.setSerialNo(usbLegacyVCIChannel.getVciSerialNo());
                vci.setHardwareType(usbLegacyVCIChannel.getVciType());

            }
        }
        if (vci.getChannel() != null) {
            vci.getChannel().select();
        }
    }

    /**
     * 初始化VCI（SOCKET）
     *
     * @param ttyChannel      SOCKET对象
     * @param availableChannels 可用的通道列表
     */
    private void initVCIUsedSocket(VCIChannelImpl ttyChannel, List<VCIChannelImpl> availableChannels) {
        // success records whether a usable channel is in place. On failure, only a channel kept
        // from the Bluetooth branch is closed through the detector.
        boolean success = false;
        VCIChannelImpl btChannel = null;
        if (vci.getChannel() == null) {
            // 打开设备

            if (ttyChannel != null) {
                // The result of setChannel decides success, and a Bluetooth channel is closed when
                // others are open.
                success = vci.setChannel(ttyChannel);
                if (availableChannels.size() > 1) {
                    closeBluetoothChannelIfNecessary(availableChannels);
                }
            } else {
                success = vci.setChannel(availableChannels.get(0));
            }
        } else if (vci.getChannel().getChannelType() != 1 && vci.getChannel().getChannelType() != 8
                && vci.getChannel().getChannelType() != 2 && vci.getChannel().getChannelType() != 4) {
            // An existing channel of a type other than 1, 8, 2 or 4 is kept if it reports itself
            // available. Otherwise it is closed after the check below fails.
            btChannel = (VCIChannelImpl) vci.getChannel();

            if (btChannel.isAvailable(true)) {
                success = true;
            } else {
                success = false;
            }
        } else {
            // An existing channel of type 1, 8, 2 or 4 is re-initialised. If that fails, the
            // socket channel replaces it when available, and the old channel is closed in either
            // case.
            boolean ret = false;
            if (vci.getChannel() instanceof USBLegacyVCIChannel) {
                ret = ((USBLegacyVCIChannel) vci.getChannel()).initializeVCIForDetectingAvailable();
            } else {
                ret = ((TtyLegacyVCIChannel) vci.getChannel()).initializeVCIForDetectingAvailable();
            }
            // The socket channel must pass isAvailable before it is installed; otherwise the
            // device has no working channel afterwards.
            if (!ret)//初始化不成功则尝试切换到SOCKET通道
            {
                success = false;
                IVCIChannel oldChannel = vci.getChannel();
                if (ttyChannel.isAvailable(true)) {
                    success = vci.setChannel(ttyChannel);
                } else {
                    Log.d(TAG, "\u521d\u59cb\u5316\u5931\u8d25");
                }
                if (oldChannel != null) {
                    oldChannel.close();
                }
            } else {
                success = true;
                if (availableChannels.size() > 1) {
                    closeBluetoothChannelIfNecessary(availableChannels);
                }
            }
        }
        // Only a successful setup selects the channel.
        if (success) {
            if (vci.getChannel() != null) {
                vci.getChannel().select();
            }
        } else {
            if (btChannel != null) {
                applicationContext.getLegacyVCIDetector().closeChannel(btChannel);
            }
        }
    }

    /**
     * 初始化VCI（蓝牙）
     *
     * @param availableChannels 可用的通道列表
     */
    private boolean initVCIUsedBT(List<VCIChannelImpl> availableChannels, int detectTimes) {
        // Returns whether a usable channel is in place, which ends the retry loop in
        // buildVCIIfNecessary. With no channel, the first available channel is installed.
        boolean success = false;
        VCIChannelImpl btChannel = null;
        if (vci.getChannel() == null) {
            btChannel = availableChannels.get(0);
            success = vci.setChannel(btChannel);
        } else if (vci.getChannel().getChannelType() != 1 && vci.getChannel().getChannelType() != 8
                && vci.getChannel().getChannelType() != 16 && vci.getChannel().getChannelType() != 32) {
            // An existing channel of a type other than 1, 8, 16 or 32 is kept only if it reports
            // itself available.
            btChannel = (VCIChannelImpl) vci.getChannel();
            if (btChannel.isAvailable(true)) {
                success = true;
            } else {
                success = false;
            }
        } else {
            // Channels of types 1, 8, 16 or 32 are re-initialised. If that fails, the first
            // available channel is installed and the old one closed.
            boolean ret = false;
            if (vci.getChannel() instanceof USBLegacyVCIChannel) {
                ret = ((USBLegacyVCIChannel) vci.getChannel()).initializeVCIForDetectingAvailable();
            } else {
                ret = ((TtyLegacyVCIChannel) vci.getChannel()).initializeVCIForDetectingAvailable();
            }
            if (!ret)//初始化不成功则切换到第一个可用通道
            {
                success = false;
                IVCIChannel oldChannel = vci.getChannel();
                btChannel = availableChannels.get(0);
                success = vci.setChannel(btChannel);
                if (oldChannel != null) {
                    oldChannel.close();
                }
            } else {
                success = true;
                if (availableChannels.size() > 1) {
                    closeBluetoothChannelIfNecessary(availableChannels);
                }
                // The re-initialised channel stays in use, so clearing btChannel prevents the
                // failure branch below from closing anything.
                btChannel = null;//不需要切换到蓝牙 不关闭蓝牙
            }
        }
        if (success) {
            if (vci.getChannel() != null) {
                vci.getChannel().select();
            }
        } else {
            // A failing channel is closed only on the last of the three attempts, so earlier
            // retries can reuse it.
            if (btChannel != null && detectTimes == 1) {
                applicationContext.getLegacyVCIDetector().closeChannel(btChannel);
            }
        }

        return success;
    }

    /**
     * 如果必要，则关闭蓝牙通道设备。
     *
     * @param availableChannels 可用的通道列表
     */
    private void closeBluetoothChannelIfNecessary(List<VCIChannelImpl> availableChannels) {
        // Closes at most one channel: the first of type 2, the Bluetooth type listed in
        // deviceStatenotifyUI.
        VCIChannelImpl needToClose = null;
        for (VCIChannelImpl channel : availableChannels) {
            if (channel.getChannelType() == 2) {
                needToClose = channel;
                break;
            }
        }
        if (needToClose != null) {
            needToClose.close();
        }
    }

    /**
     * 切换蓝牙和串口/USB通道
     *
     * @param btToUsb 是否从蓝牙切换到串口/USB通道
     * @return 是否切换成功
     */
    @Override
    public boolean switchVCI(boolean btToUsb) {
        // Without a USB device attached, one tty detection pass is run and detection is paused
        // again before the channel list is read.
        if (!UsbDeviceManager.getInstance().hasUsbDevice()) {
            applicationContext.getLegacyVCIDetector().resume();
            applicationContext.getLegacyVCIDetector().detectTty();
            applicationContext.getLegacyVCIDetector().pause();
            applicationContext.getLegacyVCIDetector().waitForDetectingComplete();
        }

        // No known channels means no switch is possible, whichever direction was asked for.
        List<VCIChannelImpl> availableChannels = applicationContext.getLegacyVCIDetector().getAvailableChannels();
        if (availableChannels == null || availableChannels.size() == 0) {
            return false;
        }


        VCIChannelImpl needToUseChannel = null;
        boolean success = false;
        // Returns true at once when a tty or USB channel is already active. Otherwise it takes the
        // first known one, or runs a USB detection pass when none is known.
        if (btToUsb) {
            if (vci.getChannel() != null && (vci.getChannel().getChannelType() == 1 || vci.getChannel().getChannelType() == 8)) {
                return true;
            }
            for (VCIChannelImpl channel : availableChannels) {
                if (channel.getChannelType() == 1 || channel.getChannelType() == 8) {
                    needToUseChannel = channel;
                    break;
                }
            }
            if (needToUseChannel == null) {
                applicationContext.getLegacyVCIDetector().resume();
                needToUseChannel = applicationContext.getLegacyVCIDetector().detectUsb(false);
                applicationContext.getLegacyVCIDetector().pause();
                applicationContext.getLegacyVCIDetector().waitForDetectingComplete();
            }
            if (needToUseChannel != null) {
                // The new channel is installed with the second argument false and the old one is
                // closed afterwards; an existing tty or USB channel is left untouched.
                if (vci.getChannel() == null || (vci.getChannel().getChannelType() != 1 && vci.getChannel().getChannelType() != 8)) {
                    IVCIChannel old = vci.getChannel();
                    vci.setChannel(needToUseChannel, false);
                    if (old != null) {
                        old.close();
                    }
                }
                if (vci.getChannel() != null) {
                    vci.getChannel().select();
                    success = true;
                }
            }
        } else {
            // Returns true at once when Bluetooth is already active. Unlike the other direction,
            // no extra detection is run and the old channel is not closed here.
            if (vci.getChannel() != null && vci.getChannel().getChannelType() == 2) {
                return true;
            }
            for (VCIChannelImpl channel : availableChannels) {
                if (channel.getChannelType() == 2) {
                    needToUseChannel = channel;
                    break;
                }
            }
            if (needToUseChannel != null) {
                vci.setChannel(needToUseChannel);
                vci.getChannel().select();
                success = true;
            }
        }

        return success;
    }

    /**
     * 去执行VCI连接设备
     *
     * @return 是否已连接VCI
     */
    @Override
    public boolean vciConnect() {
        // Rebuilds the connection for whatever package is current, including null, and reports
        // only whether a channel exists afterwards.
        buildVCIIfNecessary(false, processorContext.getCurrentPackage());
        //检查是否连接VCI
        return vci.getChannel() != null;
    }

    /**
     * 判断该诊断包是否为联动诊断包
     *
     * @param pack 诊断包对象
     * @return 若为联动诊断包，则返回true。
     */
    private boolean isLinkPackage(DiagnosticPackageInfo pack) {
        // A link package has dependencies and an install path, but its entry assembly is missing
        // or lies outside the install path. For example, install "/p/A" with entry
        // "/p/B/V1/libscan.so" counts as a link package.
        if (pack == null) {
            return false;
        }
        if (pack.getDependencies() == null || pack.getDependencies().length == 0) {
            return false;
        }
        if (TextUtils.isEmpty(pack.getInstallPath())) {
            return false;
        }
        if (TextUtils.isEmpty(pack.getEntryAssembly())) {
            return true;
        }
        return !pack.getEntryAssembly().startsWith(pack.getInstallPath());
    }

    /**
     * Takes the directory two levels above the file. "/p/BENZ/V2/libscan.so" gives dir
     * "/p/BENZ/V2", root "/p/BENZ" and id "BENZ". The file name check ignores case.
     */
    private String parsePackageIdFromPath(String entryAssemblyPath) {
        String packageId = "";
        if (TextUtils.isEmpty(entryAssemblyPath)) {
            return packageId;
        }
        if (!entryAssemblyPath.toLowerCase().endsWith("libscan.so")) {
            return packageId;
        }
        String dir, rootDir;
        dir = entryAssemblyPath.substring(0, entryAssemblyPath.lastIndexOf("/"));
        rootDir = dir.substring(0, dir.lastIndexOf("/"));
        packageId = rootDir.substring(rootDir.lastIndexOf("/") + 1);
        return packageId;
    }

    /**
     * 判断是否为虚拟包
     *
     * @param appId App ID
     * @return boolean
     */
    private boolean isVirtualPackage(String appId) {
        // Only the two built-in ids count; a null or empty id is not virtual.
        if (TextUtils.isEmpty(appId)) {
            return false;
        }
        if (appId.equals("LXH_VINSCAN") || appId.equals("LXH_SELFTEST")) {
            return true;
        }
        return false;
    }

    private void whenVCIInvalid() {
        // Stops the running package after the VCI is lost. With the dummy service the stop request
        // is skipped while the environment reports the DAVM service unavailable.
        if (!applicationContext.isUseDummyDavm()) {
            if (davmService != null) {
                davmService.stop(true);
            }

        } else {
            if (!applicationContext.getEnvironmentBuilder().getEnvironment().isDavmServiceAvailable()) {
                Log.e(TAG, "davm service unavailable,whenVCIInvalid Cancel sending... ");
                return;
            }
            applicationContext.getDavmDummyService().stop(true);
        }

    }

    /**
     * 修正正在运行的诊断包信息（如果联动菜单包，那么修正路径和执行动作）。
     *
     * @param pack 在升级服务找到的诊断包信息
     * @return 如果诊断包已经修正，那么返回true。
     */
    private boolean fixRunningPackageAssemblyIfNecessary(DiagnosticPackageInfo pack) {
        // Returns true once the lookup for the pending link target has been issued; the method
        // does not report whether the lookup itself succeeded.
        if (!TextUtils.isEmpty(processorContext.getPackageIdInLinkMenu())) {
            diagnosticPackageManager.getPackageInfo(processorContext.getPackageIdInLinkMenu(), FIND_LINK_MENU_PACK_INVOKE_ID);
            return true;
        }
        return false;
    }

    @Override
    public void onScanCompleted(boolean found) {
        // Completion is set before the result, the reverse of the order in which
        // processBleVCIPreRun reads them after its wait.
        bleScanCompleted.set(true);
        bleDeviceFound.set(found);
    }

    /**
     * Forwards the event so the owner passed to the constructor also learns of the opened channel.
     */
    public void onChannelOpened(VCIChannelImpl channel) {
        Log.d(TAG, "vci channel opened!");
        deviceStatenotifyUI(channel.getChannelType(), true);
        if (callback != null) {
            callback.onChannelOpened(channel);
        }
    }

    @Override
    public void onChannelClosed(VCIChannelImpl channel, VCIDevice.ChannelCloseReason closeReason) {


        // Decides whether a closed channel ends the running package. Closes caused by a channel
        // switch, or arriving while isVCISwitched is set, are skipped, and the switch flag is
        // cleared.
        deviceStatenotifyUI(channel.getChannelType(), false);


        // Only an IOException close of the active channel triggers the disconnection handling
        // below. Any other close steps back, clears the package and stops the real service.
        if (!closeReason.isSwitchChannel && !isVCISwitched) {
            if (closeReason != null &&
                    closeReason.error != null &&
                    closeReason.error instanceof IOException) {

                // A closed channel that is not the active one is ignored, so losing Bluetooth
                // while on tty keeps the package running.
                if (channel != vci.getChannel()) { //关闭的不是当前使用的通道，说明当前使用串口连接
                    Log.d(TAG, "bt channel disconnected,but current used channel is tty,so ignore it.");
                    return;
                }

                Log.d(TAG, "vci has disconnected which use bt channel.");

                // The stop reason, code 10116 with BLUETOOTH_DISCONNECTED, is stored for the
                // processor to report, and setRunningPackage clears it at the next start.
                if (processorContext != null) {
                    ProcessorContext.ExternalStopReason externalStopReason = new ProcessorContext.ExternalStopReason();
                    externalStopReason.code = 10116;
                    externalStopReason.text = "R.text.BLUETOOTH_DISCONNECTED";
                    processorContext.setExternalStopReason(externalStopReason);
                }


                // Arming the flag guarantees the package is stopped when the next message arrives,
                // even when the immediate stop below is skipped.
                needEndWhenNextMessageArrived.set(true);
                Log.d(TAG, "VCI channel disconnected,diagnostic app should exit.");

                // The context is marked not running at once, before any stop request is sent.
                processorContext.setRuning(false);//通道关闭后立即标记为不再运行

                // When the processor is already showing an end page, or a message whose flag is 14
                // or 15, no immediate stop is sent. The armed flag handles it at the next message
                // instead.
                if (processorContext != null && processor != null &&
                        processor.getCurrentProcessor() != null && (processor.getCurrentProcessor() instanceof PtMsgProcessor ||
                        processor.getCurrentProcessor() instanceof PtEndProcessor)) {
                    DiagnosisProcessor proc = processor.getCurrentProcessor();
                    if (proc instanceof PtEndProcessor) {
                        return;
                    }
                    PtMsgProcessor prcs = (PtMsgProcessor) proc;
                    if (prcs != null) {
                        MessageMessage message = prcs.getLastMsgMessage();
                        if (message != null && (message.flag == 15 || message.flag == 14)) {
                            return;
                        }
                    }
                }
                //停止当前诊断包
                whenVCIInvalid();


            } else {
                //当VCI中途断开，停止当前诊断包
                if (davmService != null && davmService.getRunningPackage() != null) {
                    // The real service must report a running package; the back event is sent
                    // before the package is cleared and the service is stopped.
                    back();
                    processorContext.setCurrentPackage(null);
                    if (davmService != null) {
                        davmService.stop(true);
                    }
                }
            }
        } else {
            // A close caused by a channel switch is consumed by resetting this flag, without
            // stopping anything.
            isVCISwitched = false;
        }
    }

    @Override
    public void onChannelChanged(VCIChannelImpl channel, VCIChannelImpl newChannel) {
        // Channel changes are only logged; running packages are not affected.
        Log.d(TAG, "vci channel changed!");

    }

    @Override
    public void onVCIFirmwareUpgradeProgressChanged(int progress) {
        // Firmware progress is forwarded only when a callback was passed to the constructor; the
        // zoo variant below does the same.
        if (callback != null) {
            callback.onVCIFirmwareUpgradeProgressChanged(progress);
        }
    }

    @Override
    public void onZooFirmwareUpgradeProgressChanged(int progress) {
        if (callback != null) {
            callback.onZooFirmwareUpgradeProgressChanged(progress);
        }
    }

    private void deviceStatenotifyUI(int type, boolean status) {
        //type = 0 ,为没有vci设备 type = 1 为串口设备 type = 2 为蓝牙设备type = 8为Usb设备
    }

    private void closeVCIIfNecessary() {
        // 当前不需要关闭VCI
    }
}
