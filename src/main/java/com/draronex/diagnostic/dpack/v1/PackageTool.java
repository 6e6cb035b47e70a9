/*
 * Loads the native dpack library when the class initializes and exposes static license generation
 * and validation calls.
 */
package com.draronex.diagnostic.dpack.v1;

public class PackageTool {
    static {
        System.loadLibrary("dpack");
    }

    public native static boolean GenerateLicense(String path, String inputBuffer);

    public native static boolean ValidateLicense(String path, String certificatePath);
}
