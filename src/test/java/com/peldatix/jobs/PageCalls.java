package com.peldatix.jobs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.draronex.appcore.session.SessionManager;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.peldatix.AppHarness;
import com.peldatix.DiagnosticApplicationPlugin;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The page's side of the jobs: waits with the app's clock running as a device's does
 * (Handler delays follow SystemClock), reads the events the page receives, installs and runs the
 * report package (stand-in engine script src/test/resources/jobs/report-script.json) and puts a
 * session in place the way the session manager does after a successful login.
 */
final class PageCalls {
    /** The stand-in vehicle's VIN. */
    static final String VIN = "WDB0000000DEMO015";

    private PageCalls() {
    }

    /** The data of the first event with this code that matches, as the page parses it. */
    static JSONObject event(AppHarness app, String code, Predicate<JSONObject> match, long timeoutMillis) {
        return event(app, code, match, timeoutMillis, 0);
    }

    /** The same, among the messages after the first skip ones. */
    static JSONObject event(AppHarness app, String code, Predicate<JSONObject> match, long timeoutMillis, int skip) {
        String js = app.await(m -> m.contains("\\\"code\\\":\\\"" + code + "\\\"") && match.test(payload(m)), timeoutMillis, skip);
        assertNotNull("no " + code + " event", js);
        return payload(js);
    }

    static JSONObject event(AppHarness app, String code, long timeoutMillis) {
        return event(app, code, e -> true, timeoutMillis);
    }

    /** The first argument Cordova hands the callback of this call, as a string. */
    static String reply(AppHarness app, String callbackId, long timeoutMillis) {
        String js = app.await(m -> m.startsWith("cordova.callbackFromNative('" + callbackId + "',true,1,"), timeoutMillis);
        assertNotNull("no reply to " + callbackId, js);
        return String.valueOf(args(js).get(0));
    }

    static JSONArray args(String js) {
        return JSON.parseArray(js.substring(js.indexOf(",[") + 1, js.lastIndexOf("],") + 1));
    }

    static JSONObject payload(String js) {
        Object first = args(js).get(0);
        return first instanceof String && ((String) first).startsWith("{") ? JSON.parseObject((String) first) : new JSONObject();
    }

    /** The stand-in cloud's records of one operation (records/NNNN-operation.json), oldest first. */
    static List<JSONObject> cloudRecords(String operation) {
        List<JSONObject> found = new ArrayList<>();
        File[] files = new File(cloudStore(), "records").listFiles((d, n) -> n.endsWith("-" + operation + ".json"));
        Arrays.sort(files == null ? new File[0] : files);
        for (File f : files == null ? new File[0] : files) {
            try {
                found.add(JSON.parseObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return found;
    }

    /** Where the stand-in cloud keeps uploads. */
    static File cloudStore() {
        return AppHarness.cloud().storeDir();
    }

    /** The first activity the app starts from now on that matches (Android would show it). */
    static Intent startedActivity(AppHarness app, Predicate<Intent> match, long timeoutMillis) {
        Intent[] found = new Intent[1];
        app.runUntil(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(app.activity.getApplication()).getNextStartedActivity()) != null; ) {
                found[0] = match.test(i) ? i : null;
            }
            return found[0] != null;
        }, timeoutMillis);
        assertNotNull("no activity started", found[0]);
        return found[0];
    }

    /** The first activity the app starts for a result from now on that matches. */
    static ShadowActivity.IntentForResult startedForResult(AppHarness app, Predicate<Intent> match, long timeoutMillis) {
        ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        app.runUntil(() -> {
            for (ShadowActivity.IntentForResult i; found[0] == null && (i = shadowOf(app.activity).getNextStartedActivityForResult()) != null; ) {
                found[0] = match.test(i.intent) ? i : null;
            }
            return found[0] != null;
        }, timeoutMillis);
        assertNotNull("no activity started for a result", found[0]);
        return found[0];
    }

    /**
     * Launches the app with the stand-in vehicle's VIN and its clock running as a device's; then
     * the page opens its event channel.
     */
    static AppHarness launch() throws Exception {
        System.setProperty("standin.vin", VIN);
        AppHarness app = AppHarness.launch();
        app.clockRuns = true;
        app.exec("initJavascriptContext", "[]");
        return app;
    }

    /**
     * Launches the app, opens the event channel and installs the report package the way a user
     * does: its zip in the local package folder, then installLocalPackage.
     */
    static AppHarness launchWithReportPackage() throws Exception {
        AppHarness app = launch();
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Diagnosis");
        dir.mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(dir, "DEMO_V1.00.zip")))) {
            zip(out, new File("stubs/cloud/data/packages/DEMO"), "Vehicles/DEMO/");
        }
        app.exec("installLocalPackage", "[]");
        assertTrue(event(app, "PACKAGE_INSTALL_RESULT", 30000).getJSONObject("data").getBooleanValue("success"));
        return app;
    }

    private static void zip(ZipOutputStream out, File dir, String prefix) throws Exception {
        out.putNextEntry(new ZipEntry(prefix));
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) {
                zip(out, f, prefix + f.getName() + "/");
            } else {
                out.putNextEntry(new ZipEntry(prefix + f.getName()));
                File script = new File("src/test/resources/jobs/report-script.json");
                out.write(Files.readAllBytes((f.getName().equals("script.json") ? script : f).toPath()));
            }
        }
    }

    /** Runs the report package to the report segment page and ends the run; returns the new report's id. */
    static int runToReport(AppHarness app, String reportName) {
        int before = app.messages().size();
        app.exec("runDiagnosticPackage", "[\"DEMO\"]");
        diagnosticPage(app, 1, before);
        before = app.messages().size();
        app.exec("diagnosticSelect", "[{\"key\":0,\"params\":[]}]");
        diagnosticPage(app, 1, before);
        before = app.messages().size();
        app.exec("diagnosticSelect", "[{\"key\":65532,\"params\":[]}]");
        diagnosticPage(app, 106, before);
        before = app.messages().size();
        app.exec("diagnosticInputEx", "[{\"pt\":14,\"key\":1,\"params\":[\"{\\\"cust_name\\\":\\\"" + reportName + "\\\"}\"]}]");
        return diagnosticPage(app, 14, before).getIntValue("reportId");
    }

    /** The body of the next DIAGNOSTIC_DATA page of this code after the first skip messages. */
    static JSONObject diagnosticPage(AppHarness app, int code, int skip) {
        String js = app.await(m -> m.contains("DIAGNOSTIC_DATA") && payload(m).getJSONObject("data").getIntValue("code") == code, 15000, skip);
        assertNotNull("no diagnostic page " + code + " after " + app.messages().subList(skip, app.messages().size()), js);
        return JSON.parseObject(payload(js).getJSONObject("data").getString("body"));
    }

    /**
     * What the session manager does after a successful login (which the stand-in cloud refuses):
     * notes the time, keeps the session and tells its listeners.
     */
    static void signIn(String sessionId) {
        OperatingResult<LoginServiceResult> session = new OperatingResult<>();
        session.Result = new LoginServiceResult();
        session.Result.SessionID = sessionId;
        SessionManager manager = DiagnosticApplicationPlugin.applicationContext.getSessionManager();
        ReflectionHelpers.setField(manager, "lastLoginTime", System.currentTimeMillis());
        DiagnosticApplicationPlugin.applicationContext.getEnvironmentBuilder().getEnvironment().setUser(session.Result);
        manager.setCurrentSession(session);
        for (SessionManager.ISessionManagerCallback callback : manager.getCallbacks()) {
            callback.loginCompleted(session);
        }
    }
}
