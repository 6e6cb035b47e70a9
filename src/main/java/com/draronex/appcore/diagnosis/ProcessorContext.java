/*
 * Holds the shared, mutable state of one diagnosis session: the message buffer and parameter, the
 * current package and VIN, the service clients, the report and trace objects, the last decoded
 * messages and a name-to-object environment map. A new instance starts closed, so the environment
 * accessors and the front-end posts do nothing until open() is called; close() releases the
 * buffer, clears the per-session fields and closes it again. Outgoing control calls and messages
 * go to either the real or the dummy DAVM client, chosen by one flag. Report work runs as
 * startDiagnosisReportCollection, then optional trace logging, then stopDiagnosisReportCollection,
 * which ends collection and may start an upload.
 */
package com.draronex.appcore.diagnosis;

import android.content.Context;
import android.text.TextUtils;

import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.DiagnosticPackageRunner;
import com.draronex.appcore.datastreamplay.DataStreamExporter;
import com.draronex.appcore.datastreamplay.DataStreamRecorder;
import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.appcore.diagnosis.message.DTCMessage;
import com.draronex.appcore.diagnosis.message.DiagnosticMessage;
import com.draronex.appcore.diagnosis.message.VersionMessage;
import com.draronex.appcore.localpack.LocalPackageCache;
import com.draronex.appcore.report.ReportManager;
import com.draronex.appcore.report.ReportTempData;
import com.draronex.appcore.report.TraceFileCache;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.fs.DiagnosticReportFileManager;
import com.draronex.diagnostic.fwcom.ArrayUtil;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMParameter;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageManager;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.vci.VCIDevice;
import com.draronex.legacycore.KC501DeviceEx;
import com.draronex.settings.AppConstant;
import com.draronex.settings.ApplicationSettings;
import com.ralmezo.platform.MyExport;

import io.netty.buffer.ByteBuf;
import io.netty.util.concurrent.EventExecutorGroup;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the three environment-map accessors are synchronized; every other getter and setter reads
 * or writes a plain field with no locking.
 */
public final class ProcessorContext {

    /**
     * close() sets currentRunMode to RUN_MODE_UNKNOWN, but a new instance holds 0 and so reports
     * RUN_MODE_NORMAL until a mode is set.
     */
    public static final int RUN_MODE_UNKNOWN = -1;
    public static final int RUN_MODE_NORMAL = 0;
    public static final int RUN_MODE_VIN_DETAIL = 1;
    public static final int RUN_MODE_AUTO_SCAN = 2;

    /**
     * Starts true, so before open() getEnv returns null, setEnv drops the value, envExists returns
     * false and both front-end posts are skipped.
     */
    private AtomicBoolean closed = new AtomicBoolean(true);

    private Context context;
    private ByteBuf globalBuffer;
    private int currentRunMode;
    private DiagnosticPackageRunner runner;
    private DiagnosticMessage globalDiagnosticMessage;
    /**
     * Every postMessageToDAVM overload sends this same object; the auto-reset variants reset
     * globalBuffer afterwards, not this parameter.
     */
    private DAVMParameter globalDavmParameter;
    private ReportManager reportManager;
    private ApplicationSettings applicationSettings;
    private ApplicationContext applicationContext;
    private DiagnosticPackageManager diagnosticPackageManager;
    private DiagnosticPackageInfo currentPackage;
    private DiagnosticPackageInfo currentLinkPackage;
    private VCIDevice vci;
    private EventExecutorGroup eventExecutors;
    private DataStreamRecorder dataStreamRecorder;
    private DataStreamExporter dataStreamExporter;
    private IDiagnosticToFrontEndCallback diagnosticToFrontEndCallback;
    private String currentVin;
    private String currentScanPath;
    private String reportType;
    private DAVMServiceClient davmService;
    private DAVMDummyServiceClient davmDummyServiceClient;
    private String traceFile;
    private String freezeDtcCode;
    private String vehicleInfo;
    /**
     * JSON array text; startDiagnosisReportCollection reads element 3 of it for the report's
     * package name, and close() does not clear it.
     */
    private String TPMSRunParameter;

