package com.peldatix.jobs;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Running a diagnostic package from the page: the run actions, the answers that move the engine
 * on, the diagnostic path and the end page.
 */
@RunWith(RobolectricTestRunner.class)
public class RunJobsTest extends DiagJobBase {
    static final String MENU_AND_CODES = """
            [{"id": "top", "type": 1, "title": "Demo", "body": ["Engine", "ABS"],
              "next": {"0": "codes", "65532": "end"}},
             {"id": "codes", "type": 9, "title": "Engine codes", "count": 1,
              "body": ["P0101", "Mass air flow circuit", "Current", "", "", "", "", "", "", {"hex": "0101"}],
              "next": "top"},
             {"id": "end", "type": 14, "title": "End"}]
            """;

    @Test
    public void runDiagnosticPackageServesPagesAndEnds() throws Exception {
        install("XDEMO", MENU_AND_CODES);
        launch();
        call("runDiagnosticPackage", "[\"XDEMO\"]");
        assertEquals("XDEMO", page(0).getString("appId"));
        JSONObject menu = page(1);
        assertEquals("Demo", menu.getString("title"));
        assertEquals("[\"Engine\",\"ABS\"]", menu.getJSONArray("items").toJSONString());
        select(0);
        JSONObject codes = page(9);
        assertEquals("P0101", codes.getJSONArray("items").getJSONObject(0).getString("name"));
        call("getDiagPath", "[]");
        assertEquals("Made-up XDEMO->Demo->Engine codes", next("DIAGNOSTIC_PATH").getString("data"));
        call("diagnosticBack", "[]");
        assertEquals("Demo", page(1).getString("title"));
        call("diagnosticBack", "[]");
        JSONObject end = page(14);
        assertEquals(0, end.getIntValue("errorCode"));
        assertEquals("R.text.DIAGNOSEEND", end.getString("errorText"));
    }
}
