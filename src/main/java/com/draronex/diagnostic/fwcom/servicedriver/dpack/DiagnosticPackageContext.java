/*
 * Abstract base for a diagnostic package's runtime context: it holds the Android context and a
 * culture, and declares accessors for resources, package manager, manifest, package info and
 * update history, plus dispose. The constructor assigns culture directly rather than through
 * setCulture, so subclass overrides of the setter are not triggered during construction.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack;

import android.content.Context;

import com.draronex.diagnostic.fwcom.ICultureObject;

public abstract class DiagnosticPackageContext implements ICultureObject {
    private String culture;
    private Context context;

    @Override
    public String getCulture() {
        return culture;
    }

    @Override
    public void setCulture(String culture) {
        this.culture = culture;
    }

    public Context getContext() {
        return context;
    }

    protected DiagnosticPackageContext(Context context, String culture) {
        this.context = context;
        this.culture = culture;
    }

    public abstract DiagnosticResourceManager getResources();

    public abstract DiagnosticPackageManager getPackageManager();

    public abstract ApplicationManifest getManifest();

    public abstract DiagnosticPackageInfo getPackageInfo();

    public abstract DiagnosticPackageUpdateHistoryManager getUpdateHistoryManager();

    public abstract void dispose();
}
