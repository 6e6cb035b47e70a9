/*
 * Owns the report database and wires a ReportGenerator to it: the generator is built with this
 * object as its notifier, so each report accepted through stop or saveAutoScanReport is inserted
 * by onReportGenerated. Other methods query, decode, annotate and remove stored reports, decoding
 * content by gunzipping it and parsing the JSON as ReportTempData. One auto-scan model can be
 * parked in memory with saveReportTempData and read back decoded with getAutoScanTempData.
 */
package com.draronex.appcore.report;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.database.DiagnosticReportModel;
import com.draronex.appcore.database.ReportDatabase;
import com.draronex.appcore.database.SearchResult;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.io.ZipUtils;
import com.draronex.diagnostic.fwcom.log.DeviceUtil;

import java.io.File;

public class ReportManager implements IReportGeneratorNotifier {

    private String repository;
    private ReportGenerator generator;
    private ReportDataCollector reportDataCollector;
    private ReportDatabase reportDatabase;
    private Context context;
    private boolean isAutoScanReportSaved;
    /**
     * Parked auto-scan model, kept in memory only until replaced.
     */
    private DiagnosticReportModel tempData;

    public ReportDataCollector getReportDataCollector() {
        return reportDataCollector;
    }

    public String getRepositoryDir() {
        return this.repository;
    }

    public ReportManager(String repository, Context context) {
        this.repository = repository;
        this.context = context;

        // The generator is created before the collector because the collector wraps it.
        this.generator = new ReportGenerator(repository, this);
        this.reportDataCollector = new ReportDataCollector(this.generator);
        this.reportDatabase = new ReportDatabase(this.context);
    }

    @Override
    public boolean onReportGenerated(DiagnosticReportModel reportModel) {
        // The collector's trace path overrides the generator's, and a path whose file no longer
        // exists is stored as null; the insert result decides whether the generator returns a
        // GUID.
        reportModel.trace_file = reportDataCollector.getTraceFile();

        if (!TextUtils.isEmpty(reportModel.trace_file)) {
            File file = new File(reportModel.trace_file);
            if (!file.exists()) {
                reportModel.trace_file = null;
            }
        }

        return reportDatabase.insertReport(reportModel);
    }

    public SearchResult<DiagnosticReportModel> getReportsSummary(String condition, int page, int pageSize, boolean hideVINGen) {
        String whereCondition = null;

        if (hideVINGen) {
            if (!TextUtils.isEmpty(condition)) {
                // The parentheses keep an OR in the caller's condition from escaping the filter:
                // "a=1 OR b=2" becomes "(a=1 OR b=2) AND category<>'VINSCAN'".
                whereCondition = "(" + condition + ") AND category<>'VINSCAN'";
            } else {
                whereCondition = "category<>'VINSCAN'";
            }
        } else {
            whereCondition = condition;
        }
        // content is not among the requested columns; on devices where isIP819TP is true,
        // TPMSRunParameter is filled by one extra detail read per row.
        SearchResult<DiagnosticReportModel> datas = reportDatabase.getReports(
                "report_id,rep_guid,category,vehicle,packagename,time,duration," +
                        "sawn,synced,thirdsynced,state,trace_file,att_file1,att_file2,att_file3,remarks," +
                        "pack_id,pack_ver,app_ver,ui_ver,model,vehSysId,diag_path,cust_name", whereCondition, page, pageSize);
        if (DeviceUtil.isIP819TP() && datas != null && datas.getData() != null) {
            for (int i = 0; i < datas.getData().length; i++) {
                int reportId = datas.getData()[i].reportId;
                ReportTempData tempReportData = reportDatabase.getReportContentDetail(reportId);
                if (tempReportData != null) {
                    datas.getData()[i].TPMSRunParameter = tempReportData.getTPMSRunParameter();
                }
            }
        }
        return datas;
    }

    public void saveReportTempData(DiagnosticReportModel reportData) {
        this.tempData = reportData;
    }

