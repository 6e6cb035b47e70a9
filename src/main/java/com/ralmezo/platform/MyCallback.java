/*
 * Deprecated callback reporting firmware and Zoo downloads, diagnosis start, message and end,
 * confirmation messages and scan results.
 */
package com.ralmezo.platform;

@Deprecated
public interface MyCallback {
    void performDownloadFirmwareStart();

    void performDownloadFirmwareUpdate(int value);

    void performDownloadFirmwareEnd();

    void performDownloadZooStart();

    void performDownloadZooUpdate(int value);

    void performDownloadZooEnd();

    void performDiagStart(String feature);

    void performDiagMessage(String msg);

    void performDiagEnd(String feature);

    void confirmMessage(String message);

    /**
     * Reports the end of a module scan with a version number, a power voltage as text and a matrix
     * voltage as an integer.
     */
    void scanModuleCompleted(int version, String powerVoltage, int matrixVoltage);
}
