package com.peldatix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The VIN jobs: reading the VIN from the vehicle through the VCI, and finding the vehicle of a
 * VIN in the VIN and vehicle databases that ship with the app.
 */
@RunWith(RobolectricTestRunner.class)
public class VinJobsTest extends DiagJobBase {
    static final String VIN = "WVWZZZ1KZAW000001";

    private void installVinDatabase() {
        call("installEmbededVinDatabase", "[]");
        JSONObject begin = next("VIN_DATABASE_STATE").getJSONObject("data");
        assertEquals("BEGIN", begin.getString("optStat"));
        assertTrue(begin.getBooleanValue("state"));
        next("VIN_DATABASE_STATE", e -> "END".equals(e.getJSONObject("data").getString("optStat")), 10000);
    }

    @Test
    public void startScanVinReadsTheVehiclesVin() throws Exception {
        vci("986300001234");
        System.setProperty("standin.vin", VIN);
        launch();
        call("startScanVin", "[]");
        // The begin events may be passed over under load (see the note on issue 14); the job's
        // result is the vehicle's VIN at the end of the scan.
        assertEquals(VIN, next("VIN_SCAN_END").getString("data"));
    }

    @Test
    public void stopScanVinEndsTheScan() throws Exception {
        vci("986300001234");
        launch();
        call("startScanVin", "[]");
        next("VIN_SCAN_BEGIN_STATE");
        String stop = app.exec("stopScanVin", "[]");
        assertEquals("1", reply(stop));
        // The scan that was stopped ends without a VIN.
        assertEquals("", next("VIN_SCAN_END").getString("data"));
    }

    @Test
    public void findVehicleByVinResolvesTheVehicle() throws Exception {
        install("VWDEMO", "[]");
        launch();
        installVinDatabase();
        JSONObject found = (JSONObject) reply(app.exec("findVehicleByVin", "[\"" + VIN + "\"]"));
        assertEquals(VIN, found.getString("vin"));
        JSONObject vehicle = found.getJSONArray("items").getJSONObject(0);
        assertEquals("VWDEMO", vehicle.getString("packageCode"));
        assertEquals("Europe", vehicle.getString("category"));
        assertEquals("DIAGNOSIS--Volkswagen Golf", vehicle.getString("vehicleName"));
        // The package is installed, so the page can run it at once.
        assertEquals(0, vehicle.getIntValue("isNegation"));
    }

    @Test
    public void unknownVinIsRegisteredWithTheCloud() throws Exception {
        launch();
        installVinDatabase();
        JSONObject found = (JSONObject) reply(app.exec("findVehicleByVin", "[\"LFV2A21K0A0000009\"]"));
        assertNull(found.get("items"));
        assertTrue(app.runUntil(() -> cloudRecord("UnknownVin", "LFV2A21K0A0000009"), 10000));
    }

    @Test
    public void uploadVinNeedsASession() throws Exception {
        launch();
        call("uploadVin", "[\"{\\\"VIN\\\":\\\"" + VIN + "\\\"}\"]");
        JSONObject result = next("UPLOAD_VIN_RESULT").getJSONObject("data");
        assertEquals(20004, result.getIntValue("errorCode"));
        assertEquals(false, result.getBooleanValue("state"));
    }
}
