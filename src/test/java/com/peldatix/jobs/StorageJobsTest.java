/*
 * Exercises the page's storage and download jobs under Robolectric. Each test launches the app
 * through PageCalls, invokes a bridge action with app.exec and JSON-array arguments built by args,
 * then reads back the events or replies the page receives. The storage tests share
 * storageOperation, which records the message count before the call so that event only searches
 * messages produced afterwards. The download-service tests instead register a listener that
 * collects onServiceResult callbacks into a list, and poll that list with notification, matching
 * on service name, URL and state. Every test starts its own app, and stopApp tears it down
 * afterwards.
 */
package com.peldatix.jobs;

import static com.peldatix.jobs.JobSupport.context;
import static com.peldatix.jobs.JobSupport.event;
import static com.peldatix.jobs.JobSupport.reply;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.draronex.appcore.R;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadServiceClient;
import com.peldatix.AppHarness;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The page's file manager (storage nodes) and its downloads. */
@RunWith(RobolectricTestRunner.class)
public class StorageJobsTest {

    /**
     * Runs after every test, so the next launch starts from a fresh app.
     */
    @After
    public void stopApp() {
        AppHarness.stopApp();
    }
    /**
     * Appended both to the download base URL and to the local stubs/cloud/data/objects folder, so
     * the served file and the expected bytes come from the same object.
     */
    private static final String ECU_FILE = "/ECUData/Share/DEMO/DEMO_ECU.bin";

    /**
     * Returns the data payload of the first STORAGE_OPERATION_RESULT event posted after the call.
     * If none arrives within 10 seconds, it fails with the action name as the message.
     */
    private static JSONObject storageOperation(AppHarness app, String action, String args) {
        // Taking the size before exec keeps results of earlier operations in the same test from
        // being matched.
        int from = app.messages().size();
        app.exec(action, args);
        JSONObject result = event(app, from, "STORAGE_OPERATION_RESULT", 10000);
        assertNotNull(action, result);
        return result.getJSONObject("data");
    }

    /**
     * Gives a notes folder under the app's files dir. mkdirs returning false when the folder
     * already exists is ignored, so repeated calls in one test return the same folder.
     */
    private static File folder(AppHarness app) {
        File dir = new File(app.activity.getFilesDir(), "notes");
        dir.mkdirs();
        return dir;
    }

    /**
     * Serializes the varargs as a JSON array, e.g. args("/x", true) gives ["/x",true], the
     * argument text exec passes to the page.
     */
    private static String args(Object... values) {
        return JSON.toJSONString(values);
    }

    @Test
    public void listStorageNodesListsTheFolder() throws Exception {
        AppHarness app = PageCalls.launch();
        File dir = folder(app);
        Files.write(new File(dir, "b.txt").toPath(), "bb".getBytes(StandardCharsets.UTF_8));
        new File(dir, "a").mkdir();
        // Two entries are expected back: the file b.txt and the folder a.
        JSONObject result = storageOperation(app, "listStorageNodes", args(dir.getPath(), true));
        assertEquals("LIST_NODE", result.getString("optCode"));
        assertTrue(result.getBooleanValue("state"));
        JSONArray list = result.getJSONArray("list");
        assertEquals(2, list.size());
        // List order isn't asserted, so the entry is picked by name; if the first entry isn't
        // b.txt, the second is taken.
        JSONObject file = list.getJSONObject(0).getString("name").equals("b.txt") ? list.getJSONObject(0) : list.getJSONObject(1);
        assertEquals(new File(dir, "b.txt").getPath(), file.getString("path"));
        // size is the byte length: "bb" in UTF-8 is 2 bytes.
        assertEquals(2, file.getIntValue("size"));
    }

    @Test
    public void addStorageNodeCreatesFoldersAndFiles() throws Exception {
        AppHarness app = PageCalls.launch();
        File dir = new File(folder(app), "new");
        // With false the call yields a directory, and with true below it yields a file, as the
        // isDirectory and isFile checks show.
        JSONObject result = storageOperation(app, "addStorageNode", args(dir.getPath(), false));
        assertEquals("ADD_NODE", result.getString("optCode"));
        assertTrue(result.getBooleanValue("state"));
        assertTrue(dir.isDirectory());
        // The parent folder new was created by the previous call, so this call only has to create
        // the file.
        assertTrue(storageOperation(app, "addStorageNode", args(dir.getPath() + "/x.txt", true)).getBooleanValue("state"));
        assertTrue(new File(dir, "x.txt").isFile());
    }

