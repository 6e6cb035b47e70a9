package com.peldatix.jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.IApplicationContextCallback;
import com.peldatix.AppHarness;
import com.peldatix.DiagnosticApplicationPlugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** What the jobs tests share: reading what the page receives, and the app's state behind a check. */
final class JobSupport {
    private static final Pattern CALLBACK = Pattern.compile(
            "(?s)cordova\\.callbackFromNative\\('([^']*)',(?:true|false),\\d+,(\\[.*\\]),(?:true|false)\\);");

    private JobSupport() {
    }

    static ApplicationContext context() {
        return DiagnosticApplicationPlugin.applicationContext;
    }

    /** The first argument Cordova hands the page with a message, as a string. */
    static String payload(String js) {
        Matcher m = CALLBACK.matcher(js);
        if (!m.matches()) {
            return null;
        }
        JSONArray args = JSON.parseArray(m.group(2));
        return args.isEmpty() ? null : String.valueOf(args.get(0));
    }

    /** Waits for the reply to one call (its callback id), skipping the "No result" answer. */
    static String reply(AppHarness app, String callbackId, long timeoutMillis) {
        String js = app.await(m -> m.startsWith("cordova.callbackFromNative('" + callbackId + "'")
                && !m.contains("[\"No result\"]"), timeoutMillis);
        return js == null ? null : payload(js);
    }

    /** Waits for an event with that code, received after the first `from` messages, that matches. */
    static JSONObject event(AppHarness app, int from, String code, Predicate<JSONObject> match, long timeoutMillis) {
        JSONObject[] found = new JSONObject[1];
        app.await(m -> {
            String p = payload(m);
            if (p != null && p.startsWith("{") && p.contains("\"" + code + "\"")) {
                JSONObject e = JSON.parseObject(p);
                if (code.equals(e.getString("code")) && match.test(e)) {
                    found[0] = e;
                    return true;
                }
            }
            return false;
        }, timeoutMillis, from);
        return found[0];
    }

    static JSONObject event(AppHarness app, int from, String code, long timeoutMillis) {
        return event(app, from, code, e -> true, timeoutMillis);
    }

    /** Cuts the network as Android reports it: no active network, and the broadcast. */
    static void goOffline(AppHarness app) {
        ConnectivityManager cm = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        app.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.runUntil(() -> !context().getEnvironmentBuilder().getEnvironment().isNetworkAvailable(), 5000);
    }

    /** The made-up DEMO package of the stand-in cloud, as the cloud serves it (a zip). */
    static File fetchDemoZip(File dir) throws IOException {
        dir.mkdirs();
        File zip = new File(dir, "DEMO_V1.00.zip");
        try (InputStream in = new URL(System.getProperty("draronex.cloud.standin") + "/packages/DEMO_V1.00.zip").openStream()) {
            Files.copy(in, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return zip;
    }

    /** The installed package tree's root, where the app installs packages. */
    static File installRoot(AppHarness app) {
        return new File(app.activity.getFilesDir(), "DRARONEX");
    }

    /** The package codes listed in a LOCAL_PACKAGE_LIST event. */
    static String packageCodes(JSONObject localPackageList) {
        StringBuilder codes = new StringBuilder();
        collect(localPackageList.getJSONObject("data"), codes);
        return codes.toString();
    }

    private static void collect(JSONObject node, StringBuilder codes) {
        JSONObject info = node.getJSONObject("packageInfo");
        if (info != null) {
            codes.append(codes.length() == 0 ? "" : ",").append(info.getString("applicationId"));
        }
        JSONArray children = node.getJSONArray("children");
        for (int i = 0; children != null && i < children.size(); i++) {
            collect(children.getJSONObject(i), codes);
        }
    }

    /** A listener of the application context that keeps the reports whose name starts with prefix. */
    static IApplicationContextCallback listener(List<Object[]> heard, String prefix) {
        return (IApplicationContextCallback) Proxy.newProxyInstance(IApplicationContextCallback.class.getClassLoader(),
                new Class<?>[]{IApplicationContextCallback.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "equals":
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "toString":
                            return "test listener";
                        default:
                            if (method.getName().startsWith(prefix)) {
                                Object[] entry = new Object[(args == null ? 0 : args.length) + 1];
                                entry[0] = method.getName();
                                if (args != null) {
                                    System.arraycopy(args, 0, entry, 1, args.length);
                                }
                                heard.add(entry);
                            }
                            return null;
                    }
                });
    }

    /** The arguments of the first report with that name. */
    static Object[] heard(AppHarness app, List<Object[]> heard, String name) {
        Object[][] found = new Object[1][];
        assertTrue(name, app.runUntil(() -> {
            for (Object[] entry : heard) {
                if (entry[0].equals(name)) {
                    found[0] = Arrays.copyOfRange(entry, 1, entry.length);
                    return true;
                }
            }
            return false;
        }, 15000));
        return found[0];
    }
}
