/*
 * Mutable holder for one VCI's type, name, local firmware path and device and local firmware
 * versions, filled in by VCIFirmwareUpgradeManager.getVCIInfo.
 */
package com.draronex.appcore.vci;

/// <summary>
/// vci信息
/// </summary>
public class VCIInformation {

    /**
     * getVCIInfo stores both versions masked to 16 bits, 0..65535.
     */
    public int localFwVersion;

    public int vciFwVersion;
    /// <summary>
    /// vci类型
    /// </summary>
    public byte vciType;

    public String vciName;

    /// <summary>
    /// 本地路径
    /// </summary>
    public String vciLocalFilePath;

    @Override
    public String toString() {
        return "{" +
                "localFwVersion=" + localFwVersion +
                ", vciFwVersion=" + vciFwVersion +
                ", vciType=" + vciType +
                ", vciName='" + vciName +
                "', vciLocalFilePath='" + vciLocalFilePath +
                "'}";
    }

}