    @Test
    public void removeStorageNodeRemovesAndMissingOnesFail() throws Exception {
        AppHarness app = PageCalls.launch();
        File dir = new File(folder(app), "old");
        new File(dir, "sub").mkdirs();
        Files.write(new File(dir, "sub/y.txt").toPath(), "y".getBytes(StandardCharsets.UTF_8));
        // The folder holds a nested subfolder and file, so success means the removal goes through
        // the whole tree.
        JSONObject result = storageOperation(app, "removeStorageNode", args(dir.getPath()));
        assertEquals("DEL_NODE", result.getString("optCode"));
        assertTrue(result.getBooleanValue("state"));
        assertFalse(dir.exists());
        // Removing the same path again reports state false, since it no longer exists.
        assertFalse(storageOperation(app, "removeStorageNode", args(dir.getPath())).getBooleanValue("state"));
    }

    @Test
    public void copyStorageNodeCopiesFolders() throws Exception {
        AppHarness app = PageCalls.launch();
        File from = new File(folder(app), "from");
        new File(from, "sub").mkdirs();
        Files.write(new File(from, "sub/z.txt").toPath(), "zz".getBytes(StandardCharsets.UTF_8));
        File to = new File(folder(app), "to");
        // The target folder to does not exist beforehand, so the copy must create it along with
        // the sub folder.
        JSONObject result = storageOperation(app, "copyStorageNode", args(from.getPath(), to.getPath()));
        assertEquals("COPY_NODE", result.getString("optCode"));
        assertEquals(to.getPath(), result.getString("toPath"));
        assertTrue(result.getBooleanValue("state"));
        assertEquals("zz", new String(Files.readAllBytes(new File(to, "sub/z.txt").toPath()), StandardCharsets.UTF_8));
        // The source file is still present, so the operation copied rather than moved.
        assertTrue(new File(from, "sub/z.txt").isFile());
    }

    @Test
    public void getUserMaintainStoragesAnswersEachTagsFolder() throws Exception {
        AppHarness app = PageCalls.launch();
        // Each tag maps to a folder in argument order. The unknown tag OTHER gives an empty string
        // rather than being dropped, so the answer keeps all four entries.
        String answer = reply(app, app.exec("getUserMaintainStorages", args("STORAGE_VEHICLES", "STORAGE_INTERNAL", "STORAGE_APPFILE", "OTHER")), 10000);
        String files = app.activity.getFilesDir().getPath();
        assertArrayEquals(new String[]{files + "/DRARONEX", files, files + "/Diagnosis", ""},
                JSON.parseArray(answer).toArray(new String[0]));
        // An empty tag list answers an empty JSON array.
        assertEquals("[]", reply(app, app.exec("getUserMaintainStorages", "[]"), 10000));
    }

    @Test
    public void downloadFetchesTheFilesIntoDownloads() throws Exception {
        AppHarness app = PageCalls.launch();
        // The base URL comes from a system property set for the test run, and ECU_FILE is appended
        // to it.
        String url = System.getProperty("draronex.cloud.standin") + ECU_FILE;
        int from = app.messages().size();
        app.exec("download", args(url));
        // The predicate skips intermediate USER_DOWNLOAD_STATE events until one reports COMPLETED.
        JSONObject completed = event(app, from, "USER_DOWNLOAD_STATE",
                e -> "COMPLETED".equals(e.getJSONObject("data").getString("state")), 15000);
        assertNotNull(completed);
        File target = new File(app.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "DEMO_ECU.bin");
        assertEquals(target.getPath(), completed.getJSONObject("data").getString("targetFile"));
        // Byte-for-byte comparison with the local copy of the served object.
        assertArrayEquals(Files.readAllBytes(new File("stubs/cloud/data/objects" + ECU_FILE).toPath()), Files.readAllBytes(target.toPath()));
        // Searching again from the same start index finds the TASK_END that follows completion;
        // successNum 1 matches the single URL given.
        JSONObject end = event(app, from, "USER_DOWNLOAD_STATE",
                e -> "TASK_END".equals(e.getJSONObject("data").getString("state")), 5000);
        assertEquals(1, end.getJSONObject("data").getIntValue("successNum"));
        // No URL: the task ends with the code's 30101.
        from = app.messages().size();
        // The fresh start index taken above isolates the events of this second call from the first
        // download's events.
        app.exec("download", "[]");
        JSONObject none = event(app, from, "USER_DOWNLOAD_STATE", 5000);
        assertEquals(30101, none.getJSONObject("data").getIntValue("errorCode"));
        assertEquals("TASK_END", none.getJSONObject("data").getString("state"));
    }

