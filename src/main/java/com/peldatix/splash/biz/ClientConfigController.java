/*
 * Syncs the client config, then calls onUnzipCompleted whatever the sync did, so the start page
 * moves on even when the sync throws.
 */
package com.peldatix.splash.biz;

import com.draronex.diagnostic.fwcom.io.CompressHelper;
import com.draronex.settings.ApplicationEnvironment;
import com.draronex.settings.ClientConfigStorage;

/**
 * Start-page step: syncs the client config when the network is up, then always reports completion.
 */
public class ClientConfigController {
    private final ApplicationEnvironment environment;

    public ClientConfigController(ApplicationEnvironment environment) {
        this.environment = environment;
    }

    public void getClientConfig(CompressHelper.OnUnzipProgressListener listener) {
        try {
            ClientConfigStorage.syncClientConfig(environment);
        } catch (Exception e) {
            // A failed sync is only logged. A null listener is skipped.
            e.printStackTrace();
        }
        if (listener != null) {
            listener.onUnzipCompleted();
        }
    }
}
