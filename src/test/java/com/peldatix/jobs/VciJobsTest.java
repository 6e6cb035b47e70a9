package com.peldatix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.settings.VCIProfileStorage;
import com.peldatix.AppHarness;
import com.peldatix.DiagnosticApplicationPlugin;
import com.ralmezo.platform.MyExport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The vehicle interface from the program's start: the detection that the application context
 * starts finds the stand-in VCI over Bluetooth (the only bonded device), the page learns of the
 * channel, reads the VCI's information and upgrades its firmware with the bin that the start page
 * fetched from the stand-in cloud.
 */
@RunWith(RobolectricTestRunner.class)
public class VciJobsTest {
    @After
    public void tearDown() {
        AppHarness.stopApp();
        System.clearProperty("standin.vci.serial");
        System.clearProperty("standin.vci.version");
        System.clearProperty("standin.vci.comm");
    }

    /** The stand-in VCI (firmware 1), which the harness pairs as the tablet's Bluetooth device. */
    static void vciBonded(String serial) {
        if (serial != null) {
            System.setProperty("standin.vci.serial", serial);
        }
        System.setProperty("standin.vci.version", "1");
    }

    static AppHarness launchPage() throws Exception {
        AppHarness app = AppHarness.launch();
        app.exec("initJavascriptContext", "[]");
        return app;
    }

    /** Waits for the detector's first pass (the page's own calls come after the start). */
    static boolean channelFound(AppHarness app, long timeout) {
        return app.runUntil(() -> !DiagnosticApplicationPlugin.applicationContext.getLegacyVCIDetector()
                .getAvailableChannels().isEmpty(), timeout);
    }

    /** The data of the last event of that code the page received, or null. */
    static Object eventData(AppHarness app, String code, long timeout) {
        String js = app.awaitContaining("\\\"code\\\":\\\"" + code + "\\\"", timeout);
        if (js == null) {
            return null;
        }
        String payload = js.substring(js.indexOf("[\"") + 1, js.lastIndexOf("\"]") + 1);
        return JSON.parseObject(JSON.parseObject(payload, String.class)).get("data");
    }

    @Test
    public void detectionAtStartReportsBluetoothChannel() throws Exception {
        vciBonded("986300001234");
        AppHarness app = launchPage();
        assertTrue(channelFound(app, 20000));
        app.exec("getLocalPackages", "[]");
        assertEquals(1, eventData(app, "EVENT_CHANNEL_PROTOCOL", 10000));
    }

    @Test
    public void getVciInfoReadsTypeAndVersions() throws Exception {
        vciBonded("986300001234");
        AppHarness app = launchPage();
        assertTrue(channelFound(app, 20000));
        app.exec("getVCIInfo", "[]");
        JSONObject info = (JSONObject) eventData(app, "VCI_INFO", 10000);
        assertNotNull(info);
        assertEquals(0x38, info.getIntValue("vciType"));
        assertEquals(1, info.getIntValue("vciFwVersion"));
        // The bin the start page fetched from the stand-in cloud (version 2).
        assertEquals(2, info.getIntValue("localFwVersion"));
        assertEquals("vci38", info.getString("vciName"));
    }

    @Test
    public void getVciInfoOverTheTtyTheModelProfileNames() throws Exception {
        System.setProperty("standin.vci.serial", "986300005678");
        System.setProperty("standin.vci.version", "3");
        System.setProperty("standin.vci.comm", "1");
        AppHarness app = launchPage();
        // The VCI answers on the tty alone, which the product's profile names.
        DiagnosticApplicationPlugin.applicationContext.getEnvironmentBuilder().getEnvironment().getSettings()
                .getModelProfile().setCustomSerialPort("/dev/ttyS1");
        app.exec("getVCIInfo", "[]");
        JSONObject info = (JSONObject) eventData(app, "VCI_INFO", 10000);
        assertEquals(0x38, info.getIntValue("vciType"));
        // Opening the tty initialises the box, which loads the bin of its type (version 2) into a
        // VCI whose serial number has not had it yet.
        assertEquals(2, info.getIntValue("vciFwVersion"));
        assertEquals(2, info.getIntValue("localFwVersion"));
        assertEquals(1, DiagnosticApplicationPlugin.applicationContext.getLegacyVCIDetector()
                .getAvailableChannels().get(0).getChannelType());
    }

    @Test
    public void vciFwUpgradeSendsTheBinOfTheVciType() throws Exception {
        vciBonded("986300001234");
        AppHarness app = launchPage();
        app.clockRuns = true;
        assertTrue(channelFound(app, 20000));
        app.exec("vciFwUpgrade", "[]");
        assertEquals(0, eventData(app, "VCI_FW_UPGRADE", 15000));
        // The stand-in VCI now runs the firmware of the cloud's vci38 bin.
        assertEquals(2, MyExport.shareGetVciVersion());
    }

    @Test
    public void startReplacesAStaleVciBinWithTheCloudOne() throws Exception {
        File bin = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bins/vci38.bin");
        bin.getParentFile().mkdirs();
        Files.write(bin.toPath(), new byte[]{1, 2, 3});
        AppHarness.launch();
        byte[] served;
        try (InputStream in = new URL(System.getProperty("draronex.cloud.standin") + "/vci/vci38.bin").openStream()) {
            served = in.readAllBytes();
        }
        assertTrue(Arrays.equals(served, Files.readAllBytes(bin.toPath())));
        // The cloud's list is kept for the firmware download (start address of type 0x38).
        assertEquals(134225920, VCIProfileStorage.getVCIProfile().getVCIStartAddress(0x38));
    }

    @Test
    public void withoutAnAnsweringVciNothingIsFoundAndUpgradeFails() throws Exception {
        vciBonded(null);
        AppHarness app = launchPage();
        app.clockRuns = true;
        assertFalse(channelFound(app, 3000));
        app.exec("getLocalPackages", "[]");
        app.exec("getVCIInfo", "[]");
        JSONObject info = (JSONObject) eventData(app, "VCI_INFO", 10000);
        assertEquals(0, info.getIntValue("vciFwVersion"));
        assertNull(info.getString("vciName"));
        app.exec("vciFwUpgrade", "[]");
        assertEquals(1, eventData(app, "VCI_FW_UPGRADE", 10000));
        assertNull(app.awaitContaining("EVENT_CHANNEL_PROTOCOL", 10));
    }

    @Test
    public void upgradeWithoutLocalBinFailsAndLeavesFirmware() throws Exception {
        vciBonded("986300001234");
        AppHarness app = launchPage();
        app.clockRuns = true;
        assertTrue(channelFound(app, 20000));
        new File(app.activity.getFilesDir(), "bins/vci38.bin").delete();
        app.exec("vciFwUpgrade", "[]");
        assertEquals(2, eventData(app, "VCI_FW_UPGRADE", 15000));
        assertEquals(1, MyExport.shareGetVciVersion());
    }
}
