package com.peldatix.jobs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.settings.ApplicationSettings;
import com.draronex.settings.ModelProfile;
import com.peldatix.AppHarness;
import com.peldatix.DiagnosticApplicationPlugin;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Predicate;

/**
 * Shared part of the diagnostic job tests: installs a made-up package (the engine stand-in plays
 * its script.json) where the app keeps installed packages, launches the app, and reads the events
 * the page receives in order.
 */
public abstract class DiagJobBase {
    protected AppHarness app;
    private int seen;

    @After
    public void closeApp() {
        AppHarness.stopApp();
        for (String name : new String[]{"serial", "voltage", "pins", "type", "version", "comm"}) {
            System.clearProperty("standin.vci." + name);
        }
        System.clearProperty("standin.vin");
    }

    /** Writes <files>/DRARONEX/Vehicles/<appId>/V1.00 with the script, as an installed package. */
    protected static File install(String appId, String script) throws Exception {
        File root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DRARONEX/Vehicles/" + appId);
        File version = new File(root, "V1.00");
        version.mkdirs();
        Files.write(new File(version, "script.json").toPath(), script.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(version, "libscan.so").toPath(), new byte[]{0x7f, 'E', 'L', 'F'});
        Files.write(new File(root, "EN.cfg").toPath(), ("Made-up " + appId).getBytes(StandardCharsets.UTF_8));
        return version;
    }

    /** The stand-in VCI with this serial number, on the tty that the product's profile names. */
    protected static void vci(String serial) {
        System.setProperty("standin.vci.serial", serial);
    }

    /**
     * Launches the app; unless the test is about the trial, the device is activated first, stored
     * as the app stores a successful activation (the tryout count lives in a database that the
     * tests of a class share).
     */
    protected void launch() throws Exception {
        launch(true);
    }

    protected void launch(boolean activated) throws Exception {
        if (activated) {
            DeviceCompat.setDeviceID(RuntimeEnvironment.getApplication(), "CLIENT-0001");
        }
        if (Boolean.getBoolean("jobs.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        app = AppHarness.launch();
        app.clockRuns = true;
        if (System.getProperty("standin.vci.serial") != null) {
            profile(p -> p.setCustomSerialPort("/dev/ttyS1"));
        }
        app.exec("initJavascriptContext", "[]");
    }

    /** The event or reply a message carries: its payload parsed as JSON where it is JSON. */
    static Object payload(String js) {
        int start = js.indexOf(",[");
        int end = js.lastIndexOf("],");
        if (start < 0 || end < start) {
            return null;
        }
        JSONArray args = JSON.parseArray(js.substring(start + 1, end + 1));
        Object value = args.isEmpty() ? null : args.get(0);
        if (value instanceof String && ((String) value).startsWith("{")) {
            return JSON.parseObject((String) value);
        }
        return value;
    }

    /** The next event with this code that matches, after the ones already taken. */
    protected JSONObject next(String code, Predicate<JSONObject> match, long timeoutMillis) {
        JSONObject[] hit = new JSONObject[1];
        app.runUntil(() -> {
            for (int i = seen; i < app.messages().size(); i++) {
                Object p = payload(app.messages().get(i));
                if (p instanceof JSONObject && code.equals(((JSONObject) p).getString("code"))
                        && match.test((JSONObject) p)) {
                    seen = i + 1;
                    hit[0] = (JSONObject) p;
                    return true;
                }
            }
            return false;
        }, timeoutMillis);
        if (hit[0] == null) {
            throw new AssertionError("no " + code + " event; the page got " + app.messages().subList(seen, app.messages().size()));
        }
        return hit[0];
    }

    /** An event with this code, wherever it came among the events so far (for events whose order is not fixed). */
    protected JSONObject any(String code) {
        int mark = seen;
        seen = 0;
        try {
            return next(code);
        } finally {
            seen = Math.max(mark, seen);
        }
    }

    protected JSONObject next(String code) {
        return next(code, e -> true, 20000);
    }

    /** Changes the product's profile and stores it, as the app stores its profile. */
    protected static void profile(java.util.function.Consumer<ModelProfile> change) {
        ApplicationSettings settings = DiagnosticApplicationPlugin.applicationContext.getEnvironmentBuilder()
                .getEnvironment().getSettings();
        change.accept(settings.getModelProfile());
        settings.getApplicationProfile(false).setChanged(true);
        settings.persist();
    }

    /** The direct answer to a call (its callback id), parsed as JSON where it is JSON. */
    protected Object reply(String callbackId) {
        String js = app.awaitContaining("cordova.callbackFromNative('" + callbackId + "',true,1,", 15000);
        if (js == null) {
            throw new AssertionError("no answer to " + callbackId + "; the page got " + app.messages());
        }
        return payload(js);
    }

    /** The body of the next DIAGNOSTIC_DATA page of this kind (SharedMessage PT_* or message code). */
    protected JSONObject page(int code) {
        JSONObject data = next("DIAGNOSTIC_DATA", e -> e.getJSONObject("data").getIntValue("code") == code, 30000)
                .getJSONObject("data");
        String body = data.getString("body");
        JSONObject parsed = body == null || body.isEmpty() ? new JSONObject() : JSON.parseObject(body);
        parsed.put("appId", data.getString("appId"));
        return parsed;
    }

    /** Waits until the engine has let the last run go, as the page waits before the next run. */
    protected void awaitRunOver() {
        app.runUntil(() -> DiagnosticApplicationPlugin.applicationContext.getDavmDummyService().getRunningPackage() == null, 10000);
    }

    /** True when the stand-in cloud holds a record of this operation that contains the text. */
    protected static boolean cloudRecord(String operation, String text) {
        File[] records = new File(AppHarness.cloud().storeDir(), "records").listFiles();
        for (File record : records == null ? new File[0] : records) {
            try {
                if (record.getName().endsWith("-" + operation + ".json")
                        && new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8).contains(text)) {
                    return true;
                }
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
        return false;
    }

    protected void call(String action, String args) {
        app.exec(action, args);
    }

    protected void select(int key) {
        call("diagnosticSelect", "[{\"key\":" + key + ",\"params\":[]}]");
    }
}