    public String getTPMSRunParameter() {
        return TPMSRunParameter;
    }

    public void setTPMSRunParameter(String TPMSRunParameter) {
        this.TPMSRunParameter = TPMSRunParameter;
    }

    public boolean isRuning() {
        return isRuning;
    }

    public void setRuning(boolean runing) {
        isRuning = runing;
    }

    /**
     * Not touched by open() or close(); only setRuning changes it.
     */
    private boolean isRuning;
    private DTCMessage lastDTCMessage;
    private CDSMessage lastCDSMessage;
    private VersionMessage lastVersionMessage;
    private KC501DeviceEx kc501Device;
    /**
     * Being a ConcurrentHashMap, a null name or a null value makes get, put or containsKey throw
     * NullPointerException; close() clears the map.
     */
    private Map<String, Object> environmentVariables = new ConcurrentHashMap<>();
    private IDiagnosisExtraService extraService;
    private VinDetailVehicleInformation vinDetailVehicleInformation;
    private ExternalStopReason externalStopReason;
    private long vehSysId;
    /**
     * Chooses the client used by controlDavm and by the parameterless postMessageToDAVMAutoReset;
     * close() leaves it unchanged, so the choice carries over to the next session.
     */
    private boolean dummyDavmService;
    private String packageIdInLinkMenu;
    private String motorDir;
    private String linkMenu;

    public ProcessorContext() {

    }

    public String getVehicleInfo() {
        return vehicleInfo;
    }

