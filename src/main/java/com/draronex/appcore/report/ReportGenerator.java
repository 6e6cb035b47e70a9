/*
 * Gathers the data of one diagnostic session and turns it into a DiagnosticReportModel that is
 * handed to the notifier for storage. start opens a session with fresh held ReportTempData, the
 * add methods merge fragments or set metadata fields, and stop gzips the JSON of the held data,
 * builds the model and returns its GUID when the notifier accepts it. freeMemory runs on both
 * start and stop, dropping the held data together with location, vehicle system id, diagnosis path
 * and remarks; package info, category, trace file and version fields are not reset and carry over
 * to the next session. createAutoScanReport and saveAutoScanReport split building and storing into
 * two calls.
 */
package com.draronex.appcore.report;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.database.DiagnosticReportModel;
import com.draronex.dcloud.models.DiagnosticReport;
import com.draronex.diagnostic.fwcom.io.ZipUtils;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class ReportGenerator {

    private String repository;
    /**
     * Atomic flag that isStarted reads without the lock; every write to it happens inside
     * synchronized start or stop.
     */
    private AtomicBoolean isStarted;
    private long startTime;
    /**
     * Null while a session runs and after a stop whose report was not accepted.
     */
    private String currentReportGuid;
    private ReportTempData reportTempData;
    private DiagnosticReport.Location location;
    private String traceFile;
    private String reportCategory;
    private String packageId;
    private String packageVersion;
    private String packagename;
    private String remarks;
    private String appVersion;
    private String uiVersion;
    private String model;
    private IReportGeneratorNotifier notifier;

    public String getRepositoryDir() {
        return this.repository;
    }

    public boolean isStarted() {
        return isStarted.get();
    }

    public ReportGenerator(String repositoryDir, IReportGeneratorNotifier notifier) {
        this.repository = repositoryDir;
        isStarted = new AtomicBoolean(false);
        this.notifier = notifier;
    }

    public String getCurrentReportGuid() {
        return this.currentReportGuid;
    }

    public ReportTempData getReportTempData() {
        return this.reportTempData;
    }

    /**
     * A second start leaves the running session untouched. freeMemory runs first so lists left by
     * an earlier session are cleared; after it the field is always null, so a new ReportTempData
     * is always created here.
     */
    public synchronized void start(DiagnosticReport.ClientInfo clientInfo) {
        if (isStarted.get()) {
            return;
        }

        this.currentReportGuid = null;

        //init report temp data
        freeMemory();
        if (this.reportTempData == null) {
            this.reportTempData = new ReportTempData();
        }
        this.reportTempData.setClientInfo(clientInfo);
        isStarted.set(true);
        startTime = System.currentTimeMillis();
    }

    public synchronized String stop() {
        String output = null;

        if (!isStarted.get()) {
            return null;
        }

        isStarted.set(false);
        // Wall-clock milliseconds since start, e.g. start at 1,000 and stop at 61,000 gives
        // 60,000.
        long duration = System.currentTimeMillis() - startTime;
        // Reports for this package id are stored with null content and skip the readiness check;
        // otherwise a report is built only when the held data says it is ready, and when it is
        // not, output stays null and nothing is stored.
        if ("LXH_VINSCAN".equals(packageId)) {
            output = doGeneration(duration, null);
        } else if (this.reportTempData.isReportDataReady()) {
            // A location set through addGeoLocation replaces any position merged in from
            // fragments.
            if (this.location != null) {
                this.reportTempData.setPosition(this.location);
            }

            //如果手动输入了诊断路径,则使用手动输入的值, 如果没有,则使用扫描到的值。
            if (TextUtils.isEmpty(diagPath)) {
                diagPath = this.reportTempData.getDiagPath();
            } else {
                if (!diagPath.equals(this.reportTempData.getDiagPath())) {
                    this.reportTempData.setDiagPath(diagPath);
                }
            }

            //compress report data
            byte[] contentData = ZipUtils.compressForGzip(JSON.toJSONString(this.reportTempData));

            output = doGeneration(duration, contentData);
        }

        //free memory
        freeMemory();
        this.currentReportGuid = output;
        return output;
    }

    /**
     * Builds but does not store a report from the given data, taking client info from the held
     * session data and metadata from this generator's fields; start must have run since the last
     * stop because the held data and startTime come from it. The result carries a new random GUID
     * and goes to saveAutoScanReport to be stored.
     */
    public DiagnosticReportModel createAutoScanReport(ReportTempData tempData) {
        long duration = System.currentTimeMillis() - startTime;

        ReportTempData clientReportTempData = getReportTempData();
        tempData.setClientInfo(clientReportTempData.getClientInfo());
        //compress report data
        byte[] contentData = ZipUtils.compressForGzip(JSON.toJSONString(tempData));

        DiagnosticReportModel model = new DiagnosticReportModel();
        model.rep_guid = UUID.randomUUID().toString();
        model.state = "NORMAL";
        model.synced = false;
        model.sawn = false;
        model.thirdsynced = false;
        model.content = contentData;
        model.duration = (int) duration;
        model.time = new Date();
        model.packagename = packagename;
        model.vehicle = tempData.getVehicleName();
        model.category = this.reportCategory;
        model.trace_file = this.traceFile;
        model.pack_id = packageId;
        model.pack_ver = packageVersion;
        model.app_ver = appVersion;
        model.ui_ver = uiVersion;
        model.model = this.model;
        // vehSysId and diagPath come from this generator's fields, not from tempData.
        model.vehSysId = this.vehSysId;
        model.diag_path = this.diagPath;
        model.cust_name = tempData.getReportName();
        return model;
    }

    /**
     * Returns the model's GUID only when the notifier returns true; a missing notifier, a false
     * result or a thrown exception all give null, with the exception printed.
     */
    public String saveAutoScanReport(DiagnosticReportModel model) {
        String output = null;

        if (this.notifier != null) {
            try {
                boolean isOK = this.notifier.onReportGenerated(model);
                if (isOK) {
                    output = model.rep_guid;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return output;
    }

    /**
     * Model builder used by stop: contentData is null for the special package id, else the gzipped
     * JSON of the held data. Storage success is reported the same way as in saveAutoScanReport.
     */
    private String doGeneration(long duration, byte[] contentData) {
        DiagnosticReportModel model = new DiagnosticReportModel();
        model.rep_guid = UUID.randomUUID().toString();
        model.state = "NORMAL";
        model.synced = false;
        model.sawn = false;
        model.thirdsynced = false;
        model.content = contentData;
        // The int cast holds milliseconds up to Integer.MAX_VALUE, about 24.8 days.
        model.duration = (int) duration;
        model.time = new Date();
        model.packagename = packagename;
        model.vehicle = this.reportTempData.getVehicleName();
        model.category = this.reportCategory;
        model.trace_file = this.traceFile;
        model.pack_id = packageId;
        model.pack_ver = packageVersion;
        model.app_ver = appVersion;
        model.ui_ver = uiVersion;
        model.model = this.model;
        model.vehSysId = this.vehSysId;
        model.diag_path = this.diagPath;
        model.cust_name = reportTempData.getReportName();

        String output = null;

        if (this.notifier != null) {
            try {
                boolean isOK = this.notifier.onReportGenerated(model);
                if (isOK) {
                    output = model.rep_guid;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return output;
    }

    /**
     * Merges a fragment into the held data and is ignored when no session runs. Diagnosis path,
     * vehicle name and VIN take the fragment's value when non-empty; position, vehicle model, year
     * and TPMS report take any non-null value; the TPMS run parameter takes any non-empty one.
     */
    public synchronized void addReportData(ReportTempData tempData) {
        if (!isStarted()) {
            return;
        }

        if (!TextUtils.isEmpty(tempData.getDiagPath()) && !tempData.getDiagPath().equals(this.reportTempData.getDiagPath())) {
            this.reportTempData.setDiagPath(tempData.getDiagPath());
        }

        if (!TextUtils.isEmpty(tempData.getVehicleName()) && !tempData.getVehicleName().equals(this.reportTempData.getVehicleName())) {
            this.reportTempData.setVehicleName(tempData.getVehicleName());
        }

        if (!TextUtils.isEmpty(tempData.getVin()) && !tempData.getVin().equals(this.reportTempData.getVin())) {
            this.reportTempData.setVin(tempData.getVin());
        }

        // Only fills an empty mileage, so a later fragment cannot change it: held 1200 and
        // fragment 1500 keeps 1200.
        if (tempData.getMileage() != null && this.reportTempData.getMileage() == null) {
            this.reportTempData.setMileage(tempData.getMileage());
        }

        if (tempData.getPosition() != null) {
            this.reportTempData.setPosition(tempData.getPosition());
        }

        if (tempData.getVehicleModel() != null) {
            this.reportTempData.setVehicleModel(tempData.getVehicleModel());
        }

        if (tempData.getVehicleYear() != null) {
            this.reportTempData.setVehicleYear(tempData.getVehicleYear());
        }

        if (tempData.getTpmsReport() != null) {
            this.reportTempData.setTpmsReport(tempData.getTpmsReport());
        }

        if (!TextUtils.isEmpty(tempData.getTPMSRunParameter())) {
            this.reportTempData.setTPMSRunParameter(tempData.getTPMSRunParameter());
        }

        // With no held modules the fragment's list is taken as it is, even when it is null.
        if (this.reportTempData.getVehicleModules() == null || this.reportTempData.getVehicleModules().size() == 0) {
            this.reportTempData.setVehicleModules(tempData.getVehicleModules());
        } else {
            if (tempData.getVehicleModules() != null && tempData.getVehicleModules().size() > 0) {
                // Modules are matched by moduleName and unmatched ones are appended, so fragment
                // modules A and C merged into held A and B give A, B, C.
                for (ReportTempData.ReportVehicleModule module : tempData.getVehicleModules()) {
                    ReportTempData.ReportVehicleModule oriModule = null;

                    for (ReportTempData.ReportVehicleModule innerModule : this.reportTempData.getVehicleModules()) {
                        if (innerModule.moduleName.equals(module.moduleName)) {
                            oriModule = innerModule;
                            break;
                        }
                    }

                    if (oriModule == null) {
                        this.reportTempData.getVehicleModules().add(module);
                    } else {
                        // For each of the four lists the fragment's list replaces the held one
                        // unless the held one is non-empty and the fragment's is null or empty;
                        // lists are replaced, not joined, so held codes [P1] with incoming [P2]
                        // gives [P2], while incoming [] keeps [P1].
                        if (oriModule.freezeItems == null || oriModule.freezeItems.size() == 0) {
                            oriModule.freezeItems = module.freezeItems;
                        } else {
                            if (module.freezeItems != null && module.freezeItems.size() > 0) {
                                oriModule.freezeItems = module.freezeItems;
                            }
                        }

                        if (oriModule.dataStreams == null || oriModule.dataStreams.size() == 0) {
                            oriModule.dataStreams = module.dataStreams;
                        } else {
                            if (module.dataStreams != null && module.dataStreams.size() > 0) {
                                oriModule.dataStreams = module.dataStreams;
                            }
                        }

                        if (oriModule.troubleCodes == null || oriModule.troubleCodes.size() == 0) {
                            oriModule.troubleCodes = module.troubleCodes;
                        } else {
                            if (module.troubleCodes != null && module.troubleCodes.size() > 0) {
                                oriModule.troubleCodes = module.troubleCodes;
                            }
                        }

                        if (oriModule.ecuInfos == null || oriModule.ecuInfos.size() == 0) {
                            oriModule.ecuInfos = module.ecuInfos;
                        } else {
                            if (module.ecuInfos != null && module.ecuInfos.size() > 0) {
                                oriModule.ecuInfos = module.ecuInfos;
                            }
                        }
                    }
                }
            }
        }
    }

    public synchronized void addTraceFile(String traceFile) {
        this.traceFile = traceFile;
    }

    public synchronized void addCategory(String category) {
        this.reportCategory = category;
    }

    public synchronized void addPackageInformation(String packageId, String packageVersion, String packagename) {
        this.packageId = packageId;
        this.packageVersion = packageVersion;
        this.packagename = packagename;
    }

    public synchronized void addAppVersion(String strAppVersion) {
        this.appVersion = strAppVersion;
    }

    public synchronized void addUIVersion(String strUIVersion) {
        this.uiVersion = strUIVersion;
    }

    public synchronized void addModel(String model) {
        this.model = model;
    }

    /**
     * Boxed so freeMemory can reset it to null; null reaches the model when no id was set during
     * the session.
     */
    private Long vehSysId;

    public synchronized void addVehicleSystemId(long vehSysId) {
        this.vehSysId = vehSysId;
    }

    /**
     * Manually set diagnosis path; stop reconciles it with the path in the held data.
     */
    private String diagPath;

    public synchronized void addDiagPath(String diagPath) {
        this.diagPath = diagPath;
    }

    public synchronized void addGeoLocation(DiagnosticReport.Location location) {
        this.location = location;
    }

    /**
     * Ignored outside a session because the held data exists only between start and stop.
     */
    public synchronized void addVehicleModel(String vehicleModel) {
        if (this.reportTempData != null) {
            this.reportTempData.setVehicleModel(vehicleModel);
        }
    }

    public synchronized void addVehicleYear(String vehicleYear) {
        if (this.reportTempData != null) {
            this.reportTempData.setVehicleYear(vehicleYear);
        }
    }

    public synchronized void addRemarks(String remarks) {
        this.remarks = remarks;
    }

    public synchronized void addVehicleName(String vehicleName) {
        if (this.reportTempData != null) {
            this.reportTempData.setVehicleName(vehicleName);
        }
    }

    /**
     * Clears each module's lists in place, including data streams inside freeze items, before
     * dropping references and resetting the session fields; lists that addReportData took from
     * fragments are the same objects, so those fragments' lists are emptied too.
     */
    private void freeMemory() {
        if (this.reportTempData != null) {
            if (this.reportTempData.getVehicleModules() != null) {
            for (ReportTempData.ReportVehicleModule module : this.reportTempData.getVehicleModules()) {
                if (module.dataStreams != null) {
                    module.dataStreams.clear();
                    module.dataStreams = null;
                }

                if (module.ecuInfos != null) {
                    module.ecuInfos.clear();
                    module.ecuInfos = null;
                }

                if (module.troubleCodes != null) {
                    module.troubleCodes.clear();
                    module.troubleCodes = null;
                }

                if (module.freezeItems != null) {
                    for (ReportTempData.FreezeItem item : module.freezeItems) {
                        if (item.dataStreams != null) {
                            item.dataStreams.clear();
                        }
                    }
                    module.freezeItems.clear();
                    module.freezeItems = null;
                }
            }
            this.reportTempData.getVehicleModules().clear();
            }
            this.reportTempData.setPosition(null);
            this.location = null;
            this.reportTempData = null;
            this.vehSysId = null;
            this.diagPath = null;
            this.remarks = null;
        }
    }
}