    @Test
    public void startUrlDownloadFetchesTheUrlTheUserEnters() throws Exception {
        AppHarness app = PageCalls.launch();
        String url = System.getProperty("draronex.cloud.standin") + ECU_FILE;
        int from = app.messages().size();
        app.exec("startUrlDownload", "[]");
        // startUrlDownload only opens a dialog, so the test waits until Robolectric reports it as
        // showing.
        assertTrue(app.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The user types the address and saves, in the dialog's own window.
        app.onBridge(() -> {
            ((EditText) dialog.findViewById(R.id.et_file_rename)).setText(url);
            // Clicking save submits the text set in the rename field, which here holds the URL.
            dialog.findViewById(R.id.save).performClick();
        });
        // URL_DOWNLOAD_START carries the entered URL, and the later COMPLETED event repeats it.
        JSONObject start = event(app, from, "URL_DOWNLOAD_START", 5000);
        assertNotNull(start);
        assertEquals(url, start.getJSONObject("data").getString("url"));
        JSONObject completed = event(app, from, "USER_DOWNLOAD_STATE",
                e -> "COMPLETED".equals(e.getJSONObject("data").getString("state")), 15000);
        assertNotNull(completed);
        assertEquals(url, completed.getJSONObject("data").getString("url"));
        // The folder is the storage root's Diagnosis, the app's own on a device without one.
        boolean wild = DeviceCompat.getDeviceSerials(app.activity) == DeviceCompat.DeviceSerials.WildSerials;
        File root = wild ? app.activity.getExternalFilesDir(null) : Environment.getExternalStorageDirectory();
        // The file name matches the last path segment of the URL.
        File target = new File(root, "Diagnosis/DEMO_ECU.bin");
        assertEquals(target.getPath(), completed.getJSONObject("data").getString("targetFile"));
        assertArrayEquals(Files.readAllBytes(new File("stubs/cloud/data/objects" + ECU_FILE).toPath()), Files.readAllBytes(target.toPath()));
        // The dialog is dismissed once save has been handled.
        assertFalse(dialog.isShowing());
    }
    /** The download service's notification for a URL in that state, as its client hears it. */
    private static DownloadNotification notification(AppHarness app, List<Object[]> heard, String url, String state) {
        // A one-element array lets the lambda hand its match back, since a lambda can only capture
        // effectively final locals.
        DownloadNotification[] found = new DownloadNotification[1];
        // Polls until an entry matches or 15 s pass; on timeout the assertion message names the
        // URL and state.
        assertTrue(url + " " + state, app.runUntil(() -> {
            for (Object[] entry : heard) {
                // The third element of each captured callback holds the notification. Entries from
                // other services are skipped by the service-name check.
                DownloadNotification n = (DownloadNotification) entry[2];
                if ("test-download".equals(n.getServiceName()) && url.equals(n.getUrl()) && state.equals(n.getState())) {
                    found[0] = n;
                    return true;
                }
            }
            return false;
        }, 15000));
        return found[0];
    }

    /**
     * Builds a single-URL request under the service name test-download, the name that notification
     * filters on. md5 may be null, as the disconnect and cancel tests pass it.
     */
    private static DownloadParameter parameter(File dir, String url, String md5) {
        DownloadParameter parameter = new DownloadParameter();
        parameter.setServiceName("test-download");
        parameter.setShowProgress(true);
        parameter.setTargetDir(dir.getPath());
        parameter.setUrls(new String[]{url});
        parameter.setMd5s(new String[]{md5});
        return parameter;
    }

    @Test
    public void downloadServiceDownloadsAndChecksTheMd5() throws Exception {
        AppHarness app = PageCalls.launch();
        // A CopyOnWriteArrayList, because callbacks can append to it while the test iterates it
        // inside runUntil.
        List<Object[]> heard = new CopyOnWriteArrayList<>();
        context().addApplicationContextListener(JobSupport.listener(heard, "onServiceResult"));
        DownloadServiceClient client = context().getDownloadService();
        File dir = new File(app.activity.getCacheDir(), "downloads");
        File target = new File(dir, "DEMO_ECU.bin");
        String url = System.getProperty("draronex.cloud.standin") + ECU_FILE;
        byte[] content = Files.readAllBytes(new File("stubs/cloud/data/objects" + ECU_FILE).toPath());

        // Digest of the local copy, read in 4096-byte chunks, used as the expected MD5.
        String md5 = FileUtils.calculateFileMD5(new File("stubs/cloud/data/objects" + ECU_FILE), 4096);
        // The call fails until the download service has registered the client after start.
        assertTrue(app.runUntil(() -> client.download(parameter(dir, url, md5)), 10000));
        notification(app, heard, url, "START");
        DownloadNotification end = notification(app, heard, url, "END");
        assertFalse(end.isHasError());
        assertEquals(target.getPath(), end.getTargetPath());
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));

