package com.peldatix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSONObject;
import com.draronex.appcore.vsearch.VehicleModel;
import com.draronex.appcore.vsearch.VehicleSearcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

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
        assertEquals(VIN, next("VIN_SCAN_END").getString("data"));
        // The scan thread reports its begin while the call's own answer (BEGIN_STATE) is on its
        // way, so the two come in either order.
        assertEquals(1, any("VIN_SCAN_BEGIN_STATE").getIntValue("data"));
        any("VIN_SCAN_BEGIN");
    }

    @Test
    public void stopScanVinEndsTheScan() throws Exception {
        vci("986300001234");
        launch();
        call("startScanVin", "[]");
        any("VIN_SCAN_BEGIN_STATE");
        String stop = app.exec("stopScanVin", "[]");
        assertEquals("1", reply(stop));
        // The scan that was stopped ends without a VIN.
        assertEquals("", any("VIN_SCAN_END").getString("data"));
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
    public void vehicleOfAPackageHasEachLanguagesTypeAndName() {
        // The vehicle database as an upgrade delivers it, with the names in each language.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "vsearch/vehicle.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE vehicles (codeNo TEXT, categoryName TEXT, cn TEXT, tw TEXT, en TEXT)");
        db.execSQL("INSERT INTO vehicles VALUES ('VWDEMO', 'Europe', '诊断--大众高尔夫', '診斷--福斯高爾夫', 'DIAGNOSIS--Volkswagen Golf')");
        db.close();
        VehicleModel vehicle = new VehicleSearcher(
                RuntimeEnvironment.getApplication(), file.getPath()).queryVehicle("VWDEMO");
        assertEquals("诊断", vehicle.cnType);
        assertEquals("大众高尔夫", vehicle.cnVehicleName);
        assertEquals("診斷", vehicle.twType);
        assertEquals("福斯高爾夫", vehicle.twVehicleName);
        assertEquals("DIAGNOSIS", vehicle.enType);
        assertEquals("Volkswagen Golf", vehicle.enVehicleName);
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
