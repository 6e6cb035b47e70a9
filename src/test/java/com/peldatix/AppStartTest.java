package com.peldatix;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start: the start page runs its steps and MainActivity loads the installed UI
 * package into the Cordova web view; the plugin then answers the page.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startLoadsUiPackageAndPluginAnswersProfile() throws Exception {
        AppHarness app = AppHarness.launch();
        assertTrue(app.lastLoadedUrl(), app.lastLoadedUrl().endsWith("/1/index.html"));
        assertNotNull(DiagnosticApplicationPlugin.applicationContext);
        String id = app.exec("getApplicationProfile", "[]");
        String reply = app.awaitContaining("'" + id + "'", 10000);
        assertNotNull(reply);
        assertTrue(reply, reply.contains("modelProfile") && reply.contains("userProfile"));
    }
}
