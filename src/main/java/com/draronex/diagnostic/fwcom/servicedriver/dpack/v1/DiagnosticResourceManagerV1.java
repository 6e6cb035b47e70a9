/*
 * Resolves a diagnostic package's resources as files found directly in the package's resource base
 * directory, using the file lookup helper for each kind of resource. Raw resources are looked up
 * by the given name, libraries by the name plus ".so", and drawables by the name plus ".png" and
 * then ".jpg". Any lookup that finds nothing yields null. The asset manager is built once from the
 * same package info and shared through getAssertManager.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack.v1;

import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.AssertResourceManager;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticResourceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class DiagnosticResourceManagerV1 extends DiagnosticResourceManager {

    /**
     * Created in the constructor and returned unchanged by getAssertManager, so every caller gets
     * the same instance.
     */
    private AssertResourceManagerV1 assertResourceManager;

    public DiagnosticResourceManagerV1(DiagnosticPackageInfo packageInfo) {
        super(packageInfo);
        assertResourceManager = new AssertResourceManagerV1(packageInfo);
    }

    @Override
    public Integer getIntegerValue(String name) {
        return null;
    }

    @Override
    public Double getDoubleValue(String name) {
        return null;
    }

    @Override
    public Float getFloatValue(String name) {
        return null;
    }

    @Override
    public String getStringValue(String name) {
        return null;
    }

    @Override
    public InputStream openRawResource(String name) {
        // Returns null both when no file matches and when opening fails; a non-null stream belongs
        // to the caller, who must close it.
        File file = FileUtils.findFirstOrDefaultFile(getResourceBaseDirFile(), name, true);
        InputStream inputStream = null;
        if (file != null) {
            try {
                inputStream = new FileInputStream(file.getPath());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return inputStream;
    }

    @Override
    public String getRawResourceUri(String name) {
        File file = FileUtils.findFirstOrDefaultFile(getResourceBaseDirFile(), name, true);
        if (file != null) {
            return file.getPath();
        }
        return null;
    }

    @Override
    public String getLibUri(String name) {
        // Only "<name>.so" is searched, e.g. "codec" becomes "codec.so".
        File file = FileUtils.findFirstOrDefaultFile(getResourceBaseDirFile(), name + ".so", false);
        if (file != null) {
            return file.getPath();
        }
        return null;
    }

    @Override
    public String getDrawableUri(String name) {
        File file = FileUtils.findFirstOrDefaultFile(getResourceBaseDirFile(), name + ".png", false);
        if (file == null) {
            // PNG takes priority over JPG: "logo" resolves to "logo.jpg" only when no "logo.png"
            // is found.
            file = FileUtils.findFirstOrDefaultFile(getResourceBaseDirFile(), name + ".jpg", false);
        }
        if (file != null) {
            return file.getPath();
        }
        return null;
    }

    @Override
    public AssertResourceManager getAssertManager() {
        return assertResourceManager;
    }
}
