package com.peldatix.vinscan;

/**
 * VIN扫描结果通知
 */
public interface IVinScanNotify {
    /**
     * 发送开始扫描
     */
    public void onVinScanBegin();
    /**
     * 发送扫描结束
     * @param strVIN 扫描得到的VIN码
     */
    public void onVinScanEnd(final String strVIN);

}
