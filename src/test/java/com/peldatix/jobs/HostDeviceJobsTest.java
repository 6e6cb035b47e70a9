package com.peldatix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alibaba.fastjson.JSONObject;
import com.peldatix.DiagnosticApplicationPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The devices a diagnostic program reaches through the app while it runs: the VCI (its serial
 * number kept for the page), the TPMS tool on a serial port and the immobiliser box, the last two
 * absent here: each processor gives the engine the answer it gives when its device is absent.
 */
@RunWith(RobolectricTestRunner.class)
public class HostDeviceJobsTest extends DiagJobBase {
    private static final String ONE_PAGE = """
            [{"id": "top", "type": 1, "title": "Demo", "body": ["Engine"], "next": "end"},
             {"id": "end", "type": 14, "title": "End"}]
            """;

    @Test
    public void aRunThroughTheVciKeepsItsSerialNumberForThePage() throws Exception {
        vci("986300004321");
        install("XCAR", ONE_PAGE);
        launch();
        call("runDiagnosticPackageEx", "[\"XCAR\",\"0\",\"\",\"\"]");
        assertEquals("Demo", page(1).getString("title"));
        String id = app.exec("getApplicationProfile", "[]");
        JSONObject profile = (JSONObject) reply(id);
        assertEquals("986300004321", profile.getJSONObject("userProfile").getString("vciSerialNo"));
        call("forceStop", "[]");
        page(14);
    }

    @Test
    public void tpmsSerialPortAbsentAnswersFailedOpenThenTimedOutExchange() throws Exception {
        install("TPMSX", """
                [{"id": "open", "type": 29, "flag": 0, "next": {"65530": "opened", "65532": "timeout"}},
                 {"id": "opened", "type": 4, "title": "Port open"},
                 {"id": "timeout", "type": 29, "flag": 2, "body": [{"int": 300}]},
                 {"id": "send", "type": 29, "flag": 1, "body": [{"array": "8050540001aa77"}],
                  "next": {"65530": "absent"}},
                 {"id": "absent", "type": 4, "title": "No TPMS tool"},
                 {"id": "end", "type": 14, "title": "End"}]
                """);
        // With no serial port in the product's profile and none of its family's, the processor
        // opens /dev/ttyS4, where no TPMS tool is (these machines have no serial ports).
        launch();
        call("runDiagnosticPackageTP", "[\"TPMSX\",\"WVWZZZ1KZAW000001\",\"0\",\"{}\",\"42\"]");
        // Open failed (65532); the exchange times out and still answers (65530, nothing read).
        assertEquals("No TPMS tool", page(4).getString("title"));
    }

    @Test
    public void immoBoxPathAnswersNoBoxOnThisProduct() throws Exception {
        vci("986300004321");
        install("IMMOX", """
                [{"id": "box", "type": 21, "flag": 0, "next": {"65530": "ready", "65532": "nobox"}},
                 {"id": "ready", "type": 4, "title": "Box ready"},
                 {"id": "nobox", "type": 4, "title": "No immobiliser box"},
                 {"id": "end", "type": 14, "title": "End"}]
                """);
        launch();
        // The product's profile (which each run reads anew) has no immobiliser box support: the
        // processor answers "no box" (65532) at once.
        assertFalse(DiagnosticApplicationPlugin.applicationContext.getEnvironmentBuilder().getEnvironment()
                .getSettings().getModelProfile().getSupportImmoBox());
        call("runDiagnosticPackageEx", "[\"IMMOX\",\"0\",\"\",\"\"]");
        assertEquals("No immobiliser box", page(4).getString("title"));
    }
}
