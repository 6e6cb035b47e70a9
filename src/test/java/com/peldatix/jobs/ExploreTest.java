package com.peldatix.jobs;

import com.peldatix.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest {
    @Test
    public void explore() throws Exception {
        AppHarness app = AppHarness.launch();
        app.setListener(js -> System.out.println("PAGE> " + js));
        app.exec("initJavascriptContext", "[]");
        if (Boolean.getBoolean("session")) {
            com.draronex.dcloud.models.OperatingResult<com.draronex.dcloud.models.LoginServiceResult> r = new com.draronex.dcloud.models.OperatingResult<>();
            r.Result = new com.draronex.dcloud.models.LoginServiceResult();
            r.Result.SessionID = "S1";
            com.peldatix.DiagnosticApplicationPlugin.applicationContext.getEnvironmentBuilder().getEnvironment().setUser(r.Result);
            com.peldatix.DiagnosticApplicationPlugin.applicationContext.getSessionManager().setCurrentSession(r);
            for (com.draronex.appcore.session.SessionManager.ISessionManagerCallback cb : com.peldatix.DiagnosticApplicationPlugin.applicationContext.getSessionManager().getCallbacks()) cb.loginCompleted(r);
        }
        String[] calls = System.getProperty("calls", "").split(";;");
        for (String c : calls) {
            c = c.trim().replace("$CLOUD", System.getProperty("draronex.cloud.standin"));
            if (c.isEmpty()) continue;
            int sp = c.indexOf(' ');
            System.out.println("CALL> " + c);
            app.exec(sp < 0 ? c : c.substring(0, sp), sp < 0 ? "[]" : c.substring(sp + 1));
            app.idle(Long.getLong("wait", 4000L));
        }
    }
}
