package com.draronex.dcloud.models;

/**
 * 升级记录上传结果
 */
public class UpgradeRecordResult {

    /**
     * A primitive, so it is false unless set.
     */
    public boolean SuccessFlag;
}
