/*
 * Tests that mounting a disk with a package folder makes the app copy and install its packages.
 * The test copies the DEMO package tree into a cache directory laid out like a disk. It then
 * broadcasts ACTION_MEDIA_MOUNTED with that directory's file Uri. LOCAL_PACKAGE_COPY events mark
 * the start and end of the copy. Afterwards the package's script lies under the install root, and
 * getLocalPackages lists DEMO.
 */
package com.peldatix.jobs;

import static com.peldatix.jobs.JobSupport.event;
import static com.peldatix.jobs.JobSupport.installRoot;
import static com.peldatix.jobs.JobSupport.packageCodes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.alibaba.fastjson.JSONObject;
import com.peldatix.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** A USB disk with a DRARONEX folder of packages: LocalPackageManager copies and installs them. */
@RunWith(RobolectricTestRunner.class)
public class UsbDiskJobTest {

    @After
    public void stopApp() {
        AppHarness.stopApp();
    }

    @Test
    public void mountedUsbDiskPackagesAreCopiedAndInstalled() throws Exception {
        AppHarness app = PageCalls.launch();
        File disk = new File(app.activity.getCacheDir(), "udisk");
        AppHarness.copyTree(new File("stubs/cloud/data/packages/DEMO").toPath(), new File(disk, "DRARONEX/Vehicles/DEMO").toPath());
        // Counted before the broadcast, so both the start and stop events are found even if they
        // arrive before the searches begin.
        int from0 = app.messages().size();
        // The system mounts the disk and says so.
        app.activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(disk)));
        String source = new File(disk, "DRARONEX").getPath();
        JSONObject start = event(app, from0, "LOCAL_PACKAGE_COPY",
                e -> "COPY_INSTALL_START".equals(e.getJSONObject("data").getString("event")), 10000);
        assertNotNull(start);
        // copySource must be the disk's top package folder, not the disk root.
        assertEquals(source, start.getJSONObject("data").getString("copySource"));
        JSONObject stop = event(app, from0, "LOCAL_PACKAGE_COPY",
                e -> "COPY_INSTALL_STOP".equals(e.getJSONObject("data").getString("event")), 15000);
        assertNotNull(stop);
        assertEquals(0, stop.getJSONObject("data").getIntValue("errorCode"));
        assertTrue(new File(installRoot(app), "Vehicles/DEMO/V1.00/script.json").isFile());
        int from1 = app.messages().size();
        app.exec("getLocalPackages", "[]");
        // The predicate skips any empty list and waits for one that names the installed package.
        assertEquals("DEMO", packageCodes(event(app, from1, "LOCAL_PACKAGE_LIST", e -> !packageCodes(e).isEmpty(), 10000)));
    }
}
