/*
 * Renders a WebView's content into a PDF file by driving its PrintDocumentAdapter directly,
 * without a print dialog. printPdf prepares the output file and a read-write descriptor, then
 * printPDFFile starts the adapter and requests an A4 layout. When the layout callback reports
 * onLayoutFinished, onLayoutSuccess asks the adapter to write all pages into that descriptor. The
 * descriptor and page ranges are shared fields set by printPdf and released by clearResource, so
 * one print should run at a time on an instance. Finishing callbacks and caught errors end in
 * whenSuccess or whenFailed, which close the descriptor before notifying the listener.
 */
package com.draronex.diagnostic.fwcom.print;

import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.util.Log;
import android.webkit.WebView;

import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class WebViewPDFPrinter {

    private final static String TAG = "PDF";

    private PrintDocumentAdapter printAdapter;
    private ParcelFileDescriptor descriptor;
    private IWebViewPDFPrinterListener listener;
    private String pdfFile;
    private PageRange[] ranges;
    /**
     * Private app directory, opened with getDir mode 0 (MODE_PRIVATE), that is passed to
     * PrintPdfHelper with each callback handler it builds.
     */
    private File dexCacheFile;

    public WebViewPDFPrinter(WebView webView, IWebViewPDFPrinterListener listener) {
        dexCacheFile = webView.getContext().getDir("dex", 0);
        if(!dexCacheFile.exists()) {
            dexCacheFile.mkdir();
        }
        this.listener = listener;
        if (printAdapter == null) {
            printAdapter = webView.createPrintDocumentAdapter();
        }
    }

    /**
     * Any existing file at filePdf is deleted first so the adapter writes into a fresh file; if
     * creating or opening it fails, onPrintFailed is reported at once and no layout starts.
     */
    public void printPdf(String filePdf, int totalPage) {
        Log.d(TAG, "start printPdf:" + filePdf);
        try {
            File file = new File(filePdf);
            if (file.exists()) {
                file.delete();
            }
            if (FileUtils.createFile(file)) {
                // Read-write mode gives the adapter a descriptor to write the PDF into; it stays
                // open until clearResource runs.
                descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
            } else {
                Log.d(TAG, "Failed to create file");
                whenFailed();
                return;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d(TAG, e.getMessage());
            whenFailed();
            return;
        }
        this.pdfFile = filePdf;
        this.ranges = new PageRange[]{PageRange.ALL_PAGES};
        printPDFFile();
    }

    private void whenSuccess() {
        // The descriptor is closed before the listener runs, so the PDF file is closed when
        // onPrintSuccess gets its path; clearResource leaves pdfFile set, so that path is still
        // available here.
        clearResource();
        if (this.listener != null) {
            this.listener.onPrintSuccess(pdfFile);
        }
    }

    private void whenFailed() {
        clearResource();
        if (this.listener != null) {
            this.listener.onPrintFailed();
        }
    }

    private void clearResource() {
        if (this.descriptor != null) {
            try {
                this.descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.descriptor = null;
        }
        this.ranges = null;
    }

    private void printPDFFile() {
        // Below KitKat nothing is laid out or written, and neither listener method is called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                // A4 at 300 dpi in color with no minimum margins; the same object is passed as
                // both the old and new attributes to onLayout.
                PrintAttributes printAttributes = new PrintAttributes.Builder().
                        setMediaSize(PrintAttributes.MediaSize.ISO_A4).
                        setResolution(new PrintAttributes.Resolution("id", "print", 300, 300)).
                        setColorMode(PrintAttributes.COLOR_MODE_COLOR).
                        setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();

                printAdapter.onStart();
                printAdapter.onLayout(printAttributes, printAttributes,
                        new CancellationSignal(),
                        PrintPdfHelper.getLayoutResultCallback(new InvocationHandler() {
                            @Override
                            public Object invoke(Object proxy, Method method, Object[] args)
                                    throws Throwable {
                                Log.d(TAG, "PrintPdf call-back:" + method.getName());
                                // onLayoutFinished moves on to the write step; any other method
                                // name reaching this handler ends the print as failed.
                                if (method.getName().equals("onLayoutFinished")) {
                                    onLayoutSuccess();
                                } else {
                                    whenFailed();
                                }
                                return null;
                            }
                        }, dexCacheFile.getAbsoluteFile()), new Bundle()
                );
            } catch (Exception e) {
                Log.d(TAG, "printPDFFile:" + e.getMessage());
                e.printStackTrace();
                whenFailed();
            }
        }
    }

    /**
     * Reached only from the layout callback, after printPdf has set descriptor and ranges; onWrite
     * writes those ranges into the open descriptor and reports through a second handler-based
     * callback.
     */
    private void onLayoutSuccess() throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            PrintDocumentAdapter.WriteResultCallback writeResultCallback = PrintPdfHelper.getWriteResultCallback(new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    Log.d(TAG, "onLayoutSuccess call-back:" + method.getName());
                    if (method.getName().equals("onWriteFinished")) {
                        whenSuccess();
                    } else {
                        whenFailed();
                    }
                    return null;
                }
            }, dexCacheFile.getAbsoluteFile());
            Log.d(TAG, "onLayoutSuccess onWrite:");
            printAdapter.onWrite(ranges, descriptor, new CancellationSignal(), writeResultCallback);
        }
    }

    /**
     * Receives the outcome of printPdf; onPrintSuccess gets the path that was written.
     */
    public interface IWebViewPDFPrinterListener {
        void onPrintSuccess(String filePdf);

        void onPrintFailed();
    }

}
