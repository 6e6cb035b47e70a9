/*
 * Holds the data collected for one diagnostic or tire-pressure report as a serializable bean:
 * vehicle identity, client and location, scanned modules, per-module results and TPMS readings,
 * the last two in nested classes. Each module entry groups ECU info, trouble codes, freeze frames
 * and live data streams. A freeze frame pairs a trouble code with its own snapshot of stream
 * values. Callers fill the bean through setters, then check isReportDataReady and, per module,
 * isModuleDataValid before building a report. The two check methods carry fastjson annotations
 * that keep them out of JSON, so only stored fields are written or read.
 */
package com.draronex.appcore.report;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.appcore.diagnosis.message.AutoScanModule;
import com.draronex.dcloud.models.DiagnosticReport;

import java.io.Serializable;
import java.util.List;

/**
 * Because it implements Serializable, every object stored in it must be Serializable too; each
 * nested class declared here is.
 */
public class ReportTempData  implements Serializable {
    private String                  vin;
    private String                  diagPath;               //诊断路径
    private DiagnosticReport.Location position;
    private AutoScanModule[]        scanModules;
    private List<ReportVehicleModule> vehicleModules;
    private String                  vehicleName;
    private String                  vehicleNumber;
    private String                  vehicleModel;
    private String                  vehicleYear;
    private DiagnosticReport.ClientInfo clientInfo;
    private int                     reportType;
    private String                  TPMSRunParameter;
    private int                unit;
    private String                  reportName;              //导出时用到的文件名称
    private TpmsReport tpmsReport;
    public AutoScanModule[] getScanModules() {
        return scanModules;
    }

    public void setScanModules(AutoScanModule[] scanModules) {  //模块信息
        this.scanModules = scanModules;
    }

    public int getReportType() {
        return reportType;
    }

    public void setReportType(int reportType) {
        this.reportType = reportType;
    }

    public String getTPMSRunParameter() {
        return TPMSRunParameter;
    }

    public void setTPMSRunParameter(String TPMSRunParameter) {
        this.TPMSRunParameter = TPMSRunParameter;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public DiagnosticReport.ClientInfo getClientInfo() {
        return clientInfo;
    }

    public void setClientInfo(DiagnosticReport.ClientInfo clientInfo) {
        this.clientInfo = clientInfo;
    }

    /**
     * Boxed Float, so mileage can be null when never set, unlike the primitive unit and reportType
     * fields, which default to 0.
     */
    private Float                   mileage;                //里程
    public List<ReportVehicleModule> getVehicleModules() {
        return vehicleModules;
    }
    public TpmsReport getTpmsReport() {
        return tpmsReport;
    }

    public void setTpmsReport(TpmsReport tpmsReport) {
        this.tpmsReport = tpmsReport;
    }

    public void setVehicleModules(List<ReportVehicleModule> vehicleModules) {
        this.vehicleModules = vehicleModules;
    }

    public String getDiagPath() {
        return diagPath;
    }

    public void setDiagPath(String diagPath) {
        this.diagPath = diagPath;
    }

    public Float getMileage() {       //里程
       return mileage;
    }

    public void setMileage(Float mileage) {
        this.mileage = mileage;
    }

    public String getVehicleName() {
        return vehicleName;
    }

    public void setVehicleName(String vehicleName) {
        this.vehicleName = vehicleName;
    }

    public String getVin() {    //VIN
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public DiagnosticReport.Location getPosition() {  //位置
        return position;
    }

    public void setPosition(DiagnosticReport.Location position) {
        this.position = position;
    }

    public String getVehicleModel() {    //车型
        return vehicleModel;
    }

    public void setVehicleModel(String vehicleModel) {
        this.vehicleModel = vehicleModel;
    }

    public String getVehicleYear() {
        return vehicleYear;
    }

    public void setVehicleYear(String vehicleYear) {
        this.vehicleYear = vehicleYear;
    }

    public String getVehicleNumber() {
        return vehicleNumber;
    }

    public void setVehicleNumber(String vehicleNumber) {
        this.vehicleNumber = vehicleNumber;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    /**
     * Excluded from fastjson in both directions, so this boolean getter is not written as a
     * reportDataReady property. Ready means at least one module entry exists; null and an empty
     * list both give false. The modules themselves are not inspected, so a list holding only empty
     * modules still counts as ready.
     */
    @JSONField(serialize = false, deserialize = false)
    public boolean isReportDataReady(){
        return vehicleModules != null && vehicleModules.size()>0;
    }

    /**
     * One module's section of the report; every field is public and may be null, which the checks
     * below treat the same as an empty value.
     */
    public static class ReportVehicleModule implements Serializable {
        public String moduleName;
        public List<FreezeItem> freezeItems;
        public List<ReportDataStreamItem> dataStreams;
        public List<DiagnosticReport.NameValuePair> ecuInfos;
        public List<DiagnosticReport.VehicleTroubleCode> troubleCodes;

        @JSONField(serialize = false, deserialize = false)
        public boolean isModuleNameEmpty() {
            return TextUtils.isEmpty(moduleName);
        }

        @JSONField(serialize = false, deserialize = false)
        public boolean isModuleDataValid(boolean isSupportReportShowStream){
            boolean isDataReady;
            if (isSupportReportShowStream) {
                isDataReady = (dataStreams != null && dataStreams.size() > 0) ||
                        (ecuInfos != null && ecuInfos.size() > 0) ||
                        (troubleCodes != null && troubleCodes.size() > 0) ||
                        (freezeItems != null && freezeItems.size() > 0);
            } else {
                isDataReady = (ecuInfos != null && ecuInfos.size() > 0) ||
                        (troubleCodes != null && troubleCodes.size() > 0) ||
                        (freezeItems != null && freezeItems.size() > 0);
            }
            return isDataReady;
        }
    }

    /**
     * Freeze frame: the stream values recorded together with the trouble code in dtcCode.
     */
    public static class FreezeItem implements Serializable {
        public String dtcCode;
        public List<ReportDataStreamItem> dataStreams;
    }

    /**
     * Every value, the min and max limits included, is held as text exactly as supplied.
     */
    public static class ReportDataStreamItem implements Serializable{ //数据流
        public String name;
        public String text;
        public String unit;
        public String min;
        public String max;
    }

    public static class TpmsReport implements Serializable{ //胎压报告
        /**
         * The three TPMSSensor strings sit on the report, not on a sensor, so they apply to the
         * report as a whole.
         */
        public TpmsSensor[] tpmsSensors;
        public String TPMSSensorSN;
        public String TPMSSensorParNum;
        public String TPMSSensorPrintNum;
    }

    /**
     * All readings are strings, so their units and formats are whatever the producer wrote.
     */
    public static class TpmsSensor implements Serializable{ //胎压传感器数据
        public String activeId ;
        public String obdId ;
        public String tirePos;
        public String temp ;
        public String pressure;
        public String batteryInfo ;
    }
}
