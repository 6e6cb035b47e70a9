package com.draronex.appcore.database;

import java.io.Serializable;

/**
 * 报告类
 */

public class ReportModel implements Serializable {

    /**
     * 报告类型：诊断报告
     */
    public static final String CATEGORY_DIAGNOSIS = "DIAGNOSIS";

    /**
     * 报告类型：预扫描报告
     */
    public static final String CATEGORY_PRESCAN = "PRESCAN";

    /**
     * 报告类型：后扫描报告
     */
    public static final String CATEGORY_POSTSCAN = "POSTSCAN";

    /**
     * 报告类型：TPMS报告
     */
    public static final String CATEGORY_TPMS = "TPMS";
    /**
     * vin码采集
     */
    public static final String CATEGORY_VIN_SCAN = "VINSCAN";
    /**
     * 报告状态：正常报告
     */
    public static final String STATE_NORMAL = "NORMAL";

    /**
     * 报告状态：恢复报告
     */
    public static final String STATE_RECOVERY = "RECOVERY";
}
