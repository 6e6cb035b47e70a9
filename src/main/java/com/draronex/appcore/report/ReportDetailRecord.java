/*
 * Serializable bundle of a stored report row, its decoded detail data and repair shop info.
 */
package com.draronex.appcore.report;

import com.draronex.appcore.database.DiagnosticReportModel;

import java.io.Serializable;

public class ReportDetailRecord implements Serializable {

    public DiagnosticReportModel master;
    public ReportTempData detail;
    public RepairShopInfo shop;
}
