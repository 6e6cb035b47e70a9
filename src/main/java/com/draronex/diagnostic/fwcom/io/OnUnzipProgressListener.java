package com.draronex.diagnostic.fwcom.io;

/**
 * A separate type from CompressHelper.OnUnzipProgressListener; implementations of one cannot stand
 * in for the other.
 */
public interface OnUnzipProgressListener {

    /**
     * 解压进度回调
     * @param progress
     *            当前进度
     */
    void onUnzipProgress(int progress);

    /**
     * 解压完成回调
     */
    void onUnzipCompleted();

    /**
     * 解压出现异常回调
     */
    void onUnzipError();

    /**
     * 获取解压的的文件名
     * @param entryName
     *            压缩包中文件的名字
     */
    void onUnzipEntryName(String entryName);

}
