/*
 * Thread-synchronized front end for one ReportGenerator: beginCollection opens a report session
 * with client details and versions, the collect methods forward single values while a session
 * runs, and endCollection closes it and returns the stored report's GUID or null. Every forwarding
 * method is synchronized on this object, so calls from several threads reach the generator one at
 * a time. The trace file path is also kept here, because ReportManager reads it from this object
 * when a report is stored.
 */
package com.draronex.appcore.report;

import com.draronex.appcore.database.DiagnosticReportModel;
import com.draronex.dcloud.models.DiagnosticReport;

public class ReportDataCollector {

    private ReportGenerator reportGenerator;
    private String traceFile;

    public String getCurrentReportGuid() {
        return reportGenerator.getCurrentReportGuid();
    }

    public ReportDataCollector(ReportGenerator reportGenerator) {
        this.reportGenerator = reportGenerator;
    }

    public ReportGenerator getReportGenerator() {
        return reportGenerator;
    }

    /**
     * Returns early when a session is already running, so a second call cannot replace the client
     * info or versions of the current report.
     */
    public synchronized void beginCollection(String serialNo, String userName, String workstation, String virType, String uiversion, String model) {
        if (reportGenerator.isStarted()) {
            return;
        }

        DiagnosticReport.ClientInfo clientInfo = new DiagnosticReport.ClientInfo();
        clientInfo.OrgId = "";
        clientInfo.SerialNo = serialNo;
        clientInfo.UserName = userName;
        clientInfo.Workstation = workstation;

        //prepare settings
        reportGenerator.start(clientInfo);
        reportGenerator.addAppVersion(virType);
        reportGenerator.addUIVersion(uiversion);
        reportGenerator.addModel(model);
    }

    /**
     * Returns null when no session was running or when the generator's notifier did not accept the
     * report.
     */
    public synchronized String endCollection() {
        return reportGenerator.stop();
    }

    public String getTraceFile() {
        return this.traceFile;
    }

    /**
     * Stores the path here and also forwards it to the generator; only the value stored here ends
     * up in a saved record, since ReportManager overwrites the model's trace file with it.
     */
    public void setTraceFile(String traceFile) {
        this.traceFile = traceFile;
        this.collectTraceFile(traceFile);
    }

    public synchronized void collectFragment(ReportTempData fragment) {
        reportGenerator.addReportData(fragment);
    }

    public synchronized void collectTraceFile(String traceFile) {
        reportGenerator.addTraceFile(traceFile);
    }

    public synchronized void collectCategory(String category) {
        reportGenerator.addCategory(category);
    }

    public synchronized void collectPackageInformation(String packageId, String packageVersion, String packagename) {
        reportGenerator.addPackageInformation(packageId, packageVersion, packagename);
    }

    public synchronized void collectVehicleSystemId(long vehSysId) {
        reportGenerator.addVehicleSystemId(vehSysId);
    }

    public synchronized void collectDiagnosisPath(String diagPath) {
        reportGenerator.addDiagPath(diagPath);
    }

    public synchronized void collectGeoLocation(DiagnosticReport.Location position) {
        reportGenerator.addGeoLocation(position);
    }

    public synchronized void collectVehicleModel(String vehicleModel) {
        reportGenerator.addVehicleModel(vehicleModel);
    }

    public synchronized void collectVehicleYear(String vehicleYear) {
        reportGenerator.addVehicleYear(vehicleYear);
    }

    public synchronized void collectRemarks(String remarks) {
        reportGenerator.addRemarks(remarks);
    }

    public synchronized void collectVehicleName(String vehicleName) {
        reportGenerator.addVehicleName(vehicleName);
    }

    public synchronized DiagnosticReportModel createAutoScanReport(ReportTempData reportData) {
        return reportGenerator.createAutoScanReport(reportData);
    }

    public synchronized String saveAutoScanReport(DiagnosticReportModel model) {
        return reportGenerator.saveAutoScanReport(model);
    }
}
