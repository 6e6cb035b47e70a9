package com.peldatix;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * The start example: launches the app under Robolectric, then reads plugin calls from standard
 * input, one a line ("<action> <JSON array of args>"), passes each through Cordova's PluginManager
 * as the page does (initJavascriptContext first), and prints every message the page receives.
 */
public class StartExample {

    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            // Only what the page receives goes to standard output; the app's own printing goes to
            // standard error.
            PrintStream page = System.out;
            System.setOut(System.err);
            AppHarness app = AppHarness.launch();
            // Time passes as on a device: the app's delayed work (scans, polls, timeouts) comes due.
            app.clockRuns = true;
            app.setListener(js -> page.println(js));
            page.println("# started: " + app.lastLoadedUrl());
            app.exec("initJavascriptContext", "[]");
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                int space = line.indexOf(' ');
                String action = space < 0 ? line : line.substring(0, space);
                String args = space < 0 ? "[]" : line.substring(space + 1).trim();
                try {
                    app.exec(action, args);
                } catch (Exception e) {
                    page.println("# " + action + " failed: " + e);
                }
                app.idle(Long.getLong("start.wait", 3000L));
            }
            app.idle(1000);
        }
    }

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.aClass(Session.class));
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