    public boolean deleteAllReports() {
        // Any exception from the database becomes false.
        try {
            return reportDatabase.deleteAllReportsFromDatabase();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Returns null when the id is unknown. Content is decoded before it may be nulled, so detail
     * is filled even when enableOrigContent is false; remarks become empty instead of null, and
     * shop stays null. Decoding errors are not caught here.
     */
    public ReportDetailRecord getReportDetail(int id, boolean enableOrigContent) {
        ReportDetailRecord record = null;

        DiagnosticReportModel master = reportDatabase.getReport(id);
        if (master == null) {
            return null;
        }

        ReportTempData reportData = null;
        if (master.content != null && master.content.length > 0) {
            reportData = JSON.parseObject(ZipUtils.decompressForGzip(master.content), ReportTempData.class);
        }

        if (!enableOrigContent) {
            master.content = null;
        }

        if (TextUtils.isEmpty(master.remarks)) {
            master.remarks = "";
        }

        record = new ReportDetailRecord();
        record.master = master;
        record.detail = reportData;

        return record;
    }

    public int getReportIdByGuid(String guid) {
        return reportDatabase.getReportIdByGuid(guid);
    }

    /**
     * Unlike removeReportDeep, this deletes no files.
     */
    public boolean removeReport(int id) {
        return reportDatabase.removeReport(id);
    }

    /**
     * An id with no row counts as already removed and returns true.
     */
    public boolean removeReportDeep(int id) {
        DiagnosticReportModel model = reportDatabase.getReport(id);
        if (model == null) {
            return true;
        }
        return removeReportDeep(model);
    }

    /**
     * With nothing parked both fields of the result are null; otherwise detail is decoded from the
     * parked bytes before content is nulled on the copy given to the caller.
     */
    public ReportDetailRecord getAutoScanTempData() {
        ReportDetailRecord result = new ReportDetailRecord();
        if (tempData != null) {
            if (tempData.content != null && tempData.content.length > 0) {
                result.detail = JSON.parseObject(ZipUtils.decompressForGzip(tempData.content), ReportTempData.class);
            }
            result.master = tempData.copy();
            result.master.content = null;
        }
        return result;
    }

    /**
     * Deletes whichever of the trace and three attachment files are set, then the row; the result
     * reflects only the row removal.
     */
    public boolean removeReportDeep(DiagnosticReportModel model) {
        if (model == null) {
            return true;
        }

        //delete related files(trace, att1,att2,att3)
        if (!TextUtils.isEmpty(model.trace_file)) {
            FileUtils.deleteFile(model.trace_file);
        }
        if (!TextUtils.isEmpty(model.att_file1)) {
            FileUtils.deleteFile(model.att_file1);
        }
        if (!TextUtils.isEmpty(model.att_file2)) {
            FileUtils.deleteFile(model.att_file2);
        }
        if (!TextUtils.isEmpty(model.att_file3)) {
            FileUtils.deleteFile(model.att_file3);
        }

        return reportDatabase.removeReport(model.reportId);
    }

    /**
     * Empty content gives null; a decoding or parsing exception is printed and also gives null,
     * unlike in getReportDetail.
     */
    public ReportTempData restoreReport(DiagnosticReportModel model) {
        if (model.content == null || model.content.length == 0) {
            return null;
        }

        ReportTempData reportTempData = null;
        try {
            reportTempData = JSON.parseObject(ZipUtils.decompressForGzip(model.content), ReportTempData.class);
            if (reportTempData == null) {
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return reportTempData;
    }

    public boolean addAdditionInformation(int id, String bill_order, String cust_name, String cust_email, String cust_tel, String cust_addr, String att_file1, String att_file2, String att_file3, String remarks) {
        return reportDatabase.addAdditionInformation(id, bill_order, cust_name, cust_email, cust_tel, cust_addr, att_file1, att_file2, att_file3, remarks);
    }

    public boolean addAdditionInformation(int id, String remarks, byte[] signature) {
        return reportDatabase.addAdditionInformation(id, remarks, signature);
    }

    public boolean syncReport(int id) {
        return reportDatabase.syncReport(id);
    }

    public boolean syncthirdReport(int id) {
        return reportDatabase.syncthirdReport(id);
    }

    public boolean isAutoScanReportSaved() {
        return isAutoScanReportSaved;
    }

    public void setAutoScanReportSaved(boolean autoScanReportSaved) {
        this.isAutoScanReportSaved = autoScanReportSaved;
    }
}
