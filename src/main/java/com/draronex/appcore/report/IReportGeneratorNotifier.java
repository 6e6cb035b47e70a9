/*
 * Callback that receives each finished report model and returns true to accept it.
 */
package com.draronex.appcore.report;

import com.draronex.appcore.database.DiagnosticReportModel;

public interface IReportGeneratorNotifier {

    boolean onReportGenerated(DiagnosticReportModel reportModel);
}
