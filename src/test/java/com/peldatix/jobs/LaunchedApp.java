package com.peldatix.jobs;

import com.peldatix.AppHarness;

import org.junit.After;

/** Each test launches the app from its start; the launch is closed when the test ends. */
abstract class LaunchedApp {
    static final long WAIT = 10000;
    AppHarness app;

    AppHarness launch() throws Exception {
        app = AppHarness.launch();
        return app;
    }

    @After
    public void closeApp() {
        AppHarness.stopApp();
    }
}