        // A file whose MD5 is not the one asked for is refused and removed.
        target.delete();
        // Clearing heard keeps the first run's END from satisfying the next wait.
        heard.clear();
        // No runUntil here: the client was already accepted by the first call. The digest given
        // differs from the file's.
        assertTrue(client.download(parameter(dir, url, "0123456789abcdef0123456789abcdef")));
        end = notification(app, heard, url, "END");
        assertTrue(end.isHasError());
        // The END carries error code 30004, and the downloaded file is not left in place.
        assertEquals(30004, end.getErrorCode());
        assertFalse(target.exists());
    }

    @Test
    public void downloadServiceEndsItsWorkersWhenTheClientDisconnects() throws Exception {
        AppHarness app = PageCalls.launch();
        List<Object[]> heard = new CopyOnWriteArrayList<>();
        context().addApplicationContextListener(JobSupport.listener(heard, "onServiceResult"));
        DownloadServiceClient client = context().getDownloadService();
        File dir = new File(app.activity.getCacheDir(), "downloads");
        String url = System.getProperty("draronex.cloud.standin") + ECU_FILE;
        // Thread snapshot taken before the download, so the workers found below are the ones
        // started after it.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        assertTrue(app.runUntil(() -> client.download(parameter(dir, url, null)), 10000));
        assertFalse(notification(app, heard, url, "END").isHasError());
        List<Thread> workers = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only new threads whose names start with that prefix count as workers.
            if (!before.contains(thread) && thread.getName().startsWith("defaultEventExecutorGroup")) {
                workers.add(thread);
            }
        }
        assertFalse(workers.isEmpty());
        // The app lets its download client go as it does when it stops (deinitDownloadSystem).
        client.disconnect();
        // Passes once every recorded worker has stopped within 10 s; on failure the message lists
        // them.
        assertTrue(workers.toString(), app.runUntil(() -> workers.stream().noneMatch(Thread::isAlive), 10000));
    }

    @Test
    public void downloadServiceCancelsARunningDownload() throws Exception {
        AppHarness app = PageCalls.launch();
        List<Object[]> heard = new CopyOnWriteArrayList<>();
        context().addApplicationContextListener(JobSupport.listener(heard, "onServiceResult"));
        // A server that sends the first part of a file, then waits.
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        slow.createContext("/slow.bin", exchange -> {
            // HEAD answers with the size and no body, the -1 length meaning no response body.
            if (exchange.getRequestMethod().equals("HEAD")) {
                exchange.getResponseHeaders().set("Content-Length", "65536");
                exchange.sendResponseHeaders(200, -1);
            } else {
                // GET announces 65536 bytes but sends only 4096, then blocks on the latch, keeping
                // the download running until release.
                exchange.sendResponseHeaders(200, 65536);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(new byte[4096]);
                    out.flush();
                    // await gives up after 10 s, so the handler finishes even if the latch is
                    // never counted down.
                    release.await(10, TimeUnit.SECONDS);
                    out.write(new byte[65536 - 4096]);
                } catch (IOException | InterruptedException e) {
                    // the client went away
                }
            }
            exchange.close();
        });
        slow.start();
        try {
            String url = "http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.bin";
            File dir = new File(app.activity.getCacheDir(), "downloads");
            DownloadServiceClient client = context().getDownloadService();
            assertTrue(app.runUntil(() -> client.download(parameter(dir, url, null)), 10000));
            notification(app, heard, url, "START");
            // The cancel is issued while the transfer is held partway through the body.
            assertTrue(client.cancel(url));
            // Gives the cancel time to take effect before the server is let go.
            app.idle(200);
            release.countDown();
            DownloadNotification end = notification(app, heard, url, "END");
            assertTrue(end.isCanceled());
            // The canceled download leaves no slow.bin in the target folder.
            assertFalse(new File(dir, "slow.bin").exists());
        } finally {
            // Counting down a latch already at zero does nothing, so this also frees the handler
            // when an assertion failed before the first countDown.
            release.countDown();
            // stop(0) closes the server without waiting for open exchanges to finish.
            slow.stop(0);
        }
    }
}
