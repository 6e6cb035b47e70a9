package com.peldatix.standin;

import com.draronex.diagnostic.davm.NativeCoreInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for libdavm_ncif, the native host of the newer package schema behind
 * com.draronex.diagnostic.davm.NativeCoreInterface. It runs no package: run returns 0 at once (its
 * result is not read) and exit does nothing. Packages of the older schema play through
 * ShadowMyExport.
 */
@Implements(value = NativeCoreInterface.class, isInAndroidSdk = false)
public class ShadowNativeCoreInterface {

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static int run(String pkgFile, int mode, int pc, String[] params) {
        return 0;
    }

    @Implementation
    protected static void exit(int code) {
    }
}
