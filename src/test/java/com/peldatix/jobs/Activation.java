package com.peldatix.jobs;

import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.settings.ApplicationSettings;
import com.peldatix.AppHarness;
import com.peldatix.DiagnosticApplicationPlugin;

/**
 * Puts the app behind the activation check: stores the state exactly as activateAccount stores it
 * after the cloud has accepted an activation (the stand-in cloud accepts none).
 */
final class Activation {
    static void write(AppHarness app, String serialNo, String clientId) {
        ApplicationSettings settings = DiagnosticApplicationPlugin.applicationContext.getEnvironmentBuilder().getEnvironment().getSettings();
        settings.getUserProfile().setSerialNo(serialNo);
        settings.getUserProfile().setDeviceID(clientId);
        DeviceCompat.setSerialNo(app.activity, serialNo);
        DeviceCompat.setDeviceID(app.activity, clientId);
        settings.persist();
    }
}
