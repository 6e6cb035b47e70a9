/*
 * Callback for native events: message ready, two firmware upgrade progress values, and library
 * close done.
 */
package com.ralmezo.platform;

public interface DiagnosisNativeCallback {
    void onNativeMessagePrepared();

    void onVCIFirmwareUpgradeProgressChanged(int value);

    void onZooFirmwareUpgradeProgressChanged(int value);

    void onCloseDynamicLibraryCompleted();
}