    public void setVehicleInfo(String vehicleInfo) {
        this.vehicleInfo = vehicleInfo;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public int getCurrentRunMode() {
        return currentRunMode;
    }

    public void setCurrentRunMode(int currentRunMode) {
        this.currentRunMode = currentRunMode;
    }

    public ByteBuf getGlobalBuffer() {
        return globalBuffer;
    }

    public void setGlobalBuffer(ByteBuf globalBuffer) {
        this.globalBuffer = globalBuffer;
    }

    public DiagnosticPackageRunner getRunner() {
        return runner;
    }

    public void setRunner(DiagnosticPackageRunner runner) {
        this.runner = runner;
    }

    public DiagnosticMessage getGlobalDiagnosticMessage() {
        return globalDiagnosticMessage;
    }

    public void setGlobalDiagnosticMessage(DiagnosticMessage globalDiagnosticMessage) {
        this.globalDiagnosticMessage = globalDiagnosticMessage;
    }

    public DAVMParameter getGlobalDavmParameter() {
        return globalDavmParameter;
    }

    public void setGlobalDavmParameter(DAVMParameter globalDavmParameter) {
        this.globalDavmParameter = globalDavmParameter;
    }

    public ReportManager getReportManager() {
        return reportManager;
    }

    public void setReportManager(ReportManager reportManager) {
        this.reportManager = reportManager;
    }

    public ApplicationSettings getApplicationSettings() {
        return applicationSettings;
    }

    public void setApplicationSettings(ApplicationSettings applicationSettings) {
        this.applicationSettings = applicationSettings;
    }

    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    public DiagnosticPackageManager getDiagnosticPackageManager() {
        return diagnosticPackageManager;
    }

    public void setDiagnosticPackageManager(DiagnosticPackageManager diagnosticPackageManager) {
        this.diagnosticPackageManager = diagnosticPackageManager;
    }

    public DiagnosticPackageInfo getCurrentPackage() {
        return currentPackage;
    }

    public void setCurrentPackage(DiagnosticPackageInfo currentPackage) {
        this.currentPackage = currentPackage;
    }

    public DiagnosticPackageInfo getCurrentLinkPackage() {
        return currentLinkPackage;
    }

    public void setCurrentLinkPackage(DiagnosticPackageInfo currentLinkPackage) {
        this.currentLinkPackage = currentLinkPackage;
    }

    public EventExecutorGroup getEventExecutors() {
        return eventExecutors;
    }

    public void setEventExecutors(EventExecutorGroup eventExecutors) {
        this.eventExecutors = eventExecutors;
    }

    public DataStreamRecorder getDataStreamRecorder() {
        return dataStreamRecorder;
    }

    public void setDataStreamRecorder(DataStreamRecorder dataStreamRecorder) {
        this.dataStreamRecorder = dataStreamRecorder;
    }

    public DataStreamExporter getDataStreamExporter() {
        return dataStreamExporter;
    }

    public void setDataStreamExporter(DataStreamExporter dataStreamExporter) {
        this.dataStreamExporter = dataStreamExporter;
    }

    public IDiagnosticToFrontEndCallback getDiagnosticToFrontEndCallback() {
        return diagnosticToFrontEndCallback;
    }

    public void setDiagnosticToFrontEndCallback(IDiagnosticToFrontEndCallback diagnosticCallback) {
        this.diagnosticToFrontEndCallback = diagnosticCallback;
    }

    public String getCurrentVin() {
        return currentVin;
    }

    public void setCurrentVin(String currentVin) {
        this.currentVin = currentVin;
    }

    public String getCurrentScanPath() {
        return currentScanPath;
    }

    public void setCurrentScanPath(String currentScanPath) {
        this.currentScanPath = currentScanPath;
    }

    /**
     * Moves the writer and reader indices back to their marked positions, so the next message
     * starts over from the marked start and any unread bytes are dropped.
     */
    public void resetGlobalBuffer() {
        globalBuffer.resetWriterIndex();
        globalBuffer.resetReaderIndex();
    }

    /**
     * The callback is copied into a local first, so a setter call on another thread between the
     * null check and the call cannot make it null; the caller fills globalDiagnosticMessage before
     * posting it.
     */
    public void postDiagnosticMessageToFrontEnd() {
        if (closed.get()) {
            return;
        }
        IDiagnosticToFrontEndCallback callback = this.diagnosticToFrontEndCallback;
        if (callback != null) {
            callback.onDiagnosticMessageArrived(globalDiagnosticMessage);
        }
    }

    public void postDiagnosticUserMessageToFrontEnd(int sessionId, int messageId, byte[] data) {
        if (closed.get()) {
            return;
        }
        IDiagnosticToFrontEndCallback callback = this.diagnosticToFrontEndCallback;
        if (callback != null) {
            callback.onDiagnosticUserMessageArrived(sessionId, messageId, data);
        }
    }

    /**
     * A null result means closed, absent, or stored as absent alike; use envExists to tell a
     * missing name apart. Synchronizing keeps the closed check and the map access one step against
     * the other two accessors.
     */
    public synchronized Object getEnv(String name) {
        if (closed.get()) {
            return null;
        }
        return environmentVariables.get(name);
    }

    public synchronized void setEnv(String name, Object value) {
        if (closed.get()) {
            return;
        }
        environmentVariables.put(name, value);
    }

    public synchronized boolean envExists(String name) {
        if (closed.get()) {
            return false;
        }
        return environmentVariables.containsKey(name);
    }

    /**
     * Sends the key index as decimal text, e.g. sel 2 becomes control("UNLOCK_WITH_SELECTED_KEY",
     * "2").
     */
    public void unlock(int sel) {
        this.controlDavm("UNLOCK_WITH_SELECTED_KEY", String.valueOf(sel));
    }

    /**
     * The three values are joined with pipes in that order, e.g. 1, 4, 0 gives "1|4|0".
     */
    public void unlockUsedByCdsAct(int sel, int index, int focus) {
        this.controlDavm("UNLOCK_USED_BY_CDS_ACT", String.valueOf(sel) + "|" + String.valueOf(index) + "|" + String.valueOf(focus));
    }

    /**
     * The chosen client must have been set beforehand, or this throws NullPointerException.
     */
    public void controlDavm(String ctrlName, String ctrlParameters) {
        if (!dummyDavmService) {
            davmService.control(ctrlName, ctrlParameters);
        } else {
            davmDummyServiceClient.control(ctrlName, ctrlParameters);
        }
    }

    public DAVMServiceClient getDavmService() {
        return davmService;
    }

    public void setDavmService(DAVMServiceClient davmService) {
        this.davmService = davmService;
    }

    public DAVMDummyServiceClient getDavmDummyServiceClient() {
        return davmDummyServiceClient;
    }

    public void setDavmDummyServiceClient(DAVMDummyServiceClient davmDummyServiceClient) {
        this.davmDummyServiceClient = davmDummyServiceClient;
    }

    /**
     * Writes the three values through static MyExport calls in the order sel, index, focus, then
     * calls shareUnlock, going around both DAVM clients.
     */
    @Deprecated
    public void unlockUsedByCdsActLow(int sel, int index, int focus) {
        MyExport.shareSetSel(sel);
        MyExport.shareSetIndex(index);
        MyExport.shareSetFocus(focus);
        MyExport.shareUnlock();
    }

    /**
     * Sends without resetting the buffer; the AutoReset variants add that step.
     */
    public void postMessageToDAVM(DAVMServiceClient davmServiceClient) {
        davmServiceClient.send(globalDavmParameter);
    }

    public void postMessageToDAVMAutoReset(DAVMServiceClient davmServiceClient) {
        postMessageToDAVM(davmServiceClient);
        resetGlobalBuffer();
    }

    /**
     * The reset runs only after the send returns, so the next message starts from the marked
     * buffer positions.
     */
    public void postMessageToDAVMAutoReset() {
        if (!dummyDavmService) {
            postMessageToDAVM(davmService);
        } else {
            postMessageToDAVM(davmDummyServiceClient);
        }
        resetGlobalBuffer();
    }

    public void postMessageToDAVM(DAVMDummyServiceClient davmServiceClient) {
        davmServiceClient.send(globalDavmParameter);
    }

    public void postMessageToDAVMAutoReset(DAVMDummyServiceClient davmServiceClient) {
        postMessageToDAVM(davmServiceClient);
        resetGlobalBuffer();
    }

    /**
     * Needs the report manager, settings, application context and currentPackage to be set, since
     * each is dereferenced without a check.
     */
    public void startDiagnosisReportCollection() {
        OperatingResult sessionResult = getApplicationContext().getSessionManager().getCurrentSession();
        // The account name is empty when there is no current session or its result is null;
        // otherwise the result is cast to LoginServiceResult.
        String accountName = sessionResult != null && sessionResult.Result != null ?
                ((LoginServiceResult) sessionResult.Result).AccountName :
                "";
        getReportManager().getReportDataCollector().beginCollection(
                getApplicationSettings().getUserProfile().getSerialNo(),
                accountName,
                getApplicationSettings().getUserProfile().getCompany(),
                getApplicationContext().getEnvironmentBuilder().getEnvironment().getAppVersion(),
                getApplicationContext().getEnvironmentBuilder().getEnvironment().getUiVersionName(),
                DeviceCompat.getModel(getContext())
        );
        // An explicit reportType wins as the category; when it is null or empty the package's
        // application id is used instead.
        if (!TextUtils.isEmpty(getReportType())) {
            getReportManager().getReportDataCollector().collectCategory(getReportType());
        } else {
            getReportManager().getReportDataCollector().collectCategory(getCurrentPackage().getApplicationId());
        }

        // For a TPMS package, element 3 of the run parameter is read as a JSON object and its
        // "name" replaces the package text, e.g. [a, b, c, {"name":"Sensor"}] gives "Sensor". Too
        // few elements, a non-object element or any other JSONException only prints a stack trace
        // and keeps the package text.
        boolean isFromTPMS = ArrayUtil.containsIgnoreCase(LocalPackageCache.TPMS, getCurrentPackage().getApplicationId());
        String name = getCurrentPackage().getText();
        if (isFromTPMS && !TextUtils.isEmpty(TPMSRunParameter)) {
            try {
                JSONArray menuArray = new JSONArray(TPMSRunParameter);
                String package3rd = menuArray.getString(3);
                JSONObject packageObj = new JSONObject(package3rd);
                if (packageObj.has("name")) {
                    name = packageObj.getString("name");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        getReportManager().getReportDataCollector().collectPackageInformation(
                getCurrentPackage().getApplicationId(),
                getCurrentPackage().getVersionName(),
                name
        );
    }

    public int stopDiagnosisReportCollection() {
        return stopDiagnosisReportCollection(false);
    }

    /**
     * Returns the stored report id, or -1 unless the data was ready and a report GUID exists.
     * Readiness is read before endCollection runs.
     */
    public int stopDiagnosisReportCollection(boolean forceUploadReport) {
        boolean reportDataReady = getReportTempData() != null && getReportTempData().isReportDataReady();
        int reportId = -1;
        getReportManager().getReportDataCollector().endCollection();
        // Upload cases: data not ready always uploads; data ready uploads only when a GUID exists
        // or forceUploadReport is true, so ready data with no GUID and no force skips the upload.
        if (reportDataReady) {
            String reportGuid = getReportManager().getReportDataCollector().getCurrentReportGuid();
            if (!TextUtils.isEmpty(reportGuid)) {
                reportId = getReportManager().getReportIdByGuid(reportGuid);
            }
            if (!TextUtils.isEmpty(reportGuid) || forceUploadReport) {
                getApplicationContext().getReportDataUploader().uploadIfNecessary();
            }
        } else {
            getApplicationContext().getReportDataUploader().uploadIfNecessary();
        }
        return reportId;
    }

    /**
     * Returns null when the manager, collector or generator is missing, by catching the
     * NullPointerException; a NullPointerException thrown inside any of those getters is swallowed
     * the same way.
     */
    public ReportTempData getReportTempData() {
        ReportTempData data = null;
        try {
            data = getReportManager().getReportDataCollector().getReportGenerator().getReportTempData();
        } catch (NullPointerException e) {
            // no collector or generator yet
        }
        return data;
    }

    /**
     * Filters the module list in place and returns nothing; a null report, null list or empty list
     * is left as is.
     */
    public void checkReportTempDataReady(ReportTempData reportTempData) {
        if (reportTempData == null || reportTempData.getVehicleModules() == null || reportTempData.getVehicleModules().size() <= 0) {
            return;
        }
        boolean isSupportCnShow = true;
        // Only for the zh-CN culture (case-insensitive) does the data-stream flag come from
        // AppConstant; every other culture uses true.
        if (getApplicationSettings().getUserProfile().getCulture().equalsIgnoreCase("zh-CN"))
            isSupportCnShow = AppConstant.isSupportCNDataStreamReport();

        // Removing through the iterator keeps the loop valid while modules with an empty name or
        // invalid data are dropped.
        Iterator<ReportTempData.ReportVehicleModule> iterator = reportTempData.getVehicleModules().listIterator();
        while (iterator.hasNext()) {
            ReportTempData.ReportVehicleModule vehicleModule = iterator.next();
            if (vehicleModule.isModuleNameEmpty() || !vehicleModule.isModuleDataValid(isSupportCnShow)) {
                iterator.remove();
            }
        }
    }

    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    /**
     * Only flips the flag; fields cleared by an earlier close() stay cleared until set again.
     */
    public void open() {
        if (!closed.get()) {
            return;
        }
        closed.set(false);
    }

    /**
     * Calling it again while closed does nothing. Left untouched are the Android context, runner,
     * managers, settings, service clients, callback, executors, exporter, dummy flag,
     * freezeDtcCode, vehicleInfo, TPMSRunParameter and isRuning.
     */
    public void close() {
        if (closed.get()) {
            return;
        }
        closed.set(true);
        currentRunMode = RUN_MODE_UNKNOWN;
        // After close, globalBuffer is null. resetGlobalBuffer and every auto-reset post then
        // throw until a new buffer is set. Every reference still held is released in one call
        // before the field is dropped.
        if (globalBuffer != null) {
            // Releasing by the full reference count drops it to zero in one call, however many
            // times the buffer was retained.
            if (globalBuffer.refCnt() > 0) {
                globalBuffer.release(globalBuffer.refCnt());
            }
            globalBuffer = null;
        }
        globalDavmParameter = null;
        currentPackage = null;
        currentLinkPackage = null;
        dataStreamRecorder = null;
        environmentVariables.clear();
        currentVin = null;
        currentScanPath = null;
        reportType = null;
        traceFile = null;
        lastDTCMessage = null;
        lastCDSMessage = null;
        lastVersionMessage = null;
        kc501Device = null;
        vci = null;
        extraService = null;
        vinDetailVehicleInformation = null;
        externalStopReason = null;
        vehSysId = 0;
        packageIdInLinkMenu = null;
        motorDir = null;
        linkMenu = null;
    }

    public String getTraceFile() {
        return traceFile;
    }

    public void setTraceFile(String traceFile) {
        this.traceFile = traceFile;
    }

    public String getFreezeDtcCode() {
        return freezeDtcCode;
    }

    public void setFreezeDtcCode(String freezeDtcCode) {
        this.freezeDtcCode = freezeDtcCode;
    }

    /**
     * create log file and start logging low link message
     *
     * @return trace file path
     */
    public String startLogTraceIfNecessary() {
        // Reuses the existing trace file within a session; close() nulls traceFile, so the next
        // session creates a new one.
        if (!TextUtils.isEmpty(getTraceFile())) {
            return traceFile;
        }
        if (getApplicationContext().getEnvironmentBuilder().getEnvironment().isDebug()) {
            // The file name base is the application id and version joined by a hyphen, e.g. id
            // "PKG" and version "1.2" give "PKG-1.2".
            traceFile = DiagnosticReportFileManager.newTraceFileFromExternalStorage(getCurrentPackage().getApplicationId() + "-" + getCurrentPackage().getVersionName(), getContext());
        } else {
            traceFile = DiagnosticReportFileManager.newTraceFileFromExternalStorage(getCurrentPackage().getApplicationId() + "-" + getCurrentPackage().getVersionName(), getContext());
        }
        File traceDir = new File(getTraceFile());
        // The cache is keyed by the grandparent directory of the trace file, e.g. file
        // root/traces/run/a.log is keyed by root/traces; a path with fewer than two parent
        // directories throws NullPointerException here.
        TraceFileCache.getInstance(traceDir.getParentFile().getParentFile().getPath()).addItem(getTraceFile());
        getReportManager().getReportDataCollector().setTraceFile(getTraceFile());
        // The collector is given the path before the parent directory exists; the directory is
        // created before DAVM is told to write to it.
        FileUtils.createDir(traceDir.getParentFile().getPath());
        // The VIN scan package still gets a trace file and report entry, but no low-link logging
        // is started for it.
        if (!getCurrentPackage().getApplicationId().equals("LXH_VINSCAN")) {
            controlDavm("START_LOW_LINK_DATA_LOG", getReportManager().getReportDataCollector().getTraceFile());
        }
        return traceFile;
    }

    public void stopLog() {
        // Uses the collector's trace path, and sends the stop request even when start was skipped
        // for the VIN scan package.
        controlDavm("STOP_LOW_LINK_DATA_LOG", getReportManager().getReportDataCollector().getTraceFile());
    }

    public DTCMessage getLastDTCMessage() {
        return lastDTCMessage;
    }

    public void setLastDTCMessage(DTCMessage lastDTCMessage) {
        this.lastDTCMessage = lastDTCMessage;
    }

    public CDSMessage getLastCDSMessage() {
        return lastCDSMessage;
    }

    public void setLastCDSMessage(CDSMessage lastCDSMessage) {
        this.lastCDSMessage = lastCDSMessage;
    }

    public VersionMessage getLastVersionMessage() {
        return lastVersionMessage;
    }

    public void setLastVersionMessage(VersionMessage lastVersionMessage) {
        this.lastVersionMessage = lastVersionMessage;
    }

    public KC501DeviceEx getKc501Device() {
        return kc501Device;
    }

    public void setKc501Device(KC501DeviceEx kc501Device) {
        this.kc501Device = kc501Device;
    }

    public VCIDevice getVci() {
        return vci;
    }

    public void setVci(VCIDevice vci) {
        this.vci = vci;
    }

    public IDiagnosisExtraService getExtraService() {
        return extraService;
    }

    public void setExtraService(IDiagnosisExtraService extraService) {
        this.extraService = extraService;
    }

    public VinDetailVehicleInformation getVinDetailVehicleInformation() {
        return vinDetailVehicleInformation;
    }

    public void setVinDetailVehicleInformation(VinDetailVehicleInformation vinDetailVehicleInformation) {
        this.vinDetailVehicleInformation = vinDetailVehicleInformation;
    }

    public ExternalStopReason getExternalStopReason() {
        return externalStopReason;
    }

    public void setExternalStopReason(ExternalStopReason externalStopReason) {
        this.externalStopReason = externalStopReason;
    }

    public long getVehSysId() {
        return vehSysId;
    }

    public void setVehSysId(long vehSysId) {
        this.vehSysId = vehSysId;
    }

    public boolean isDummyDavmService() {
        return dummyDavmService;
    }

    public void setDummyDavmService(boolean dummyDavmService) {
        this.dummyDavmService = dummyDavmService;
    }

    public String getPackageIdInLinkMenu() {
        return packageIdInLinkMenu;
    }

    public void setPackageIdInLinkMenu(String packageIdInLinkMenu) {
        this.packageIdInLinkMenu = packageIdInLinkMenu;
    }

    public String getMotorDir() {
        return motorDir;
    }

    public void setMotorDir(String motorDir) {
        this.motorDir = motorDir;
    }

    public String getLinkMenu() {
        return linkMenu;
    }

    public void setLinkMenu(String linkMenu) {
        this.linkMenu = linkMenu;
    }

    /**
     * Full vehicle info like make model year, vin
     */
    public static class VinDetailVehicleInformation {
        public String vehicleMake;
        public String vehicleModel;
        public String vehicleYear;
        public String vehicleVin;

        /**
         * Returns null for empty text or text with fewer than two lines, so a single line with a
         * colon is rejected.
         */
        public static VinDetailVehicleInformation parseFromText(String vehicleInfoText) {
            if (TextUtils.isEmpty(vehicleInfoText)) {
                return null;
            }
            String[] textLines = vehicleInfoText.split("\n");
            if (textLines == null || textLines.length < 2) {
                return null;
            }
            VinDetailVehicleInformation info = new VinDetailVehicleInformation();
            for (int i = 0; i < textLines.length; ++i) {
                // Each line is split at its first colon; a line with no colon or a colon in first
                // place is skipped, and the key is trimmed and lower-cased.
                int colonPos = textLines[i].indexOf(":");
                if (colonPos > 0) {
                    String infoKey = textLines[i].substring(0, colonPos).trim().toLowerCase();
                    String value = textLines[i].substring(colonPos + 1).trim();
                    // Keys must match exactly except for the VIN test, which accepts any key
                    // containing "vin". A later line overwrites an earlier match, and unmatched
                    // keys are ignored. E.g. "Make: Foo\nModel: Bar\nVIN: 12345" gives make Foo,
                    // model Bar, VIN 12345 and a null year.
                    if (infoKey.equals("model") || infoKey.equals("vehicle type")) {
                        info.vehicleModel = value;
                    } else if (infoKey.equals("model year") || infoKey.equals("vehicle year")) {
                        info.vehicleYear = value;
                    } else if (infoKey.indexOf("vin") > -1) {
                        info.vehicleVin = value;
                    } else if (infoKey.equals("make") || infoKey.equals("model series") || infoKey.equals("vehicle+ series")) {
                        info.vehicleMake = value;
                    }
                }
            }
            return info;
        }
    }

    /**
     * A holder with public fields and no checks; code is a boxed Integer and may be null, and
     * close() drops the whole object.
     */
    public static class ExternalStopReason {
        public Integer code;
        public String text;
    }
}
