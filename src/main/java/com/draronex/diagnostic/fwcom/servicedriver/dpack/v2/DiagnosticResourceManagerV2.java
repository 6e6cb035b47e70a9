/*
 * Resolves a diagnostic package's resources from fixed subdirectories of the resource base
 * directory: "raw" for raw files, "drawable" for images and "<abi>/libs" for native libraries.
 * Library lookup walks the device's supported ABIs in order and takes the first ABI directory that
 * holds the library. Any lookup that finds nothing yields null. The asset manager is built once in
 * the constructor and returned by getAssertManager.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack.v2;

import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.SystemPropertiesAgent;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.AssertResourceManager;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticResourceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class DiagnosticResourceManagerV2 extends DiagnosticResourceManager {

    /**
     * Names of the directories and files that make up the package layout; DIR_ASSERTS is also read
     * by AssertResourceManagerV2.
     */
    public static final String DIR_LIBS = "libs";
    public static final String FILE_MANIFEST = "manifest";
    public static final String DIR_DRAWABLE = "drawable";
    public static final String DIR_RAW = "raw";
    public static final String DIR_VALUES = "values";
    public static final String DIR_ASSERTS = "asserts";
    public static final String DIR_USERDATA = "userdata";

    private AssertResourceManagerV2 assertResourceManager;

    public DiagnosticResourceManagerV2(DiagnosticPackageInfo packageInfo) {
        super(packageInfo);
        assertResourceManager = new AssertResourceManagerV2(packageInfo);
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
        // Returns null when the file is missing or cannot be opened; a returned stream must be
        // closed by the caller.
        File file = FileUtils.findFirstOrDefaultFile(new File(getResourceBaseDir() + "/" + DIR_RAW), name, true);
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
        File file = FileUtils.findFirstOrDefaultFile(new File(getResourceBaseDir() + "/" + DIR_RAW), name, true);
        if (file != null) {
            return file.getPath();
        }
        return null;
    }

    @Override
    public String getLibUri(String name) {
        File file = null;
        // Prefers the full ABI list; when it is empty the single primary ABI is used instead, and
        // a primary ABI of "arm64-v8a" gets the 32-bit ARM ABIs appended as fallbacks.
        String abiList = SystemPropertiesAgent.getString("ro.product.cpu.abilist", "");
        if (TextUtils.isEmpty(abiList)) {
            abiList = SystemPropertiesAgent.getString("ro.product.cpu.abi", "");
            if (abiList.equals("arm64-v8a")) {
                abiList += ",armeabi-v7a,armeabi";
            }
        }
        // Last resort when neither property yields a value, so the search still covers the two
        // 32-bit ARM directories.
        if (TextUtils.isEmpty(abiList)) {
            abiList = "armeabi-v7a,armeabi";
        }

        String[] abis = abiList.split(",");
        for (String abi : abis) {
            // ABIs are tried in list order, e.g. "arm64-v8a,armeabi-v7a" checks
            // "<base>/arm64-v8a/libs/name.so" before "<base>/armeabi-v7a/libs/name.so", and the
            // loop stops at the first hit.
            file = FileUtils.findFirstOrDefaultFile(new File(getResourceBaseDir() + "/" + abi + "/" + DIR_LIBS), name + ".so", false);
            if (file != null) {
                break;
            }
        }
        if (file != null) {
            return file.getPath();
        }
        return null;
    }

    @Override
    public String getDrawableUri(String name) {
        // The name is passed on without an extension being added.
        File file = FileUtils.findFirstOrDefaultFile(new File(getResourceBaseDir() + "/" + DIR_DRAWABLE), name, true);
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
