package com.peldatix.standin;

import com.draronex.diagnostic.dpack.v1.PackageTool;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for libdpack, the licence library behind com.draronex.diagnostic.dpack.v1.PackageTool.
 * It makes and accepts no licence: both calls always refuse, so the licence stays in force.
 */
@Implements(value = PackageTool.class, isInAndroidSdk = false)
public class ShadowPackageTool {

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static boolean GenerateLicense(String path, String inputBuffer) {
        return false;
    }

    @Implementation
    protected static boolean ValidateLicense(String path, String certificatePath) {
        return false;
    }
}
