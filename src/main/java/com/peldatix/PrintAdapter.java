/*
 * Saves the contents of a Cordova SystemWebView as a file under the diagnostic report directory,
 * either as a PDF through WebViewPDFPrinter or as a screenshot written by
 * ScreenshotUtils.saveBitmapForPdf. print first normalises the requested path with
 * getCorrectFormatFilePath and stores it in pdfPath, then takes one of the two routes. Both routes
 * report back through the same listener. On the screenshot route a progress dialog is shown during
 * capture, and the web view's scroll bar style is set to defScrollBarStyle.
 */
package com.peldatix;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fs.DiagnosticReportFileManager;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.print.WebViewPDFPrinter;
import com.draronex.diagnostic.fwcom.print.image.Screenshot;
import com.draronex.diagnostic.fwcom.print.image.ScreenshotListener;
import com.draronex.diagnostic.fwcom.print.image.ScreenshotUtils;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.engine.SystemWebView;

public class PrintAdapter {

	private static final String TAG = "PDF";
	private WebViewPDFPrinter printer;
	private SystemWebView webView;
	private WebViewPDFPrinter.IWebViewPDFPrinterListener listener;

	Screenshot screenshot = null;

	ProgressDialog dialog = null;

	int defScrollBarStyle = 0;
	private String pdfPath = "";

	public PrintAdapter(SystemWebView webview, WebViewPDFPrinter.IWebViewPDFPrinterListener listener) {
		this.webView = webview;
		this.listener = listener;
	}

	public void print(String pdfFilePath, final int numberOfPages, boolean printImg) {
		Log.d(TAG, "pdfFilePath:" + pdfFilePath + "," +
				"\nnumberOfPages:" + numberOfPages + ",\nprintImg:" + printImg);
		pdfPath = getCorrectFormatFilePath(pdfFilePath);
		if (!printImg) {
			// The PDF printer is created on first use and reused by later calls on this adapter.
			if (printer == null)
				printer = new WebViewPDFPrinter(webView, listener);

			printer.printPdf(pdfPath, numberOfPages);
			return;
		}

        // onSuccess and onFail dismiss the dialog that onPreStart opened, so this order of
        // callbacks is assumed.
        screenshot = new Screenshot.Builder(webView.getContext())
                .setTarget(webView)
                .setScreenshotType(true)
                .setScreenshotListener(new ScreenshotListener() {
                    @Override
                    public void onSuccess(Bitmap bitmap, boolean b) {
                        File file = new File(pdfPath);
                        String dir = file.getParent();
                        String name = file.getName();
                        // dir and name are split from pdfPath, so the listener receives the same
                        // normalised path the image was saved under.
                        ScreenshotUtils.saveBitmapForPdf(bitmap, dir, name);
                        dialog.dismiss();
                        listener.onPrintSuccess(dir + File.separator + name);
                        webView.setScrollBarStyle(defScrollBarStyle);
                    }

                    @Override
                    public void onFail(int error, String message) {
                        webView.setScrollBarStyle(defScrollBarStyle);
                        listener.onPrintFailed();
						dialog.dismiss();
                    }

                    @Override
                    public void onPreStart() {
                        webView.setScrollBarStyle(defScrollBarStyle);
						dialog = ProgressDialog.show(webView.getContext(), null, null);
                    }
                }).build();
        screenshot.start();
	}


	/**
	 * 将 pdf 文件路径调整到诊断报告目录下:
	 * 1.path 为空或者null时返回空字符串；
	 * 2.path 包含报告目录时去掉报告目录前缀，否则只取文件名；
	 * 3.文件名只保留数字、字母和单引号，最长50个字符；
	 * 4.拼接报告目录、文件名和扩展名返回
	 * @param pdfFilePath pdf 初始文件路径
	 * @return 调整后的文件路径
	 */
	public static String getCorrectFormatFilePath(String pdfFilePath) {
		if (TextUtils.isEmpty(pdfFilePath))
			return "";
		Context context = ContextHolder.getContext();
		String reportDir = DiagnosticReportFileManager.getExternalStorageReportDir(context);
		// Under the report directory, the prefix plus one separator character is dropped, so a
		// subfolder remains and its slash is later stripped by the pattern: reportDir/sub/a.pdf
		// becomes suba.pdf.
		if (pdfFilePath.contains(reportDir)) {
			pdfFilePath = pdfFilePath.substring(reportDir.length() + 1);
		} else {
			int index = pdfFilePath.lastIndexOf("/");
			if (index > -1) {
				pdfFilePath = pdfFilePath.substring(index + 1);
			} else {
				File file = new File(pdfFilePath);
				pdfFilePath = file.getName();
			}
		}

		// Example: "a/sub/My Report-1.pdf" outside the report directory keeps "My Report-1.pdf";
		// ext is ".pdf" and "My Report-1" becomes "MyReport1", giving reportDir/MyReport1.pdf.
		// Only the last dot splits off the extension, so "v1.2.pdf" yields the name "v12".
		int extIndex = pdfFilePath.lastIndexOf(".");
		// 没有扩展名时整个名称作为文件名
		if (extIndex < 0)
			extIndex = pdfFilePath.length();
		String ext = pdfFilePath.substring(extIndex);
		String fileName = pdfFilePath.substring(0, extIndex);
		Pattern pattern = Pattern.compile("[^0-9a-zA-Z']");
		Matcher matcher = pattern.matcher(fileName);
		fileName = matcher.replaceAll("").trim();
		if (!TextUtils.isEmpty(fileName) && fileName.length() > 50)
			fileName = fileName.substring(0, 50);
		pdfFilePath = reportDir + File.separator + fileName + ext;
		return pdfFilePath;
	}
}
