/*
 * Drives the page's print, mail, share, open and barcode calls against a launched app and checks
 * each one through the events it posts back, the files it leaves and the activities it starts.
 * Each test launches through PageCalls, and stopApp runs afterwards so no test inherits a running
 * app. When a test makes the same call twice, it first records the message count and then looks
 * for the result event only past that point, so the earlier answer is not matched again. reportPdf
 * and frame build the inputs: a small file with a PDF header in the report directory, and a camera
 * frame showing a QR code.
 */
package com.peldatix.jobs;

import static com.peldatix.jobs.PageCalls.event;
import static com.peldatix.jobs.PageCalls.reply;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Camera;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSONObject;
import com.draronex.appcore.thirdservice.ScanCodeActivity;
import com.draronex.diagnostic.fs.DiagnosticReportFileManager;
import com.draronex.diagnostic.fs.PdfFileManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.peldatix.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Print, mail and share: the report's PDF printed from the web view, mailed through
 * the stand-in cloud, shared to WeChat, opened with the device's viewer, and the barcode screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintShareJobsTest {

    @After
    public void stopApp() {
        AppHarness.stopApp();
    }

    /**
     * Returns a file in the app's external report directory whose bytes begin with the PDF header;
     * the tests hand it to the page calls as the report to print, mail, share or open.
     */
    private static File reportPdf(AppHarness app, String name) throws Exception {
        File pdf = new File(DiagnosticReportFileManager.getExternalStorageReportDir(app.activity), name);
        // Files.write does not create parent directories, so without this the write fails when the
        // report directory does not exist yet.
        pdf.getParentFile().mkdirs();
        Files.write(pdf.toPath(), "%PDF-1.4 stand-in report".getBytes(StandardCharsets.US_ASCII));
        return pdf;
    }

    /**
     * The page is captured and laid into a PDF in the report directory under its cleaned name.
     * Printing through the web engine's own print adapter (printImg false) needs the engine's
     * renderer, which this host lacks.
     */
    @Test
    public void printPdfWritesTheCapturedPageIntoTheReportDirectory() throws Exception {
        AppHarness app = PageCalls.launch();
        // Arguments travel as a JSON array: the page's path, then 1. The path's directory, space
        // and dash don't survive into the name written.
        app.exec("printPdf", "[\"/somewhere/Engine report-1.pdf\", 1]");
        JSONObject result = event(app, "PRINT_PDF_RESULT", 15000).getJSONObject("data");
        assertTrue(result.toJSONString(), result.getBooleanValue("state"));
        // The name is cleaned as follows: "/somewhere/Engine report-1.pdf" loses its directory,
        // its space and its dash to become "Enginereport1.pdf", and it lands in the report
        // directory rather than under /somewhere.
        File pdf = new File(DiagnosticReportFileManager.getExternalStorageReportDir(app.activity), "Enginereport1.pdf");
        assertEquals(pdf.getPath(), result.getString("filePath"));
        // Only the PDF header is checked; the captured page's content is not compared.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.US_ASCII).startsWith("%PDF"));
        // Without the web engine's print adapter the PDF printer answers that printing failed.
        int skip = app.messages().size();
        app.exec("printPdf", "[\"/somewhere/Engine.pdf\", 1, false]");
        assertEquals(false, event(app, "PRINT_PDF_RESULT", e -> true, 15000, skip).getJSONObject("data").getBooleanValue("state"));
    }

    @Test
    public void sendEmailMailsTheReportThroughTheCloud() throws Exception {
        AppHarness app = PageCalls.launch();
        File pdf = reportPdf(app, "Engine.pdf");
        File second = reportPdf(app, "Brakes.pdf");
        // Subject, recipient and body come first, then any number of attachment paths; two are
        // given here.
        app.exec("sendEmail", "[\"Engine report\", \"owner@example.com\", \"See attached.\", \"" + pdf.getPath() + "\", \"" + second.getPath() + "\"]");
        JSONObject result = event(app, "SEND_MAIL_RESULT", 15000).getJSONObject("data");
        assertTrue(result.toJSONString(), result.getBooleanValue("state"));
        // Takes the first Mail record in the cloud; this is the only mail sent before it in this
        // test.
        JSONObject mail = PageCalls.cloudRecords("Mail").get(0);
        assertEquals("owner@example.com", mail.getString("emails"));
        assertEquals("Engine report", mail.getString("subject"));
        // Both files arrive, in either order.
        assertEquals(new HashSet<>(Arrays.asList("Engine.pdf", "Brakes.pdf")),
                new HashSet<>(Arrays.asList(mail.getString("attachments.name"), mail.getString("attachments2.name"))));
        // Each record's uploaded files sit in a directory whose name ends in "-Mail" under
        // records; the file named attachments there must match Engine.pdf byte for byte.
        File[] parts = new File(PageCalls.cloudStore(), "records").listFiles((d, n) -> n.endsWith("-Mail") && d.isDirectory());
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(new File(parts[0], "attachments").toPath()));

        // A mail the cloud refuses (no recipient) is reported as failed.
        int skip = app.messages().size();
        // No attachment and an empty recipient; the refusal comes back as state false with
        // errorCode 10101.
        app.exec("sendEmail", "[\"Engine report\", \"\", \"See attached.\"]");
        JSONObject refused = event(app, "SEND_MAIL_RESULT", e -> true, 15000, skip).getJSONObject("data");
        assertEquals(false, refused.getBooleanValue("state"));
        assertEquals(10101, refused.getIntValue("errorCode"));
    }

    @Test
    public void shareFileToWechatHandsTheFileToWechat() throws Exception {
        AppHarness app = PageCalls.launch();
        File pdf = reportPdf(app, "Share.pdf");
        app.exec("shareFileToWechat", "[\"" + pdf.getPath() + "\"]");
        // Before the target package is installed, shareFileToWechat answers errorCode 20002 and
        // starts no activity.
        assertEquals(20002, event(app, "WECHAT_SHARE_RESULT", 10000).getJSONObject("data").getIntValue("errorCode"));

        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // Registering a PackageInfo with this package name is enough for the package manager to
        // report the app as installed.
        shadowOf(app.activity.getPackageManager()).installPackage(wechat);
        int skip = app.messages().size();
        // Once the app is present, a path that does not exist answers 40001, so the file is
        // checked only after the install check passes.
        app.exec("shareFileToWechat", "[\"" + pdf.getPath() + ".missing\"]");
        assertEquals(40001, event(app, "WECHAT_SHARE_RESULT", e -> true, 10000, skip).getJSONObject("data").getIntValue("errorCode"));

        app.exec("shareFileToWechat", "[\"" + pdf.getPath() + "\"]");
        Intent share = PageCalls.startedActivity(app, i -> Intent.ACTION_SEND.equals(i.getAction()), 10000);
        assertEquals("com.tencent.mm", share.getComponent().getPackageName());
        // The shared stream is a FileProvider content URI whose authority is the app's package
        // name, not a raw file path.
        assertEquals(FileProvider.getUriForFile(app.activity, app.activity.getPackageName(), pdf),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void openUrlOpensACopyOfThePdfInTheViewer() throws Exception {
        AppHarness app = PageCalls.launch();
        File pdf = reportPdf(app, "Open.pdf");
        assertEquals("1", reply(app, app.exec("openUrl", "[\"file://" + pdf.getPath() + "\", \"\"]"), 10000));
        Intent view = PageCalls.startedActivity(app, i -> Intent.ACTION_VIEW.equals(i.getAction()), 10000);
        assertEquals("application/pdf", view.getType());
        // The viewer receives a copy placed under the same name in PdfFileManager's PDF directory,
        // not the report file itself.
        File copy = new File(PdfFileManager.getPdfDir(app.activity), "Open.pdf");
        assertEquals(FileProvider.getUriForFile(app.activity, app.activity.getPackageName(), copy), view.getData());
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(copy.toPath()));

        // An https URL with its type is accepted; an ftp URL replies "0".
        assertEquals("1", reply(app, app.exec("openUrl", "[\"https://example.com/manual\", \"text/html\"]"), 10000));
        assertEquals("0", reply(app, app.exec("openUrl", "[\"ftp://example.com/manual\", \"\"]"), 10000));
    }

    @Test
    public void scanBarcodeReturnsTheCodeTheCameraSees() throws Exception {
        AppHarness app = PageCalls.launch();
        app.exec("scanBarcode", "[]");
        // Picks out the intent started for a result that targets ScanCodeActivity; it is started
        // with request code 1989.
        ShadowActivity.IntentForResult started = PageCalls.startedForResult(app,
                i -> i.getComponent() != null && i.getComponent().getClassName().equals(ScanCodeActivity.class.getName()), 10000);
        assertEquals(1989, started.requestCode);

        // The device's part: the scanner screen runs, its camera sees a QR code.
        shadowOf(app.activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        // The scanner is built from the same intent the app started, as the system would start it.
        ActivityController<ScanCodeActivity> scanner = Robolectric.buildActivity(ScanCodeActivity.class, started.intent).setup();
        // The private camera field is read by reflection because its shadow is what delivers
        // preview frames.
        Camera camera = ReflectionHelpers.getField(scanner.get(), "camera");
        // The frame is sized to the preview size the scanner set, so its decoder reads the buffer
        // with the dimensions it expects.
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frame("VIN WDB0000000DEMO015", size.width, size.height));
        assertTrue(scanner.get().isFinishing());
        // Hands the scanner's result code and intent back to the app's activity against the intent
        // it started, as the system does when the scanner finishes.
        shadowOf(app.activity).receiveResult(started.intent, shadowOf(scanner.get()).getResultCode(), shadowOf(scanner.get()).getResultIntent());
        assertEquals("VIN WDB0000000DEMO015", event(app, "BARCODE_RESULT", 10000).getString("data"));
    }

    /** A camera preview frame (NV21) showing the QR code of the text. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        // The QR code is a square as wide as the shorter side; a 640×480 preview gets a 480×480
        // code in the top-left corner.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, Math.min(width, height), Math.min(width, height));
        // NV21 layout: width*height luma bytes followed by width*height/2 chroma bytes, so 640×480
        // needs 460800 bytes. The chroma bytes are left at 0.
        byte[] frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Only luma is written: 0 for a dark module, 255 (stored as byte -1) elsewhere.
                // Pixels outside the code square stay white and form a quiet margin.
                frame[y * width + x] = (byte) (x < code.getWidth() && y < code.getHeight() && code.get(x, y) ? 0 : 255);
            }
        }
        return frame;
    }

}
