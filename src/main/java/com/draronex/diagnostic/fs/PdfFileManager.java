/*
 * Resolves, creates and clears the folder for generated PDF files, which is Diagnosis/Pdf under a
 * chosen root. getPdfDir(Context) picks shared storage when it is mounted or not removable, and
 * internal files otherwise. makeSurePdfDir creates that folder through FileUtils.
 * newPdfTempFileFullPath builds a file path only after that creation step.
 */
package com.draronex.diagnostic.fs;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.DateTimeUtils;
import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.util.Date;

public class PdfFileManager {

    public static final String PDF_DIR = "Pdf";

    public static String getPdfDir(String basePath) {
        String pdfDir;
        if (basePath.endsWith("/")){
            pdfDir = basePath + "Diagnosis" + "/" + PDF_DIR;
        }else {
            pdfDir = basePath + "/" + "Diagnosis" + "/" + PDF_DIR;
        }

        return pdfDir;
    }

    public static String getPdfDir(Context context) {
        String basePath;

        // In this branch the shared storage root itself is used, not an app-specific directory.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            basePath = Environment.getExternalStorageDirectory().getPath();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                basePath = context.getFilesDir().getPath();
            } else {
                basePath = context.getFilesDir().getAbsoluteFile().getPath();
            }
        }

        return getPdfDir(basePath);
    }

    public static String makeSurePdfDir(Context context) {
        return FileUtils.createDir(getPdfDir(context));
    }

    public static void clearPdfDir(Context context) {
        // Deletes the whole folder through FileUtils. newPdfTempFileFullPath recreates it through
        // makeSurePdfDir on its next call.
        String pdfDir = getPdfDir(context);
        FileUtils.deleteDirectory(pdfDir);
    }

    public static String newPdfTempFileFullPath(Context context, String pdfFileName) {
        String pdfDir = makeSurePdfDir(context);
        // An empty or null result from FileUtils.createDir counts as failure and yields null, so
        // callers must check the return value.
        if (TextUtils.isEmpty(pdfDir)) {
            return null;
        }

        return pdfDir + "/" + pdfFileName;
    }

    private static String getPdfFileName() {
        Date date = new Date();
        return DateTimeUtils.getSimpleDateFormat("yyMMddHHmmss").format(date) + ".pdf";
    }
}
