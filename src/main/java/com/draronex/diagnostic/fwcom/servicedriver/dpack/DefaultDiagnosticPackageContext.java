/*
 * Package context that fetches its package info from the diagnostic package service instead of
 * reading it locally. Construction only connects; each connect callback, culture change or reuse
 * then sends a getPackageInfo request for the current application id. The reply arrives in
 * onServiceResult, which stores the info and creates a schema-specific resource manager the first
 * time, then only updates that manager afterwards. Package manager, manifest and update history
 * are not provided and return null.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack;

import android.content.Context;

import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;
import com.draronex.diagnostic.fwcom.servicedriver.ClientBaseImpl;
import com.draronex.diagnostic.fwcom.servicedriver.IServiceClientNotify;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.v1.DiagnosticResourceManagerV1;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.v2.DiagnosticResourceManagerV2;

/**
 * Filled asynchronously: packageInfo and resourceManager stay null until the service answers
 * "draronex.dpack.getpackage".
 */
public class DefaultDiagnosticPackageContext extends DiagnosticPackageContext implements IServiceClientNotify {
    private String applicationId;

    public String getApplicationId() {
        return this.applicationId;
    }

    /**
     * Switches the context to another application; setting the culture afterwards is what sends
     * the new request, so the id must be assigned first.
     */
    public void reuse(String applicationId, String culture) {
        this.applicationId = applicationId;
        setCulture(culture);
    }

    private DiagnosticPackageServiceClient packageService;
    private DiagnosticResourceManager resourceManager;
    private DiagnosticPackageInfo packageInfo;

    /**
     * Overrides the base setter to also push the culture to the service client and re-request
     * package info. The base constructor assigns culture directly, so this override does not run
     * before packageService exists.
     */
    @Override
    public void setCulture(String culture) {
        super.setCulture(culture);
        this.packageService.setCulture(culture);
        this.packageService.getPackageInfo(this.applicationId);
    }

    public DefaultDiagnosticPackageContext(Context context, String applicationId, String culture) {
        super(context, culture);
        this.applicationId = applicationId;
        packageService = new DiagnosticPackageServiceClient(context, this, null);
        packageService.connect();
    }

    @Override
    public DiagnosticResourceManager getResources() {
        return this.resourceManager;
    }

    @Override
    public DiagnosticPackageManager getPackageManager() {
        return null;
    }

    @Override
    public ApplicationManifest getManifest() {
        return null;
    }

    @Override
    public DiagnosticPackageInfo getPackageInfo() {
        return this.packageInfo;
    }

    @Override
    public void dispose() {
        if (packageService != null) {
            packageService.disconnect();
        }
    }

    /**
     * Requests package info once the connection is up, since nothing can be asked of the service
     * before connecting.
     */
    @Override
    public void onServiceConnected(ClientBaseImpl<?, ?> client) {
        setCulture(getCulture());
    }

    @Override
    public void onServiceDisconnected(ClientBaseImpl<?, ?> serviceClient) {

    }

    @Override
    public void onServiceResult(ClientBaseImpl<?, ?> client, ServiceInvokeNotification response) {
        // Replies with no package info are ignored, which leaves any earlier info in place.
        DiagnosticPackageServiceNotification resp = (DiagnosticPackageServiceNotification) response;
        if (resp == null) {
            return;
        }
        String serviceName = resp.getServiceName();
        switch (serviceName) {
            case "draronex.dpack.getpackage":
                if (resp.getPackageInfo() == null) {
                    return;
                }
                this.packageInfo = resp.getPackageInfo();
                // The V1 or V2 type of the manager is picked once, from the first reply's schema;
                // later replies only swap in new package info, even if their schema differs.
                if (this.resourceManager != null) {
                    this.resourceManager.setPackageInfo(this.packageInfo);
                } else {
                    // Only the exact schema string "SchemaV1" selects V1; any other value falls to
                    // V2.
                    if (this.packageInfo.getSchema().equals("SchemaV1")) {
                        this.resourceManager = new DiagnosticResourceManagerV1(this.packageInfo);
                    } else {
                        this.resourceManager = new DiagnosticResourceManagerV2(this.packageInfo);
                    }
                }
                break;
        }
    }

    @Override
    public DiagnosticPackageUpdateHistoryManager getUpdateHistoryManager() {
        return null;
    }
}
