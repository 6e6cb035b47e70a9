/*
 * Receives the upgrade result code: 0, 1, 2 or 3.
 */
package com.draronex.appcore.vci;

public interface IVCIFirmwareUpgradeEventListener {
    void onFirmwareUpgradeResult(int result);
}
