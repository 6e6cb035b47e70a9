/*
 * Resolves paths for diagnostic report files (.rpt under Diagnosis/reports) and trace logs (.log
 * under Diagnosis/traces/<diagPackFlag>). Each kind has three overloads: a String one that joins a
 * root with the subfolder, a Context one that picks the root, and an external-storage one that
 * starts from shared storage. The new... methods then add a fresh file name. Report names come
 * from the epoch millisecond clock and trace names from a timestamp with one-second resolution.
 * Nothing here creates folders or files, so callers must create them before writing.
 */
package com.draronex.diagnostic.fs;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.draronex.diagnostic.fwcom.DateTimeUtils;
import com.draronex.diagnostic.fwcom.DeviceCompat;

import java.util.Date;

public class DiagnosticReportFileManager {
    public static final String REPORT_DIR = "reports";
    public static final String TRACE_DIR = "traces";

    public static String getReportDir(String basePath) {
        String reportDir;
        if (basePath.endsWith("/")) {
            reportDir = basePath + "Diagnosis" + "/" + REPORT_DIR;
        } else {
            reportDir = basePath + "/" + "Diagnosis" + "/" + REPORT_DIR;
        }
        return reportDir;
    }

    public static String getReportDir(Context context) {
        String reportRoot;
        // The root is chosen in this order: /diagnose/Draronex when the secure partition is valid,
        // then the app external files directory when shared storage is mounted or not removable,
        // and otherwise the internal files directory. getTraceDir(Context) repeats the same order.
        if (Utils.isSecurePartitionValid()) {
            reportRoot = "/diagnose/Draronex";
        } else {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
                reportRoot = context.getExternalFilesDir(null).getPath();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    reportRoot = context.getFilesDir().getPath();
                } else {
                    reportRoot = context.getFilesDir().getAbsoluteFile().getPath();
                }
            }
        }


        return getReportDir(reportRoot);
    }

    public static String getExternalStorageReportDir(Context context) {
        String reportRoot = Environment.getExternalStorageDirectory().getPath();
        // WildSerials devices use the app external files directory instead of the shared root. The
        // other external-storage methods in this class make the same swap.
        if (DeviceCompat.getDeviceSerials(context) == DeviceCompat.DeviceSerials.WildSerials) {
            reportRoot = context.getExternalFilesDir(null).getAbsolutePath();
        }
        return getReportDir(reportRoot);
    }

    /**
     * Any root works here despite the parameter name. The slash check keeps a single separator, so
     * "/r" gives "/r/Diagnosis/traces".
     */
    public static String getTraceDir(String externalStorageStateMountedPath) {
        String traceDir;
        if (externalStorageStateMountedPath.endsWith("/")) {
            traceDir = externalStorageStateMountedPath + "Diagnosis" + "/" + TRACE_DIR;
        } else {
            traceDir = externalStorageStateMountedPath + "/" + "Diagnosis" + "/" + TRACE_DIR;

        }
        return traceDir;
    }

    public static String getTraceDir(Context context) {
        String traceRoot;
        if (Utils.isSecurePartitionValid()) {
            traceRoot = "/diagnose/Draronex";
        } else {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
                traceRoot = context.getExternalFilesDir(null).getPath();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    traceRoot = context.getFilesDir().getPath();
                } else {
                    traceRoot = context.getFilesDir().getAbsoluteFile().getPath();
                }
            }
        }

        return getTraceDir(traceRoot);
    }

    public static String getExternalStorageTraceDir(Context context) {
        String traceRoot = Environment.getExternalStorageDirectory().getPath();
        if (DeviceCompat.getDeviceSerials(context) == DeviceCompat.DeviceSerials.WildSerials) {
            traceRoot = context.getExternalFilesDir(null).getAbsolutePath();
        }

        return getTraceDir(traceRoot);
    }


    /* 诊断报告 */

    public static String newReportTempFile(String externalStorageStateMountedPath) {
        String reportDir = getReportDir(externalStorageStateMountedPath);
        return reportDir + "/" + getReportTempFileName();
    }

    public static String newReportTempFile(Context context) {
        String reportDir = getReportDir(context);
        return reportDir + "/" + getReportTempFileName();
    }

    /**
     * Makes the same root choice as getExternalStorageReportDir, written inline.
     */
    public static String newReportTempFileFromExternalStorage(Context context) {
        String reportRoot = Environment.getExternalStorageDirectory().getPath();
        if (DeviceCompat.getDeviceSerials(context) == DeviceCompat.DeviceSerials.WildSerials) {
            reportRoot = context.getExternalFilesDir(null).getAbsolutePath();
        }
        String reportDir = getReportDir(reportRoot);
        return reportDir + "/" + getReportTempFileName();
    }

    private static String getReportTempFileName() {
        // Two calls in the same millisecond produce the same name.
        return System.currentTimeMillis() + ".rpt";
    }

    /* 诊断跟踪报文日志 */

    public static String newTraceFile(String diagPackFlag, String externalStorageStateMountedPath) {
        String traceDir = getTraceDir(externalStorageStateMountedPath);
        // diagPackFlag becomes a subfolder between traces and the file, so flag "ABC" under root
        // "/r" gives "/r/Diagnosis/traces/ABC/<timestamp>.log".
        return traceDir + "/" + diagPackFlag + "/" + getTraceFileName();
    }

    public static String newTraceFile(String diagPackFlag, Context context) {
        String traceDir = getTraceDir(context);
        return traceDir + "/" + diagPackFlag + "/" + getTraceFileName();
    }

    public static String newTraceFileFromExternalStorage(String diagPackFlag, Context context) {
        String externalTraceRoot = Environment.getExternalStorageDirectory().getPath();
        if (DeviceCompat.getDeviceSerials(context) == DeviceCompat.DeviceSerials.WildSerials) {
            externalTraceRoot = context.getExternalFilesDir(null).getAbsolutePath();
        }
        String traceDir = getTraceDir(externalTraceRoot);
        return traceDir + "/" + diagPackFlag + "/" + getTraceFileName();
    }

    private static String getTraceFileName() {
        Date date = new Date();
        // The name is twelve digits, from the two-digit year down to seconds, plus .log. Traces
        // for the same flag created within one second therefore share a name.
        return DateTimeUtils.getSimpleDateFormat("yyMMddHHmmss").format(date) + ".log";
    }
}
